package com.fenbetia.blewifilib;

import com.rtk.libbtconfigutil.BTConfigUtil;

/**
 * State of the Realtek set-up shared by its steps: the library instance that parses the board's
 * replies, and the home AP's band, encryption and BSSID.
 */
public class BTConfig {
    public static BTConfigUtil BTConfigLib = new BTConfigUtil();
    public static int mHomeAP_band = 0;
    public static int mHomeAP_encrypt = -1;
    public static int check_HomeAP = 0;
    public static byte[] Check_HomeAP_BSSID = new byte[6];
}
