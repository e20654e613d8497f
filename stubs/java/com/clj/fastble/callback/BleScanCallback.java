package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** FastBle replacement: scan events; onLeScan hears every sighting, onScanning each new device. */
public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    public void onLeScan(BleDevice bleDevice) {
    }
}
