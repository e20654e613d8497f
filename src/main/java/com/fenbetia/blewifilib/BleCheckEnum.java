package com.fenbetia.blewifilib;

public enum BleCheckEnum {
    //手机热点已打开
    WIFIAPOPEN,
    //2.4G wifi
    IS24G,
    //5G wifi
    IS5G,
    //未搜索到wifi
    NOSEARCHWIFI,
}
