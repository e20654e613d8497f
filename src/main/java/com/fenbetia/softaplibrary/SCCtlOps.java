package com.fenbetia.softaplibrary;

/**
 * The network that the SimpleConfig set-up last connected a board to.
 */
public class SCCtlOps {
    public static String ConnectedSSID;
    public static String ConnectedPasswd;
}
