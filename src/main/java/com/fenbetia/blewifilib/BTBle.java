/*
 * Holds one shared static byte buffer, null until assigned elsewhere.
 */
package com.fenbetia.blewifilib;

public class BTBle {

    public static    byte[]      mReceiveBuf           = null;

}
