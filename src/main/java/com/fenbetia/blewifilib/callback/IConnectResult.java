/*
 * Callback receiving a connection result together with the board's NSEnum vendor.
 */
package com.fenbetia.blewifilib.callback;

import com.fenbetia.blewifilib.ConnectEnum;
import com.fenbetia.blewifilib.NSEnum;

public interface IConnectResult {
    void onConnectResult(ConnectEnum connectResult, NSEnum deviceType);
}
