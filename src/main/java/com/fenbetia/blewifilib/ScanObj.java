/*
 * Holds one scan entry: either a Wi-Fi access point with signal, band, encryption, TTL and
 * repeater-status fields, or a wrapped BleDevice. equals and hashCode both read the filter flags
 * of the ChompBleWifiLib singleton, so SSID, MAC, both or neither decide identity. Hashed
 * collections therefore drop entries that repeat the filtered fields.
 */
package com.fenbetia.blewifilib;

import com.fenbetia.tlble.ChompBleWifiLib;
import com.clj.fastble.data.BleDevice;

import java.io.Serializable;

public class ScanObj implements Serializable {

    private String mSsid;
    private String mMac;
    private int mRssi;
    private byte mBand;
    /**
     * Countdown set by resetTTL and lowered by decreaseTTL with no floor, so it can go below zero.
     */
    private int mTTL;
    private byte mEncrpytType;
    private byte mConnectStatus;
    private byte mConfigureStatus;

    private BleDevice mBleDevice;

    public ScanObj(String ssid, String mac, int rssi) {
        mSsid = ssid;
        mMac = mac;
        mRssi = rssi;
    }

    /**
     * Leaves every Wi-Fi field at null or 0.
     */
    public ScanObj(BleDevice dev) {
        mBleDevice = dev;
    }

    /**
     * Scan-result form: connect and configure status stay 0.
     */
    public ScanObj(String ssid, String mac, int rssi, byte encrypt, int ttl, byte band) {
        mSsid = ssid;
        mMac = mac;
        mRssi = rssi;
        mEncrpytType = encrypt;
        mTTL = ttl;
        mBand = band;
    }

    /**
     * Repeater-status form used by DataBleUtils.getExtendAPObjs: TTL and band stay 0.
     */
    public ScanObj(String ssid, String mac, int rssi, byte encrype, byte connectStatus, byte configStatus) {
        mSsid = ssid;
        mMac = mac;
        mRssi = rssi;
        mEncrpytType = encrype;
        mConnectStatus = connectStatus;
        mConfigureStatus = configStatus;
    }

    public BleDevice getmBleDevice() {
        return mBleDevice;
    }

    public void setmBleDevice(BleDevice mBleDevice) {
        this.mBleDevice = mBleDevice;
    }

    public void resetTTL(int newTTL) {
        mTTL = newTTL;
    }

    public void decreaseTTL() {
        mTTL--;
    }

    public boolean equalMac(Object obj) {
        if (obj != null && obj instanceof ScanObj) {
            ScanObj scanObj = (ScanObj) obj;
            return this.mMac.equals(scanObj.mMac);
        }

        return false;
    }

    /**
     * Returns false whenever name filtering is off, even for identical SSIDs.
     */
    public boolean equalName(Object obj) {
        if (ChompBleWifiLib.getInstanceSDK().isFilterWifiRepeatName()
                && obj != null && obj instanceof ScanObj) {
            ScanObj scanObj = (ScanObj) obj;
            return this.mSsid.equals(scanObj.mSsid);
        }

        return false;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof ScanObj)) {
            return false;
        } else {
            ScanObj scanObj = (ScanObj) obj;

            ChompBleWifiLib bleWifiLib = ChompBleWifiLib.getInstanceSDK();
            boolean isFilterName = bleWifiLib.isFilterWifiRepeatName();
            boolean isFilterMac = bleWifiLib.isFilterWifiRepeatMac();

            // A disabled filter counts as a match, so with both filters off any two ScanObj
            // instances are equal. With name filtering on, a null SSID matches no other object.
            boolean eqName = true;
            boolean eqMac = true;

            if (isFilterName) {
                eqName = this.mSsid != null && mSsid.equals(scanObj.mSsid);
            }

            if (isFilterMac) {
                eqMac = this.mMac != null && this.mMac.equals(scanObj.mMac);
            }

            return eqName && eqMac;
        }
    }

    /**
     * Mixes in only the fields whose filters are on and which are non-null, which keeps it
     * consistent with equals; with both filters off every instance hashes to 17. The flags must
     * stay fixed while instances sit in a HashSet or HashMap, since changing them changes the
     * hash.
     */
    @Override
    public int hashCode() {
        int result = 17;
        ChompBleWifiLib bleWifiLib = ChompBleWifiLib.getInstanceSDK();
        if (bleWifiLib.isFilterWifiRepeatName() && mSsid != null) {
            result = 31 * result + mSsid.hashCode();
        }

        if (bleWifiLib.isFilterWifiRepeatMac() && mMac != null) {
            result = 31 * result + mMac.hashCode();
        }
        return result;
    }

    public String getSSID() {
        return mSsid;
    }

    public String getMac() {
        return mMac;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setMac(String mac) {
        this.mMac = mac;
    }

    public void setRssi(int value) {
        this.mRssi = value;
    }

    public void setBand(byte value) {
        this.mBand = value;
    }

    public byte getBand() {
        return mBand;
    }

    public int getTTL() {
        return mTTL;
    }

    public byte getEncrpytType() {
        return mEncrpytType;
    }

    public byte getConnectStatus() {
        return mConnectStatus;
    }

    public byte getConfigureStatus() {
        return mConfigureStatus;
    }

    @Override
    public String toString() {
        return "ScanObj{" +
                "mSsid='" + mSsid + '\'' +
                ", mMac='" + mMac + '\'' +
                ", mRssi=" + mRssi +
                ", mBand=" + mBand +
                ", mTTL=" + mTTL +
                ", mEncrpytType=" + mEncrpytType +
                ", mConnectStatus=" + mConnectStatus +
                ", mConfigureStatus=" + mConfigureStatus +
                '}';
    }
}
