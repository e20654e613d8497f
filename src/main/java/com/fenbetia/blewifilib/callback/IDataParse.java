/*
 * Callbacks used while board data is handled: write bytes, add an SSID and MAC, show a dialog.
 */
package com.fenbetia.blewifilib.callback;

public interface IDataParse {
    void writeData(byte[] data);

    void showHomeAP2List(String ssid, String mac);

    void showHomeAP_Dialog();
}
