package com.clj.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/** FastBle replacement: a device seen in a scan, with its signal. */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;

    /**
     * Keeps only device and signal; FastBle's also keeps scan record and timestamp.
     */
    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && getMac() != null && getMac().equals(((BleDevice) o).getMac());
    }

    @Override
    public int hashCode() {
        return getMac() == null ? 0 : getMac().hashCode();
    }
}
