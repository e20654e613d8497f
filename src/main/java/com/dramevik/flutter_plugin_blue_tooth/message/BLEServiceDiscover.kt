/*
 * Mutable value record pairing a type code and success flag with a nullable service name.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class BLEServiceDiscover(var type: Int, var success: Boolean, var serviceName: String?)
