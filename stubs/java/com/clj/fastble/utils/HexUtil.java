package com.clj.fastble.utils;

/** FastBle replacement: bytes to and from hex text. */
public class HexUtil {
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /** Lower-case hex, two digits a byte, with a space after each byte when addSpace is set. */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length < 1) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
            if (addSpace) sb.append(' ');
        }
        return sb.toString().trim();
    }

    public static String encodeHexStr(byte[] data) {
        return data == null ? "" : formatHexString(data, false);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.trim().isEmpty()) return new byte[0];
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
