/*
 * Drives Wi-Fi provisioning of a device by two routes: the SCLibrary broadcast, run on a single
 * background thread, and an audio tone encoding played through VoicePlayer. init_sclib must run
 * before start_sclib, stop_sclib or release_sclib, since those dereference SCLib. start_sclib
 * validates input, stores the SSID and combined password in fields and submits config_run, which
 * calls Configure_action to program and start the library and then poll the volatile
 * TimesupFlag_cfg. Results reach the caller's Handler either from MsgHandler, which forwards each
 * library message code, or as code 1000 when the wait ends without stop_sclib. init_soundwave must
 * precede start_soundwave, which otherwise returns 255.
 */
package com.fenbetia.softaplibrary;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.realtek.simpleconfiglib.SCLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class WifiConfigure {

    static {
        System.loadLibrary("simpleconfiglib");
        System.loadLibrary("voiceRecog");
    }


    private SCLibrary SCLib;
    private Context context;
    private Handler handler;
    /**
     * Milliseconds given to SCLibrary's total and old-mode config times; start_sclib replaces it
     * only with a positive value, so 0 keeps the previous one (90000 at first).
     */
    private int configTimeout = 90000;
    private Boolean isExit = false;
    /**
     * Single-thread executor created lazily by start_sclib and shut down and cleared by
     * stop_sclib, so a start after a stop gets a fresh one.
     */
    private ExecutorService mExecutorService;
    private String name = null;
    private String password = null;


    public WifiConfigure(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }



    /**
     * Task run on the executor; it reads the name and password fields that start_sclib writes just
     * before submitting it.
     */
    private Runnable config_run = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtils.e("zcw","ssid=" + name+",password==***");
            if (isExit)
            {
                return;
            }
            Configure_action(name, password);
        }
    };


    /**
     * Runs on the executor thread and blocks it for up to about 70 seconds, so one submission
     * holds the single thread until the wait ends or stop_sclib flags it.
     */
    private void Configure_action(String ssid, String password) {
        LogUtils.e("zcw","ssid=" + ssid+",password==***");

        if (isExit)
        {
            return;
        }

        int wifiIP = SCLib.WifiGetIpInt();


        // Polls the IP up to 200 times with no delay between tries; if it is still 0, the method
        // returns without starting the library or notifying the handler.
        int count = 200;

        // Wait until the phone has obtained an IP address
        while (count > 0 && wifiIP == 0x0) {
            wifiIP = SCLib.WifiGetIpInt();
            count--;
        }

        if (wifiIP == 0x0) {
            return;
        }

        to_send_msgs:
        {
            LogUtils.e("sclib重置所有参数");
            SCLib.rtk_sc_reset();


            LogUtils.e("sclib设置默认pin");
            SCLib.rtk_sc_set_default_pin("");

            LogUtils.e("sclib设置pin");
            SCLib.rtk_sc_set_pin("");

            LogUtils.e("sclib设置ssid" + ssid);
            SCLib.rtk_sc_set_ssid(ssid);

            // The BSSID comes from the latest scan results and is null when no scanned network has
            // this SSID.
            String bssid = getBSSID(context,ssid);
            LogUtils.e("sclib设置bssid" + bssid);
            SCLib.rtk_sc_set_bssid(bssid);

            LogUtils.e("sclib设置password");
            SCLib.rtk_sc_set_password(password);

            // Cleared before starting so that a true left by an earlier stop_sclib does not end
            // the wait loop below at once.
            TimesupFlag_cfg = false;


            LogUtils.e("sclib设置wifiIP" + wifiIP);
            SCLib.rtk_sc_set_ip(wifiIP);

            LogUtils.e("sclib设置profile");
            SCLib.rtk_sc_build_profile();


            // These are static fields of SCLibrary, so the values apply to every SCLibrary
            // instance; stop_sclib later resets the intervals to 200, 10 and 1.
            SCLibrary.OldModeConfigTimeMs = SCLibrary.TotalConfigTimeMs = configTimeout;
            SCLibrary.ProfileSendRounds = 1;
            SCLibrary.ProfileSendTimeIntervalMs = 50;
            SCLibrary.PacketSendTimeIntervalMs = 10;
            SCLibrary.EachPacketSendCounts = 1;


            LogUtils.e("sclib设置exception");

            LogUtils.e("sclib设置start");
            SCLib.rtk_sc_start();
            LogUtils.e("sclib开启完毕");


        }
        // Wait loop: each pass sleeps 1000 ms and adds it to countconfig, so it ends after 70
        // passes (70000 ms) unless stop_sclib sets TimesupFlag_cfg, which it sees within a second.
        // An interrupt also ends it early.
        int countconfig = 0;


        do {


            try {
                Thread.sleep(1000);
                countconfig += 1000;

                LogUtils.e("当前线程的名字"+ Thread.currentThread().getName());

            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }


        } while (!TimesupFlag_cfg && countconfig < 70000);

        // Only when nothing called stop_sclib during the wait does this stop the library itself
        // and report code 1000 to the caller's handler.
        if (!TimesupFlag_cfg) {
            SCLibrary.ProfileSendTimeIntervalMs = 200;
            SCLibrary.PacketSendTimeIntervalMs = 10;
            SCLibrary.EachPacketSendCounts = 1;

            SCLib.rtk_sc_stop();
            handler.sendEmptyMessage(1000);
            LogUtils.e("zcw","传输时间到了超时");

        }

    }

    /**
     * Volatile because stop_sclib writes it from the caller's thread while Configure_action reads
     * it on the executor thread.
     */
    private volatile Boolean TimesupFlag_cfg = false;

    /**
     * Returns -1 when the input is acceptable, else the code of the first failing check: 0 for an
     * empty or null SSID, 1 for an SSID over 20 characters, 2 for a password containing "uid", 3
     * for a password over 20 characters. Example: SSID "Home" with password "pass" gives -1, and a
     * 21-character SSID gives 1 before the password is looked at. An empty password skips both
     * password checks.
     */
    public static int checkWifi(String ssid, String password) {
        if (TextUtils.isEmpty(ssid)) {
            return 0;
        } else {
            if (ssid.length() > 20) {
                return 1;
            } else if (!TextUtils.isEmpty(password)) {
                if (password.contains("uid")) {
                    return 2;
                } else if (password.length() > 20) {
                    return 3;
                }
            }
        }
        return -1;
    }

    /**
     * Tunes the static SCLibrary send intervals by device manufacturer and model. The link-speed
     * check runs last, so above 78 its 100 ms profile interval and 15 ms packet interval override
     * any per-model value.
     */
    private void exception_action()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("Samsung"))
        {
            String model = android.os.Build.MODEL;
            if (model.equalsIgnoreCase("G9008") || model.contains("SM-G9208"))
            {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            }
            else if (model.contains("N900") || model.contains("SM-N910U"))
            {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }
        else if (manufacturer.equalsIgnoreCase("Xiaomi"))
        {
            String model = android.os.Build.MODEL;
            if (model.equalsIgnoreCase("MI 4W"))
            {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }
        else if (manufacturer.equalsIgnoreCase("Sony"))
        {
            String model = android.os.Build.MODEL;
            if (model.indexOf("Xperia") > 0)
            {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }
        else if (manufacturer.equalsIgnoreCase("HUAWEI"))
        {
            String model = android.os.Build.MODEL;
            if (model.indexOf("GEM-702L") > 0)
            {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            }
            else
            {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }


        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getLinkSpeed() > 78)
        {
            SCLibrary.ProfileSendTimeIntervalMs = 100;
            SCLibrary.PacketSendTimeIntervalMs = 15;
        }
    }

    /**
     * Installed by init_sclib as the library's message handler. Code 0 stops sending and logs the
     * first connected station's IP, and -1 only stops. Every code, including these two, is then
     * forwarded unchanged to the caller's handler.
     */
    private class MsgHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.e("zcw","msg.what: " + msg.what);
            switch (msg.what)
            {
                case 0://发送成功
                {
                    stop_sclib();

                    List<HashMap<String, Object>> infos = new ArrayList<HashMap<String, Object>>();
                    // Fills the list passed in; the IP is read from its first entry under the "IP"
                    // key.
                    SCLib.rtk_sc_get_connected_sta_info(infos);
                    final String ip = infos.get(0).get("IP").toString();
                    Log.i("zcw","SUCCESS::ip=" + ip);
                }
                break;

                case -1:
                {
                    stop_sclib();
                }
                break;
                default:
                {
                }
                break;
            }
            handler.sendEmptyMessage(msg.what);
        }
    }
    /**
     * Returns the BSSID of the first scan result whose non-empty SSID equals the argument exactly,
     * or null when none matches.
     */
    public  static String getBSSID(Context context, String ssid){
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wm.getScanResults();
        for (ScanResult result : results) {
            if (!TextUtils.isEmpty(result.SSID)) {
                if (result.SSID.equals(ssid)) {
                    return result.BSSID;
                }
            }
        }
        return null;

    }
    /**
     * Classifies the named network from its scan capabilities: 1 when they mention WPA in either
     * case, else 2 for WEP, else 0. When no result matches, or the matching result's capabilities
     * are empty, the loop goes on and the method falls back to 1. Example: "[WPA2-PSK-CCMP][ESS]"
     * gives 1, "[WEP][ESS]" gives 2 and "[ESS]" gives 0.
     */
    public byte getCipherType(Context context, String ssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wm.getScanResults();
        for (ScanResult result : results) {
            if (!TextUtils.isEmpty(result.SSID)) {
                if (result.SSID.equals(ssid)) {
                    String capabilities = result.capabilities;
                    Log.i("river", "capabilities=" + capabilities);
                    if (TextUtils.isEmpty(capabilities)) {
                    } else if (!capabilities.contains("WPA") && !capabilities.contains("wpa")) {
                        if (!capabilities.contains("WEP") && !capabilities.contains("wep")) {
                            Log.i("river", "no");
                            return 0;
                        } else {
                            Log.i("river", "wep");
                            return 2;
                        }
                    } else {
                        Log.i("river", "wpa");
                        return 1;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Creates and initialises the library and installs its handler. The no-argument Handler
     * constructor binds MsgHandler to the calling thread's Looper, so this must run on a thread
     * that has one.
     */
    public void init_sclib(){
        SCLib = new SCLibrary();
        SCLib.rtk_sc_init();
        LogUtils.e("sclib初始化handler");
        SCLib.TreadMsgHandler = new MsgHandler();
        LogUtils.e("sclib初始化wifi");
        SCLib.WifiInit(context);
    }

    /**
     * Stops sending first, then exits the library and clears the connected SSID and password held
     * in SCCtlOps.
     */
    public void release_sclib(){
        stop_sclib();
        SCLib.rtk_sc_exit();
        SCCtlOps.ConnectedSSID = null;
        SCCtlOps.ConnectedPasswd = null;

    }


    /**
     * Returns the checkWifi code, and only -1 means the task was submitted; nothing is sent when
     * validation fails.
     */
    public int start_sclib(String ssid, String password, String uid,int configTimeout) {
        int errorCode = checkWifi(ssid, password);
        if (errorCode != -1) {
            return errorCode;
        } else {
            isExit = false;
            if (mExecutorService == null) {

                mExecutorService = Executors.newSingleThreadExecutor();
            }
            name = ssid;
            // Combined as password + "uid" + uid, e.g. "abc" and "42" give "abcuid42"; an open
            // network's null password counts as empty.
            this.password = (password == null ? "" : password) + "uid" + uid;
            if (configTimeout > 0 ){
                this.configTimeout = configTimeout;
            }
            mExecutorService.submit(config_run);
        }
        return errorCode;
    }



    /**
     * Setting TimesupFlag_cfg makes a running Configure_action leave its wait loop without
     * reporting the 1000 timeout, and the default send intervals are restored. shutdown lets the
     * current task finish but accepts no more, and the field is cleared so that start_sclib builds
     * a new executor.
     */
    public void stop_sclib(){

        SCLib.rtk_sc_stop();
        TimesupFlag_cfg = true;
        SCLibrary.ProfileSendTimeIntervalMs = 200;
        SCLibrary.PacketSendTimeIntervalMs = 10;
        SCLibrary.EachPacketSendCounts = 1;

        LogUtils.e("内部函数关闭的处理");
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        mExecutorService = null;
    }



    private VoicePlayer player;
    private String wifi_name;
    private String wifi_pass;
    private String uuid;
    /**
     * Plays the SSID and combined password as one tone sequence. It returns 255 before
     * init_soundwave, otherwise the same codes as checkWifi, with -1 meaning playback was started.
     * The cipher byte comes from getCipherType on the current scan results.
     */
    public int start_soundwave(String ssid, String password, String uid) {
        if (player == null) {
            return 255;
        } else {
            int errorCode = -1;
            if (TextUtils.isEmpty(ssid)) {
                errorCode = 0;
                return errorCode;
            } else {
                if (ssid.length() > 20) {
                    errorCode = 1;
                    return errorCode;
                } else if (!TextUtils.isEmpty(password)) {
                    if (password.contains("uid")) {
                        errorCode = 2;
                        return errorCode;
                    } else if (password.length() > 20) {
                        errorCode = 3;
                        return errorCode;
                    }
                }
                name = ssid;
                this.password = password + "uid" + uid;
                this.player.play(DataEncoder.encodeSSIDWiFi2(this.name, this.password, this.getCipherType(this.context, this.name)), 1, 1000);
                return errorCode;
            }
        }
    }

    /**
     * 超过最大长度后使用声波配置方式，参数为0传递SSID，参数为1传递password，参数为2传递Uid
     */
    public int start_soundwave(String ssid, String password, String uid,int type) {
        if (player == null) {
            return 255;
        } else {
            int errorCode = -1;
            if (TextUtils.isEmpty(ssid)) {
                errorCode = 0;
                return errorCode;
            } else {
                if (ssid.length() > 20) {
                    errorCode = 1;
                    return errorCode;
                } else if (!TextUtils.isEmpty(password)) {
                    if (password.contains("uid")) {
                        errorCode = 2;
                        return errorCode;
                    } else if (password.length() > 20) {
                        errorCode = 3;
                        return errorCode;
                    }
                }
                name = ssid;
                this.password = password + "uid" + uid;
                // Split mode: when the SSID plus the combined password exceed 38 characters, each
                // call sends only one prefixed piece chosen by type, so the caller plays types 0,
                // 1 and 2 in turn. Example: a 20-character SSID and a 15-character password with
                // uid "abcd" give 20 + 22 = 42, which is over 38; type 1 then sends "pass:" plus
                // the raw password without the uid.
                if (ssid.length() + this.password.length() > 38){
                    this.wifi_name = "ssid:"+ ssid;
                    this.wifi_pass = "pass:" + password;
                    this.uuid = "uid" + uid ;

                    switch (type){
                        case 0:
                            this.player.play(DataEncoder.encodeSSIDWiFi2(this.wifi_name, "", this.getCipherType(this.context, this.name)), 1, 1000);
                            break;
                        case 1:
                            this.player.play(DataEncoder.encodeSSIDWiFi2(this.wifi_pass, "", this.getCipherType(this.context, this.name)), 1, 1000);
                            break;
                        case 2:
                            this.player.play(DataEncoder.encodeSSIDWiFi2(this.uuid, "", this.getCipherType(this.context, this.name)), 1, 1000);
                            break;
                        // Any type other than 0 or 1 sends the uid piece, the same as type 2.
                        default:
                            this.player.play(DataEncoder.encodeSSIDWiFi2(this.uuid, "", this.getCipherType(this.context, this.name)), 1, 1000);
                            break;
                    }

                }else {
                    this.player.play(DataEncoder.encodeSSIDWiFi2(this.name, this.password, this.getCipherType(this.context, this.name)), 1, 1000);

                }
                return errorCode;
            }
        }
    }

    /**
     * Builds 19 frequency values 150 apart, from 4000 at index 0 up to 4000 + 18 × 150 = 6700, and
     * gives them with the listener to a new player; this must run before start_soundwave.
     */
    public void init_soundwave(VoicePlayerListener voicePlayerListener) {
        int[] freqs = new int[19];

        for(int i = 0; i < 19; ++i) {
            freqs[i] = 4000 + i * 150;
        }

        LogUtils.e("定位", "" + this.getClass().getSimpleName());
        this.player = new VoicePlayer();
        this.player.setFreqs(freqs);
        this.player.setListener(voicePlayerListener);
        LogUtils.e("定位", "" + this.getClass().getSimpleName());
    }

    /**
     * Does nothing if init_soundwave was never called.
     */
    public void stop_soundwave(){
        if (player == null) {
            return;
        } else {
            player.stop();
            return;
        }
    }

    /**
     * Stops playback and detaches the listener but keeps the player, so start_soundwave still
     * plays afterwards instead of returning 255.
     */
    public void release_soundwave(){
        if (player == null) {
            return;
        } else {
            player.stop();
            player.setListener(null);
            return;
        }
    }
}
