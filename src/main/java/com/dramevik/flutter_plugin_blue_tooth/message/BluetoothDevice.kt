/*
 * Mutable value record of a type code, a nullable name and a signal strength kept as a nullable
 * string.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class BluetoothDevice(var type: Int, var name: String?, var rssi: String?)
