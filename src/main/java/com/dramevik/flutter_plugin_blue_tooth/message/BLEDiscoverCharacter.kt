/*
 * Mutable value record holding a type code, a success flag and a nullable service string.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class BLEDiscoverCharacter(var type: Int, var success: Boolean, var service: String?)
