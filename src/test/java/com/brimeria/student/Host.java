/*
 * Builds a fresh app for one test and plays Dart against it. The constructor runs in a fixed
 * order: it clears the Bluetooth singletons, sets up a phone with BLE, an enabled adapter, an
 * empty Wi-Fi scan and location and Bluetooth permissions, and only then builds MainActivity and
 * starts collecting every message the app sends towards Dart. call invokes a channel method and
 * collects its replies. pass advances phone time in small steps. bluetooth switches the adapter
 * the way the system would.
 */
package com.brimeria.student;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** Starts the app as the engine does and plays Dart for a test. */
public class Host {
    /**
     * A unique object compared by identity, so it never equals a real reply.
     */
    public static final Object NOT_IMPLEMENTED = new Object();

    public final Application app = RuntimeEnvironment.getApplication();
    public final FlutterEngine engine;
    /**
     * Messages in arrival order, shared by every call; tests clear it themselves between steps.
     */
    public final List<Object> messages = new ArrayList<>();
    public final MainActivity activity;

    public Host() {
        // Runs before the activity is built, so the plug-ins it creates don't find static
        // instances left by an earlier test in the same JVM.
        resetSingletons();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        engine.getDartExecutor().setMessageListener((channel, message) -> messages.add(message));
    }

    /** Each test starts with the process's Bluetooth singletons new, as a new process would. */
    private static void resetSingletons() {
        try {
            for (String[] field : new String[][]{{"com.fenbetia.tlble.ChompBleWifiLib", "ourInstance"},
                    {"com.clj.fastble.BleManager", "instance"}, {"com.fenbetia.blewifilib.Ble", "sinstance"}}) {
                Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
                singleton.setAccessible(true);
                // The fields are static, so the receiver is null; a renamed field fails the test
                // through the AssertionError below.
                singleton.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's Bluetooth turned on or off, with the broadcast the system sends. */
    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Without this broadcast the app's receivers would not learn of the change; setting the
        // adapter alone is what scanWithAdapterOffAsksToEnableAndDoesNotScan relies on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** The replies of one call, in order: a value, "error:code" or NOT_IMPLEMENTED. */
    public List<Object> call(String channel, String method, Object arguments) {
        // Returned at once, so it holds only the replies given during invokeMethod; a later reply
        // is added to the same list afterwards.
        List<Object> replies = new ArrayList<>();
        engine.getDartExecutor().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add("error:" + code);
            }

            @Override
            public void notImplemented() {
                replies.add(NOT_IMPLEMENTED);
            }
        });
        return replies;
    }

    /** Lets ms of the phone's time pass, with real time for the app's own threads. */
    public void pass(long ms) throws InterruptedException {
        // Each 50 ms step costs 10 ms of real sleep for the app's own threads; pass(44000) runs
        // 880 steps and about 8.8 s of real time, and a last step shorter than 50 ms passes only
        // what is left.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
        }
    }
}
