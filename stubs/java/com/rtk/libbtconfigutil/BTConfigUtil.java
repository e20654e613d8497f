package com.rtk.libbtconfigutil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Realtek Bluetooth set-up library replacement (not served). It defines its own byte protocol:
 * a command is {@code 'R', opcode, payload...}; the board's reply is {@code 'r', opcode, ...}, so
 * each reply says which command it answers and a reply of another kind parses as 0.
 * <ul>
 * <li>band query: reply {@code support2G, support5G}</li>
 * <li>site survey (2.4 or 5 GHz): reply {@code count}, then per AP {@code ssidLength, ssid, bssid(6),
 * rssi + 100, encryption}</li>
 * <li>AP profile (payload as the caller builds it): reply {@code 1} for ACK</li>
 * <li>repeater status: reply {@code count}, then per AP as the survey plus {@code connectStatus,
 * configureStatus}</li>
 * </ul>
 * Parse results are shared by every instance, as in the native library: commands are built on one
 * instance and replies parsed on another.
 */
public class BTConfigUtil {
    public static final byte COMMAND = 'R';
    public static final byte REPLY = 'r';
    public static final byte BAND = 1, SURVEY_2G = 2, SURVEY_5G = 3, AP_PROFILE = 4, REPEATER_STATUS = 5;

    private static int band2G, band5G;
    private static APClass[] scan2G, scan5G, repeaterStatus;

    public byte[] construct_get_wlan_band_cmd() {
        return command(BAND, new byte[0]);
    }

    public byte[] construct_site_survery_2G_cmd() {
        return command(SURVEY_2G, new byte[0]);
    }

    public byte[] construct_site_survery_5G_cmd() {
        return command(SURVEY_5G, new byte[0]);
    }

    public byte[] construct_AP_profile_cmd(byte[] profile, int length) {
        return command(AP_PROFILE, Arrays.copyOf(profile, length));
    }

    public byte[] construct_check_repeater_status_cmd() {
        return command(REPEATER_STATUS, new byte[0]);
    }

    /** 1 when buf is a band reply that names 2.4 GHz support, else 0. */
    public int parse_wlan_band_reply(byte[] buf, int length) {
        if (!isReply(buf, length, BAND) || length < 4) return 0;
        band2G = buf[2];
        band5G = buf[3];
        return band2G == 1 ? 1 : 0;
    }

    public int get_band_support_2G_result() {
        return band2G;
    }

    public int get_band_support_5G_result() {
        return band5G;
    }

    /** 1 when buf is a whole 2.4 GHz survey reply; the home AP arguments are not used here. */
    public int parse_AP_results_2G_reply_GATT(int checkHomeAP, byte[] homeAPBssid, byte[] buf, int length) {
        APClass[] aps = isReply(buf, length, SURVEY_2G) ? parseAPs(buf, length, false) : null;
        if (aps == null) return 0;
        scan2G = aps;
        return 1;
    }

    public int parse_AP_results_5G_reply_GATT(int checkHomeAP, byte[] homeAPBssid, byte[] buf, int length) {
        APClass[] aps = isReply(buf, length, SURVEY_5G) ? parseAPs(buf, length, false) : null;
        if (aps == null) return 0;
        scan5G = aps;
        return 1;
    }

    public APClass[] get_AP_scan_2G_results() {
        return scan2G;
    }

    public APClass[] get_AP_scan_5G_results() {
        return scan5G;
    }

    public int parse_AP_profile_ACK_reply(byte[] buf, int length) {
        return isReply(buf, length, AP_PROFILE) && length >= 3 && buf[2] == 1 ? 1 : 0;
    }

    public int parse_repeater_status_reply(byte[] buf, int length) {
        APClass[] aps = isReply(buf, length, REPEATER_STATUS) ? parseAPs(buf, length, true) : null;
        if (aps == null || aps.length == 0) return 0;
        repeaterStatus = aps;
        return 1;
    }

    public APClass[] get_repeater_status_results() {
        return repeaterStatus;
    }

    private static byte[] command(byte opcode, byte[] payload) {
        byte[] cmd = new byte[2 + payload.length];
        cmd[0] = COMMAND;
        cmd[1] = opcode;
        System.arraycopy(payload, 0, cmd, 2, payload.length);
        return cmd;
    }

    private static boolean isReply(byte[] buf, int length, byte opcode) {
        return buf != null && length >= 2 && length <= buf.length && buf[0] == REPLY && buf[1] == opcode;
    }

    /** The APs of a survey or status reply, or null when it is cut short. */
    private static APClass[] parseAPs(byte[] buf, int length, boolean withStatus) {
        if (length < 3) return null;
        APClass[] aps = new APClass[buf[2] & 0xff];
        int at = 3;
        for (int i = 0; i < aps.length; i++) {
            if (at >= length) return null;
            int ssidLength = buf[at++] & 0xff;
            int end = at + ssidLength + 8 + (withStatus ? 2 : 0);
            if (end > length) return null;
            String ssid = new String(buf, at, ssidLength, StandardCharsets.UTF_8);
            at += ssidLength;
            StringBuilder mac = new StringBuilder();
            for (int k = 0; k < 6; k++) {
                mac.append(k == 0 ? "" : ":").append(String.format("%02x", buf[at++] & 0xff));
            }
            int rssi = buf[at++] & 0xff;
            byte encrypt = buf[at++];
            byte connect = withStatus ? buf[at++] : 0;
            byte configure = withStatus ? buf[at++] : 0;
            aps[i] = new APClass(ssid, mac.toString(), rssi, encrypt, connect, configure);
        }
        return aps;
    }
}
