/*
 * Mutable value record of three nullable strings: SSID, MAC and RSSI.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

data class WifiInfo(var wifi_ssid: String?,var wifi_mac: String?,var wifi_rssi: String?)
