package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** FastBle replacement: the result of one read. */
public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
