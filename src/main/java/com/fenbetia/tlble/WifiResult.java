package com.fenbetia.tlble;

/**
 * TIMEOUT comes from the scan timer, not from the device.
 */
public enum WifiResult {
    SUCCESS,
    FAIL,
    TIMEOUT
}
