/*
 * Three callbacks without arguments through which a set-up reports how it ended.
 */
package com.fenbetia.blewifilib.callback;

public interface MyBleConfigResult {
    void Success();

    void fail();

    void noSearch2SSID();
}
