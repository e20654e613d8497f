/*
 * Callback receiving the outcome of a Wi-Fi check as one BleCheckEnum value.
 */
package com.fenbetia.blewifilib.callback;

import com.fenbetia.blewifilib.BleCheckEnum;

public interface BleCheckWifiResult {
    void onBleCheckResult(BleCheckEnum result);
}
