package com.fenbetia.blewifilib;

/**
 * Timestamps (ms) of the Bluetooth set-up steps, read by the timing logs.
 */
public class BleDataUtils {
    public static long test_0, test_1, test_2, test_3, test_4;
}
