package com.fenbetia.blewifilib;

/**
 * Chip vendor of the connected board, told apart by its GATT service.
 */
public enum NSEnum {
    ChompBLECHIPVENDOR_UNKNOWN,
    ChompBLECHIPVENDOR_JIELI,
    ChompBLECHIPVENDOR_REALTEK,
}
