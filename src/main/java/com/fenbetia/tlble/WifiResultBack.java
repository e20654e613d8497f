package com.fenbetia.tlble;

/**
 * 结果回调
 */
public interface WifiResultBack {
    /**
     * 配网结果
     *
     * @param result
     */
    void result(WifiResult result);

    /**
     * 设备回传的配网结果数据
     */
    void resultData(byte[] data);
}
