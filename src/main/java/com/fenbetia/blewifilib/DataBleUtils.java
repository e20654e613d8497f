/*
 * Drives a Bluetooth LE Wi-Fi provisioning exchange. Each command method builds a request with the
 * BTConfigUtil helper, keeps its hex form in a public field and returns the bytes for the caller
 * to write. Incoming notifications go to parseReceiveData, which acts on CURRENT_STATE; callers
 * set that state through setCurrent_state. After the AP profile is acknowledged, it writes the
 * repeater-status query through IDataParse. The status reply, parsed while the state is
 * STATE_QUERYREPEATERSTATUS_3, becomes ScanObj entries and is reported to MyBleConfigResult as
 * Success or fail.
 */
package com.fenbetia.blewifilib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fenbetia.blewifilib.callback.IDataParse;
import com.fenbetia.blewifilib.callback.MyBleConfigResult;
import com.fenbetia.tlble.ChompBleWifiLib;
import com.clj.fastble.utils.HexUtil;
import com.rtk.libbtconfigutil.APClass;
import com.rtk.libbtconfigutil.BTConfigUtil;

import java.util.ArrayList;
import java.util.List;

public class DataBleUtils {
    /**
     * States read by parseReceiveData: only STATE_SENDAPPROFILE_2 and STATE_QUERYREPEATERSTATUS_3
     * parse the reply, STATE_DOSITESURVEY_2G_1 only adjusts BTConfig, and the rest ignore data.
     */
    public static final int STATE_QUERYWLANBAND_0 = 0;
    public static final int STATE_DOSITESURVEY_2G_1 = 1;
    public static final int STATE_SENDAPPROFILE_2 = 2;
    public static final int STATE_QUERYREPEATERSTATUS_3 = 3;
    public static final int STATE_DOSITESURVEY_2G_END_4 = 4;
    public static final int STATE_SENDAPPROFILE_ACK_5 = 5;
    public static final int STATE_INIT = 7;
    public String queryWlanBand;
    public String doSiteSurvey_2G;
    public String sendAPProfile;
    public String queryRepeaterStatus;
    /**
     * Used here only to construct outgoing commands; replies are parsed with the shared
     * BTConfig.BTConfigLib instead.
     */
    public BTConfigUtil BTConfigLib = new BTConfigUtil();
    /**
     * -1 matches no case in parseReceiveData, so replies are ignored until a state is set; clear
     * returns to it.
     */
    private int CURRENT_STATE = -1;
    private int getwifilistCount;
    private int getretrycount;
    private IDataParse mDataParse;
    /**
     * Holds the single entry built from the first repeater-status result; mExtendAPScanObjs keeps
     * it only if its configure status is non-zero.
     */
    private List<ScanObj> mExtendAPList = new ArrayList<>();
    public List<ScanObj> mExtendAPScanObjs = new ArrayList<>();
    /**
     * Static, so shared by every instance; doSiteSurvey_2G stamps the send time and sets isTime to
     * 1.
     */
    public static long time, isTime;

    private MyBleConfigResult mResult;

    public DataBleUtils(IDataParse dataParse) {
        mDataParse = dataParse;
    }

    public void setBleConfigResult(MyBleConfigResult dataCallBackResult) {
        mResult = dataCallBackResult;
    }

    public byte[] queryWlanBand() {
        byte[] cmd = BTConfigLib.construct_get_wlan_band_cmd();
        queryWlanBand = HexUtil.formatHexString(cmd);
        BleLogUtils.e("queryWlanBand=" + queryWlanBand);
        return cmd;
    }

    public byte[] doSiteSurvey_2G() {
        byte[] cmd = BTConfigLib.construct_site_survery_2G_cmd();
        doSiteSurvey_2G = HexUtil.formatHexString(cmd);
        time = System.currentTimeMillis();
        isTime = 1;
        BleLogUtils.e("doSiteSurvey_2G=" + doSiteSurvey_2G);
        return cmd;
    }

    public byte[] doSiteSurvey_5G() {
        byte[] cmd = BTConfigLib.construct_site_survery_5G_cmd();
        doSiteSurvey_2G = HexUtil.formatHexString(cmd);
        BleLogUtils.e("doSiteSurvey_5G=" + doSiteSurvey_2G);
        return cmd;
    }

    public byte[] sendAPProfile(byte[] data) {
        byte[] cmd = BTConfigLib.construct_AP_profile_cmd(data, data.length);
        sendAPProfile = HexUtil.formatHexString(cmd);
        // the command carries the Wi-Fi password, so only its size is logged
        BleLogUtils.e("Account password length=" + cmd.length);
        return cmd;
    }

    public byte[] queryRepeaterStatus() {
        byte[] cmd = BTConfigLib.construct_check_repeater_status_cmd();
        queryRepeaterStatus = HexUtil.formatHexString(cmd);
        BleLogUtils.e("queryRepeaterStatus=" + queryRepeaterStatus);
        return cmd;
    }

    public int getCurrent_state() {
        return CURRENT_STATE;
    }

    public void setCurrent_state(int currentState) {
        CURRENT_STATE = currentState;
    }

    /**
     * Bounds are exclusive: 2412 gives true, while 2400 and 2500 give false.
     */
    public static boolean is24GHz(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    public static boolean is5GHz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * Walks WifiManager's cached scan results for an entry with a matching SSID and a non-empty
     * capabilities string and returns 1 for WPA, 2 for WEP and 0 otherwise. It returns -1 without
     * location permission or when no such entry exists.
     */
    public int getCipherType(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        List<ScanResult> list = wifiManager.getScanResults();
        for (ScanResult scResult : list) {
            if (!TextUtils.isEmpty(scResult.SSID) && scResult.SSID.equals(ssid)) {
                //加密类型
                String capabilities = scResult.capabilities;
                BleLogUtils.e("river", "capabilities=" + capabilities);
                if (!TextUtils.isEmpty(capabilities)) {
                    // WPA is tested first, so "[WPA2-PSK-CCMP][WEP]" yields 1; only all-upper or
                    // all-lower spellings match.
                    if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
                        BleLogUtils.e("river", "wpa");
                        return 1;
                    } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                        BleLogUtils.e("river", "wep");
                        return 2;
                    } else {
                        BleLogUtils.e("river", "no");
                        return 0;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Synchronized, so calls are serialized against CURRENT_STATE; null or empty payloads are
     * dropped.
     */
    public synchronized void parseReceiveData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        switch (CURRENT_STATE) {
            case STATE_QUERYWLANBAND_0:
                break;
            case STATE_DOSITESURVEY_2G_1:     //获得2g wifi信息
                // No bytes are parsed here; the band is forced to 0 only when isCurrentWifi is
                // true and BTConfig.mHomeAP_encrypt is not -1.
                if (ChompBleWifiLib.getInstanceSDK().isCurrentWifi()) {
                    if (BTConfig.mHomeAP_encrypt != -1) {
                        BTConfig.mHomeAP_band = 0;
                    }
                }
                break;
            case STATE_SENDAPPROFILE_2:
                int setFlag = BTConfig.BTConfigLib.parse_AP_profile_ACK_reply(data, data.length);
                BleLogUtils.e("密码发送完毕  这里等待ack回应" + setFlag);
                // Only an ACK value of 1 advances; any other value keeps the state, so the next
                // notification is parsed as an ACK again. The state becomes 5 before the query is
                // written, so its reply is handled only once a caller sets
                // STATE_QUERYREPEATERSTATUS_3.
                if (setFlag == 1) {
                    CURRENT_STATE = STATE_SENDAPPROFILE_ACK_5;
                    mDataParse.writeData(queryRepeaterStatus());
                }
                break;
            case STATE_DOSITESURVEY_2G_END_4:
                break;
            case STATE_QUERYREPEATERSTATUS_3:
                int getAPstatus = BTConfig.BTConfigLib.parse_repeater_status_reply(data, data.length);
                BleLogUtils.e("获取连接状态???=======" + getAPstatus);
                if (getAPstatus == 1) {
                    BleLogUtils.e("连接状态获取成功");
                    getExtendAPObjs();
                }
                break;
            case STATE_SENDAPPROFILE_ACK_5:
                break;
            case STATE_INIT:
                break;
            default:
                break;

        }
    }

    /**
     * Builds one ScanObj from the first repeater result, shifting RSSI by -100 (a reported 60
     * becomes -40). A configure status of 0 returns early with no callback; otherwise
     * judgeConnectStatus reports the outcome. The return value is null on every path, so results
     * arrive through callbacks and mExtendAPScanObjs.
     */
    public List<ScanObj> getExtendAPObjs() {
        APClass[] results = BTConfig.BTConfigLib.get_repeater_status_results();
        ScanObj extendAPObjs = new ScanObj(results[0].getSSID(), results[0].getMac(), results[0].getRssi() - 100, results[0].getEncrpytType(), results[0].getConnectStatus(), results[0].getConfigureStatus());
        mExtendAPList.clear();
        mExtendAPList.add(extendAPObjs);
        mExtendAPScanObjs.clear();
        List<ScanObj> scanObjs = mExtendAPList;
        for (int i = 0; i < scanObjs.size(); i++) {
            ScanObj scanObj = scanObjs.get(i);
            if (scanObj != null) {
                if (scanObj.getConfigureStatus() != 0) {
                    mExtendAPScanObjs.add(scanObj);
                } else {
                    return null;
                }
            }
        }
        judgeConnectStatus(mExtendAPScanObjs.get(0).getSSID());
        return null;
    }

    /**
     * 判断连接状态
     */
    private void judgeConnectStatus(String ssid) {
        // Only the first accepted entry is judged: 4 calls Success, while 15 and every other value
        // call fail, differing only in the log line. Nothing is called when mResult is null.
        switch (mExtendAPScanObjs.get(0).getConnectStatus()) {
            case 4:
                BleLogUtils.e("真真的连接成功了");
                if (mResult != null) {
                    mResult.Success();
                }
                break;
            case 15:
                BleLogUtils.e("密码错了");
                if (mResult != null) {
                    mResult.fail();
                }
                break;
            default:
                BleLogUtils.e("wifi连接失败");
                if (mResult != null) {
                    mResult.fail();
                }
                break;
        }
    }

    /**
     * Resets the command strings and counters and returns the state to -1; the AP lists, mResult
     * and the static time fields keep their values.
     */
    public void clear() {
        queryWlanBand = "";
        doSiteSurvey_2G = "";
        sendAPProfile = "";
        queryRepeaterStatus = "";
        CURRENT_STATE = -1;
        getwifilistCount = 0;
        getretrycount = 0;
    }

    /**
     * Parses a 2.4 GHz scan reply against BTConfig.check_HomeAP and BTConfig.Check_HomeAP_BSSID,
     * and when the parser returns 1 logs each result; CURRENT_STATE is only logged, not changed.
     */
    public void CheckData(byte[] data) {
        int i = BTConfig.BTConfigLib.parse_AP_results_2G_reply_GATT(BTConfig.check_HomeAP, BTConfig.Check_HomeAP_BSSID, data, data.length);
        BleLogUtils.w(CURRENT_STATE + "检测数据" + i);
        if (i == 1) {
            APClass[] results = BTConfig.BTConfigLib.get_AP_scan_2G_results();
            for (int k = 0; k < results.length; k++) {
                BleLogUtils.w(results[k].toString());
            }
        }
    }

}
