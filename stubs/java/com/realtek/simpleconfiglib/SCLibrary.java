package com.realtek.simpleconfiglib;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

/**
 * Plain stand-in for Realtek's SimpleConfig library, which broadcasts Wi-Fi settings to boards:
 * it takes the settings it is given and sends nothing. Nothing in the app calls start_sclib.
 */
public class SCLibrary {
    public static int OldModeConfigTimeMs, TotalConfigTimeMs, ProfileSendRounds;
    public static int ProfileSendTimeIntervalMs, PacketSendTimeIntervalMs, EachPacketSendCounts;

    public Handler TreadMsgHandler;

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
    }

    public void rtk_sc_set_default_pin(String pin) {
    }

    public void rtk_sc_set_pin(String pin) {
    }

    public void rtk_sc_set_ssid(String ssid) {
    }

    public void rtk_sc_set_bssid(String bssid) {
    }

    public void rtk_sc_set_password(String password) {
    }

    public void rtk_sc_set_ip(int ip) {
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
