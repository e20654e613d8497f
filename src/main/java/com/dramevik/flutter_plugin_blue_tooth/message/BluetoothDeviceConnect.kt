/*
 * Mutable value record of a type code, an integer state and a nullable name.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class BluetoothDeviceConnect(var type: Int ,var state: Int, var name: String?)
