/*
 * Runs the whole app under Robolectric from a script. run gives the phone BLE support, an enabled
 * adapter and an empty Wi-Fi scan, builds MainActivity, takes its Flutter engine, then reads the
 * file named by -Dcalls line by line. perform does one of two things for each line: it invokes a
 * channel method as Dart would, or it changes the simulated world (boards and their networks,
 * object storage, adapter, BLE feature, location, or the answer to a pending qq or wechat share).
 * After each line, pass lets 100 ms of phone time run, and report prints new sound logs, toasts
 * and started activities. The fields carry state from line to line, so order matters: stored needs
 * an earlier oss line, and away and wifi need an earlier board line with that name.
 */
package com.brimeria.student.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brimeria.student.MainActivity;
import com.brimeria.student.peers.Board;
import com.brimeria.student.peers.JieliBoard;
import com.brimeria.student.peers.OssServer;
import com.brimeria.student.peers.RealtekBoard;
import com.brimeria.student.peers.Wifi;
import com.google.gson.JsonElement;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's part: starts the app as the phone would (IReadApplication, then MainActivity, whose
 * engine attaches every plug-in through GeneratedPluginRegistrant), then plays Dart,
 * the phone and the world from the calls file named by -Dcalls (format in README.md), printing
 * every reply, every messageChannel message, each toast and each activity the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private Application app;
    private FlutterEngine engine;
    private MainActivity activity;
    /**
     * Toasts already printed; report prints one line for each toast shown beyond this count.
     */
    private int toasts;
    /**
     * Index of the first SoundWaveHelper log entry not yet printed.
     */
    private int soundLogs;
    /**
     * Set by an oss line; until then $OSS in a call line becomes the empty string.
     */
    private OssServer oss;
    /**
     * Total bytes written to any AudioTrack, added by the listener set in run and printed next to
     * each onPlayEnd sound log.
     */
    private final AtomicLong audioBytes = new AtomicLong();
    /**
     * Boards by name, so away and wifi lines reach a board put in range earlier; a second board
     * with the same name replaces the entry.
     */
    private final Map<String, Board> boards = new HashMap<>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("give the calls file with -Dcalls=<file>");
        app = RuntimeEnvironment.getApplication();
        // The phone starts with BLE, an enabled adapter and no Wi-Fi networks in range; the
        // bluetooth, ble and location lines change this later.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        System.out.println("application: " + app.getClass().getName());
        // Registered before the activity is built, so audio from the very first call is counted.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("activity: " + activity.getClass().getName());
        engine = activity.getFlutterEngine();
        // Prints each message the app sends towards Dart, on any channel.
        engine.getDartExecutor().setMessageListener((channel, message) -> System.out.println("message on " + channel + ": " + message));
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            // Blank lines and lines starting with # are neither echoed nor run.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A call line is split into at most four words so that its JSON argument stays whole,
            // spaces included: call ch m {"a": 1} gives ch, m and {"a": 1}.
            perform(line.startsWith("call ") ? line.split("\\s+", 4) : line.split("\\s+"));
            // Each line is followed by 100 ms of phone time, so its replies and the work it
            // started show before the next line runs.
            pass(100);
        }
    }

    private void perform(String[] words) throws Exception {
        switch (words[0]) {
            case "call":
                // A call line without a fourth word sends null arguments; with one, $OSS is
                // replaced before the JSON is parsed.
                String json = words.length > 3 ? words[3].replace("$OSS", oss == null ? "" : oss.endpoint()) : null;
                call(words[1], words[2], json == null ? null : toJava(JsonParser.parseString(json)));
                break;
            case "wait":
                pass(Long.parseLong(words[1]));
                break;
            case "grant":
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
                break;
            case "board":
                // Format is board kind name mac rssi [5g]. Any kind other than jieli builds a
                // RealtekBoard, and only a RealtekBoard reads the optional 5g.
                Board board = words[1].equals("jieli") ? new JieliBoard(words[2], words[3], Integer.parseInt(words[4]))
                        : new RealtekBoard(words[2], words[3], Integer.parseInt(words[4]), words.length > 5 && words[5].equals("5g"));
                board.putInRange();
                boards.put(board.name, board);
                break;
            case "oss":
                // Every word after oss goes to the server unchanged.
                oss = new OssServer(java.util.Arrays.copyOfRange(words, 1, words.length));
                System.out.println("object storage at " + oss.endpoint());
                break;
            case "stored":
                byte[] stored = oss.object(words[1], words[2]);
                // Prints nothing when no object is stored under the two names; otherwise it prints
                // the size and whether the bytes equal the local file named by the fourth word.
                System.out.println("stored " + words[1] + "/" + words[2] + ": " + (stored == null ? "nothing"
                        : stored.length + " bytes, the same as " + words[3] + ": " + java.util.Arrays.equals(stored, Files.readAllBytes(Paths.get(words[3])))));
                break;
            case "qq":
                // Hands the next activity started for a result back with RESULT_OK for ok or
                // RESULT_CANCELED otherwise; an earlier call must have started one.
                ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).receiveResult(share.intent, words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                break;
            case "wechat":
                // ok answers ERR_OK; any other word answers as a user cancel.
                answerWeChat(words[1].equals("ok") ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
                break;
            case "away":
                // The board must have been added by an earlier board line with this name.
                boards.get(words[1]).leaveRange();
                break;
            case "wifi":
                // Format is wifi board ssid mac rssi [password] [5g]; a missing password becomes
                // the empty string.
                boards.get(words[1]).networks.add(new Wifi(words[2], words[3], Integer.parseInt(words[4]),
                        words.length > 5 ? words[5] : "", words.length > 6 && words[6].equals("5g")));
                break;
            case "bluetooth":
                boolean on = words[1].equals("on");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                // The broadcast follows the state change as the system's would, so the app's
                // receivers learn the new state.
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                break;
            case "ble":
                // No broadcast follows; only what the package manager reports changes.
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, words[1].equals("on"));
                break;
            case "location":
                shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(words[1].equals("on"));
                break;
            default:
                // An unknown command ends the run, with its whole line in the message.
                throw new IllegalArgumentException("unknown line: " + String.join(" ", words));
        }
    }

    /** WeChat's part: it answers a share through the SDK's channel, and the system starts the activity named. */
    private void answerWeChat(int errCode) throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The answer is addressed to the app's own wxapi.WXEntryActivity.
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        // Robolectric records an activity start instead of launching it, so the next lines take
        // the intent and build the activity themselves; taking it here also keeps report from
        // printing it.
        MMessageActV2.send(app, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        System.out.println("WeChat answers: " + answer.getComponent().getClassName() + " errCode=" + errCode);
        // The class named in the intent is built with that intent, so its onCreate handles the
        // answer.
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer).setup();
    }

    private void call(String channel, String method, Object arguments) {
        // The reply is printed whenever the app answers, which may be after this method returns.
        engine.getDartExecutor().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + channel + "." + method + ": " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("error " + channel + "." + method + ": " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("notImplemented " + channel + "." + method);
            }
        });
    }

    /** Lets ms of the phone's time pass, giving the app's own threads real time to run as well. */
    private void pass(long ms) throws InterruptedException {
        // Runs in steps of 50 ms of main-looper time, each after 10 ms of real sleep; pass(120)
        // runs 50, 50 and 20 ms, and pass(100) sleeps 20 ms of real time.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            report();
        }
        // A final report, so even pass(0) prints what is pending.
        report();
    }

    private void report() {
        List<ShadowLog.LogItem> sound = ShadowLog.getLogsForTag("SoundWaveHelper");
        for (; soundLogs < sound.size(); soundLogs++) {
            String msg = sound.get(soundLogs).msg;
            System.out.println("sound: " + msg + (msg.equals("onPlayEnd") ? " (audio written so far: " + audioBytes.get() + " bytes)" : ""));
        }
        while (ShadowToast.shownToastCount() > toasts) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue
        // and each start is printed once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
    }

    /**
     * Turns a Gson tree into the values the method channel carries: null, List, LinkedHashMap
     * (keeping the JSON's key order), Boolean, String, and numbers as Integer or Double.
     */
    private static Object toJava(JsonElement json) {
        if (json.isJsonNull()) return null;
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toJava(e)));
            return list;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
            return map;
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            double d = json.getAsDouble();
            // Whole numbers become Integer and others Double: 3.0 gives 3, and 2.5 stays 2.5.
            return d == Math.rint(d) ? (Object) (int) d : (Object) d;
        }
        // Any primitive that is neither a number nor a boolean is taken as a string.
        return json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean() : json.getAsString();
    }
}
