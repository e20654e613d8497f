package com.fenbetia.blewifilib;

public enum ConnectEnum {
    //手机不支持
    SUPPORT_ERROR,
    //写数据失败
    WRITE_ERROR,
    //连接失败
    CONNECT_FAIL,
    //连接成功
    CONNECT_SUCCESS,
    //通知通道设置成功
    CONNECT_NOTIY_SUCCESS,
    //通知通道设置失败
    CONNECT_NOTIY_FAIL,
    //设备断开
    DISCONNECTED,
}
