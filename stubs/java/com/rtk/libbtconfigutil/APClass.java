package com.rtk.libbtconfigutil;

/** Realtek set-up library replacement: one access point as the board reports it. */
public class APClass {
    private final String ssid;
    private final String mac;
    private final int rssi;
    private final byte encryptType;
    private final byte connectStatus;
    private final byte configureStatus;

    public APClass(String ssid, String mac, int rssi, byte encryptType, byte connectStatus, byte configureStatus) {
        this.ssid = ssid;
        this.mac = mac;
        this.rssi = rssi;
        this.encryptType = encryptType;
        this.connectStatus = connectStatus;
        this.configureStatus = configureStatus;
    }

    public String getSSID() {
        return ssid;
    }

    public String getMac() {
        return mac;
    }

    /** The board's signal value: dBm plus 100. */
    public int getRssi() {
        return rssi;
    }

    public byte getEncrpytType() {
        return encryptType;
    }

    public byte getConnectStatus() {
        return connectStatus;
    }

    public byte getConfigureStatus() {
        return configureStatus;
    }

    @Override
    public String toString() {
        return "APClass{ssid='" + ssid + "', mac='" + mac + "', rssi=" + rssi + ", encrypt=" + encryptType
                + ", connectStatus=" + connectStatus + ", configureStatus=" + configureStatus + "}";
    }
}
