package com.brimeria.student.peers;

/** A Wi-Fi network that a board sees: name, BSSID, signal (dBm), password, 5 GHz or not. */
public final class Wifi {
    public final String ssid;
    public final String bssid;
    public final int signal;
    public final String password;
    public final boolean band5G;

    public Wifi(String ssid, String bssid, int signal, String password, boolean band5G) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.signal = signal;
        this.password = password;
        this.band5G = band5G;
    }
}
