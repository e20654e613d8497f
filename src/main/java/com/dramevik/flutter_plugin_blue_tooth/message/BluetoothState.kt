/*
 * Mutable value record pairing a type code with an integer state.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class BluetoothState(var type: Int, var state: Int)
