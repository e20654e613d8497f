/*
 * Provisioning outcomes passed to WifiResultBack; BleWifiLibTL reports SUCCESS, FAIL and TIMEOUT.
 */
package com.fenbetia.tlble;

public enum WifiResult {
    SUCCESS,
    FAIL,
    TIMEOUT,
    PASSWORD_ERROR,
    WIFI_TIMEOUT,
    WIFI_connect_FailNoSearchwiFi,
    FAIL_ERR
}
