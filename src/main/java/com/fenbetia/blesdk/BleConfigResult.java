/*
 * Callback through which the BLE library reports each configuration outcome.
 */
package com.fenbetia.blesdk;

public interface BleConfigResult
{
	void onBleConfigResult(BleConfigResultEnum result);
}
