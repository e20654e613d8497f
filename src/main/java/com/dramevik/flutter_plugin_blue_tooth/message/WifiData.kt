/*
 * Mutable value record of a type code, an isOver flag and a nullable list of strings.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class WifiData( var type: Int, var isOver: Boolean, var wifis:List<String>? ,)
