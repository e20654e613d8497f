/*
 * Mutable value record of a type code, a success flag and non-null message text.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class WiFiConfigResult(var type: Int,var success: Boolean, var message: String)
