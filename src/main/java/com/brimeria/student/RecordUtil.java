/*
 * Records MP3 audio into the app's cache folder, renames the finished file to a caller-chosen name
 * and sends it, with a reference text, to the speech engine for scoring. The constructor sets the
 * folder, starts engine setup on a background thread and configures the recorder. startRecording
 * stores the name and text and starts the recorder; after stopRecording, the recorder's result
 * callback renames the file and calls evaluationAudio. The engine reports back through
 * onRecordListener, which forwards the result and the file path to Flutter over the method
 * channel.
 */
package com.brimeria.student;

import android.content.Context;

import com.stkouyu.SkEgnManager;
import com.stkouyu.listener.OnRecordListener;
import com.stkouyu.setting.RecordSetting;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

class RecordUtil {
    private OnRecordListener onRecordListener;
    private Context mContext;
    private RecordManager recordManager = RecordManager.getInstance();

    private String refText;

    private String filename;

    private String recordDir;

    private MethodChannel methodChannel;

     RecordUtil(Context context, MethodChannel methodChannel) {
        mContext = context;
        this.methodChannel = methodChannel;
        init();
    }

    private void init() {
        //设置录制文件所在文件夹
        recordDir = getDiskCacheDir() + "/";

        initSkEgnManager();
        initRecorderManager();
        initRecordListener();
    }

    private void initSkEgnManager() {
        // Runs on a new thread so the constructor returns without waiting for engine setup.
        new Thread(() -> SkEgnManager.getInstance(RecordUtil.this.mContext).initCloudEngine("YOUR_APP_KEY",
                "YOUR_SECRET_KEY","")).start();
    }

    private void initRecorderManager() {
        // Uses the static application instance, so IReadApplication.onCreate must have run before
        // this class is built.
        recordManager.init(IReadApplication.getInstance(), false);
        recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
        recordManager.changeRecordDir(recordDir);
        // The rename must come first because evaluationAudio points the engine at recordDir plus
        // filename, not at the recorder's own file name.
        recordManager.setRecordResultListener(result -> {
            changeFileName(result);
            evaluationAudio();
        });
    }

    private void initRecordListener() {
        onRecordListener = new OnRecordListener() {
            @Override
            public void onRecordStart() {

            }

            @Override
            public void onRecording(int i, int i1) {

            }

            @Override
            public void onRecordEnd(String file) {
                // Sends the engine's result string first, then the full path of the renamed
                // recording.
                methodChannel.invokeMethod("evaluationAudio", file);
                methodChannel.invokeMethod("filepathChange", getFilepath());
            }
        };
    }

    void startRecording(String regex, String refText) {
        this.refText = refText;
        // For example, regex "lesson1" gives "lesson1.mp3" in recordDir; both fields must be set
        // before the result callback reads them.
        filename = regex + ".mp3";
        recordManager.start();
    }

    void stopRecording() {
        recordManager.stop();
    }

    private String getDiskCacheDir() {
        String cachePath = mContext.getExternalCacheDir() != null ?
                mContext.getExternalCacheDir().getPath() : mContext.getCacheDir().getPath();
        return cachePath;
    }

    private void changeFileName(File mFile) {
        try {
            File file = new File(mFile.getPath());
            // The target sits in the same folder as the recorder's output, which is recordDir.
            File newFile = new File(mFile.getParent() + "/" + filename);
            // An existing file with the target name is deleted first so renameTo can take its
            // place; failures are only printed.
            if (newFile.exists()) {
                if (!newFile.delete()) {
                    System.out.println("Failed to delete file");
                }
            }
            if (!file.renameTo(newFile)) {
                System.out.println("Failed to renameTo file");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 评测录音，使用文件名和参考文本
     */
    private void evaluationAudio() {

        //评测类型
        String evalType = "sent.eval.pro";

        RecordSetting recordSetting = new RecordSetting(evalType, refText);
        try {
            // 评测前稍作等待
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Folder and name together locate the file produced by changeFileName.
        recordSetting.setRecordFilePath(recordDir);
        recordSetting.setRecordName(filename);
        recordSetting.setAudioType("mp3");
        recordSetting.setSlack(1.0);
        SkEgnManager.getInstance(mContext).existsAudioTrans(recordSetting, onRecordListener);
    }

    String getFilepath() {
        return recordDir + filename;
    }

}
