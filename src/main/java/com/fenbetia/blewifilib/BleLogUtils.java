/*
 * Each one-argument method forwards to its two-argument form with the tag BleWifiLib, and that
 * form calls android.util.Log only while sLogSwitch is set.
 */
package com.fenbetia.blewifilib;

import android.util.Log;

/**
 * Log output of the Bluetooth Wi-Fi library; nothing is written while sLogSwitch is off.
 */
public class BleLogUtils {
    private static final String TAG = "BleWifiLib";
    /**
     * Off by default; a caller must set it before any of this output appears.
     */
    public static boolean sLogSwitch = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sLogSwitch) Log.d(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (sLogSwitch) Log.e(tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (sLogSwitch) Log.w(tag, msg);
    }
}
