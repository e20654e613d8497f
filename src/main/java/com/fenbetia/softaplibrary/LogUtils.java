package com.fenbetia.softaplibrary;

import android.util.Log;

/**
 * Log output of the sound-wave and SimpleConfig set-up.
 */
public class LogUtils {
    private static final String TAG = "softaplibrary";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
