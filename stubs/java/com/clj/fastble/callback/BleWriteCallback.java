package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** FastBle replacement: one onWriteSuccess per packet written, current of total. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
