package com.realtek.simpleconfiglib;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

/**
 * Plain stand-in for Realtek's SimpleConfig library, which broadcasts Wi-Fi settings to boards:
 * it holds the settings it is given and sends nothing. No job reaches start_sclib.
 */
public class SCLibrary {
    public static int OldModeConfigTimeMs, TotalConfigTimeMs, ProfileSendRounds;
    public static int ProfileSendTimeIntervalMs, PacketSendTimeIntervalMs, EachPacketSendCounts;

    public Handler TreadMsgHandler;
    private String ssid, bssid, password, pin, defaultPin;
    private int ip;

    public void rtk_sc_init() {
    }

    public void rtk_sc_exit() {
    }

    public void WifiInit(Context context) {
    }

    /** No phone IP here, so the set-up waits for none. */
    public int WifiGetIpInt() {
        return 0;
    }

    public void rtk_sc_reset() {
        ssid = bssid = password = pin = defaultPin = null;
        ip = 0;
    }

    public void rtk_sc_set_default_pin(String pin) {
        defaultPin = pin;
    }

    public void rtk_sc_set_pin(String pin) {
        this.pin = pin;
    }

    public void rtk_sc_set_ssid(String ssid) {
        this.ssid = ssid;
    }

    public void rtk_sc_set_bssid(String bssid) {
        this.bssid = bssid;
    }

    public void rtk_sc_set_password(String password) {
        this.password = password;
    }

    public void rtk_sc_set_ip(int ip) {
        this.ip = ip;
    }

    public void rtk_sc_build_profile() {
    }

    public void rtk_sc_start() {
    }

    public void rtk_sc_stop() {
    }

    public void rtk_sc_get_connected_sta_info(List<HashMap<String, Object>> infos) {
    }
}
