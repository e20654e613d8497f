package com.dramevik.flutter_plugin_blue_tooth

/**
 * Message strings are still built at each call site before calling.
 */
object BlueLog {
    private const val TAG = "BlueLog"

    // Logging is disabled; these calls do nothing.
    fun d(log:String){
    }

    fun e(log:String){
    }

    fun i(log:String){
    }
}
