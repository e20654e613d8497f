package com.fenbetia.blesdk;

public enum BleConfigResultEnum
{
	//成功
	SUCCESS,
	//写数据失败
	WRITE_ERROR,
	//连接失败
	CONNECT_FAIL,
	//连接成功
	CONNECT_SUCCESS,
	//设备断开
	DISCONNECTED,
}
