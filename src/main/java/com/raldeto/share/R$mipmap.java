/*
 * Holds the drawable id that SharePlugin decodes as the WeChat share thumbnail.
 */
package com.raldeto.share;

public final class R$mipmap {

    /**
     * 分享
     */
    public static final int share_icon = 0x7f0b0001;
}
