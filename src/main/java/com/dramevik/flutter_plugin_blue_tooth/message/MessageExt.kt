/*
 * Extension that turns any object into a JSON string through Gson.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

import com.google.gson.Gson

/**
 * A new Gson instance is built on every call.
 */
fun Any.toJson(): String {
    return Gson().toJson(this)
}
