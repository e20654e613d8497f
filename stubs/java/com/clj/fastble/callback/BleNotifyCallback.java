package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** FastBle replacement: notify set-up and each value the device notifies. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
