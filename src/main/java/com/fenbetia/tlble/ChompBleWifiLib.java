/*
 * Provisions a device's Wi-Fi settings over BLE from one shared instance: it scans for devices by
 * name, connects, classifies the device by its GATT service UUIDs and then follows one of two
 * paths. On the notification path the SSID, password, user id, MAC and an optional custom string
 * go out as checksummed 20-byte frames, and the device answers with 0xA0 resend requests, 0xB0
 * results and 0xC0 Wi-Fi list chunks. On the polling path, commands go through writeData with
 * timed retries and replies are read every 200 ms; DataBleUtils works with this class through the
 * IDataParse and MyBleConfigResult interfaces it implements. init must run before the methods that
 * use the Handler or DataBleUtils it creates, and results reach the app through listener fields
 * that releaseALLBLE clears.
 */
package com.fenbetia.tlble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import bolts.Task;

import com.fenbetia.blewifilib.BTBle;
import com.fenbetia.blewifilib.BTConfig;
import com.fenbetia.blewifilib.Ble;
import com.fenbetia.blewifilib.BleCheckEnum;
import com.fenbetia.blewifilib.BleLogUtils;
import com.fenbetia.blewifilib.ConnectEnum;
import com.fenbetia.blewifilib.DataBleUtils;
import com.fenbetia.blewifilib.NSEnum;
import com.fenbetia.blewifilib.ScanObj;
import com.fenbetia.blewifilib.callback.BleCheckWifiResult;
import com.fenbetia.blewifilib.callback.IConnectResult;
import com.fenbetia.blewifilib.callback.IDataParse;
import com.fenbetia.blewifilib.callback.MyBleConfigResult;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.rtk.libbtconfigutil.APClass;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Keeps all connection, provisioning and Wi-Fi list state in instance fields, so the BLE
 * callbacks, Handler runnables and public methods below all read and write the same fields;
 * getInstanceSDK hands out the only instance.
 */
public class ChompBleWifiLib implements IDataParse, MyBleConfigResult {
    /**
     * Counts consecutive failed writeData writes. Any write success and each new connection set it
     * back to 0, retries are scheduled only while it is below 5, and reaching mMaxOnceCount ends
     * the attempt.
     */
    public int count;
    byte[] currentSend;
    /**
     * Cleared by ClickConnect and set by whichever of Success, fail or noSearch2SSID runs first,
     * so only one of those results per connection attempt reaches wifiResultBack.
     */
    private boolean isShow;
    /**
     * Reassembly state for one Wi-Fi entry split over several 0xC0 frames: mTemplist collects the
     * payloads from packet 1 on, and mTempLength sums their lengths to size the joined array.
     */
    int mTempLength;
    private ArrayList<byte[]> mTemplist;
    public volatile boolean isSuccess;
    private Application mApplication;
    private BleCheckWifiResult mBleCheckWifiResult;
    private String mCurrent_bssid;
    /**
     * Last frame given to writeData. writeRetryRun resends it, and the write-failure callback
     * compares its hex form with the known commands to decide whether a retry is still needed.
     */
    private volatile byte[] mData;
    private DataBleUtils mDataBleUtils;
    private boolean mIsConnect;
    String mCustom;
    private WifiResultBack wifiResultBack = null;
    /**
     * Converted to milliseconds whenever timeoutRun or mTimeOutRunScan is posted; setTimeout keeps
     * it within 1 to 500.
     */
    private long mTimeout = 90;//解析超时时间 单位秒 默认90 秒
    private IConnectResult mIConnectResult = null;
    private onWifilist mOnWifilist = null;
    private onScanning mOnScanning = null;
    /**
     * The service and notify UUIDs serve the notification path. Together with UUID_WRITE they also
     * classify a connected device: a service whose UUID contains UUID_SERVICE selects one vendor
     * type, and one containing UUID_WRITE selects the other.
     */
    private String UUID_SERVICE = "0000ffff-0000-1000-8000-00805f9b34fb";
    private String UUID_NOT = "0000ff02-0000-1000-8000-00805f9b34fb";
    private String UUID_WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * When false, entries with a blank SSID are left out of the Wi-Fi list on both list paths;
     * filterEmptySSID stores the inverse of its argument here.
     */
    private boolean enableNullName = false;
    private boolean filterWifiRepeatName = true;
    private boolean filterWifiRepeatMac = false;
    /**
     * Name filter from setBleName; when null, startScan matches the default names mScanName1 to
     * mScanName3 instead.
     */
    private String[] DEVICENAME = null;
    /**
     * Name of the device passed to ClickConnect; onConnectSuccess subscribes to notifications only
     * when the connected name contains it.
     */
    private String ConnectDEVICENAME = null;
    private String mScanName1 = "JL_WL";
    private String mScanName2 = "LittleBean";
    private String mScanName3 = "Ameba";
    private String mScanData = "416d656261";
    /**
     * Device of the current connection, set in onConnectSuccess and used by every write, read and
     * disconnect that follows.
     */
    public BleDevice mBleDevice = null;
    Handler mHandler = null;

    /**
     * Last 104-byte AP profile built by showHomeAP2List or showHomeAP_Dialog, kept in a static
     * field.
     */
    public static byte[] mRemoteAPBuf;
    private static volatile ChompBleWifiLib ourInstance;
    /**
     * Session deadline. startScan posts it for mTimeout seconds, and onNotifySuccess,
     * sendWifiConfig, sendWifiConfig8711 and removeTimeOut cancel it; when it fires it reports
     * TIMEOUT, but only if a result listener is set.
     */
    private Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            if (wifiResultBack == null) {
                return;
            }
            BleLogUtils.d("chomp", "WifiResult.TIMEOUT");
            wifiResultBack.result(WifiResult.TIMEOUT);
        }
    };
    private UUID[] serviceUuids = {formUUID(this.UUID_SERVICE)};
    private List<BluetoothGattService> serviceList = null;
    String connectName = null;
    /**
     * One read of the polling path. The callbacks in startRead post it again 200 ms after each
     * read result while the device stays connected, which forms the reply loop.
     */
    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            startRead(mBleDevice);
        }
    };
    /**
     * Set to 1 before the first subscription. onNotifyFailure then retries the subscription once,
     * raising it to 2, and reports CONNECT_NOTIY_FAIL on the next failure.
     */
    private int ZcnotifyCount;
    /**
     * Survey phase for the read loop: 1 after getWifiList8711 sends the 2G survey, 2 once the 5G
     * survey is requested, and 0 again after releaseALLBLE, which makes the loop skip survey
     * parsing.
     */
    private int sendData = 0;
    /**
     * Entries added from the 2G and 5G survey replies. While a counter is above zero, startRead
     * skips further parsed replies of that band; startScan, onConnectSuccess and both list
     * requests reset both counters to 0.
     */
    private int size2G = 0;
    private int size5G = 0;
    /**
     * Acknowledgement written back after a 0xB0 result. Its bytes sum to zero modulo 256 (-80 + 1
     * + 0 + 0 + 79 = 0), the same checksum rule sendBleData applies to its frames.
     */
    byte[] bytesEnd = new byte[]{-80, 1, 0, 0, 79};
    /**
     * Filled by setWifi79Coinfig or setWifi8711Coinfig, and read later by inputfireData, the
     * resend requests in zcnotify and the AP profile builders.
     */
    public String wifiName = "";
    public String wifiPasswd = "";
    public String MAC = "";
    public String mUserid = "";
    /**
     * Target network stored by setWifi8711Coinfig; sendWifiConfig8711 does nothing while it is
     * null.
     */
    private ScanObj mScanObj = null;

    /**
     * Accumulated list shared by both list paths and handed to onWifilist by reference each time
     * it is delivered; new scans, connections and list requests clear it.
     */
    private ArrayList<ScanObj> mWifilist = new ArrayList<>();
    private String mSSid = "";
    /**
     * SSID of the phone's current connection without surrounding quotes, refreshed by getSSid.
     */
    public String mCurrentSSid = "";

    /**
     * Private so that instances come only from getInstanceSDK.
     */
    private ChompBleWifiLib() {
    }

    /**
     * Reads the hotspot state through reflection on WifiManager's getWifiApState method and its
     * WIFI_AP_STATE_ENABLED field. A missing method or field, or an access or invocation error, is
     * printed and counts as not open.
     */
    public static boolean isWifiApOpen(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            int state = (int) method.invoke(manager);
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int value = (int) field.get(manager);
            BleLogUtils.w(state + "=state == value=" + value);
            if (state == value) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static ChompBleWifiLib getInstanceSDK() {
        // Double-checked locking: the volatile ourInstance lets the unsynchronised first check see
        // a fully built object, and the check repeated inside the lock stops two threads from each
        // creating an instance.
        if (ourInstance == null) {
            synchronized (ChompBleWifiLib.class) {
                if (ourInstance == null) {
                    ourInstance = new ChompBleWifiLib();
                }
            }
        }
        return ourInstance;
    }

    /**
     * @param scanObj  目标 wifi
     * @param wifiPwd  wifiPwd
     * @param userid   用户ID
     * @param custome  自定义字段
     */
    public void setWifi79Coinfig(ScanObj scanObj, String wifiPwd, String userid, String custome) {

        wifiName = scanObj.getSSID();
        // The password is escaped by moreExp before it is stored. An empty MAC or user id becomes
        // the string "0", so the device receives that rather than an empty field.
        wifiPasswd = moreExp(wifiPwd);
        if (TextUtils.isEmpty(scanObj.getMac())) {
            MAC = "0";
        } else {
            MAC = scanObj.getMac();
        }

        if (TextUtils.isEmpty(userid)) {
            mUserid = "0";
        } else {
            mUserid = userid;
        }
        // May be null or empty, in which case inputfireData skips field 5.
        mCustom = custome;
        BleLogUtils.w(wifiName + "=ssid=" + "***" + "=password=" + userid + "=uid=" + MAC + "=mMAC=" + custome + "=custom=");
        BleLogUtils.w("=moreExp=" + "***" + "=password=");
    }

    /**
     * 增加 用户ID
     *
     * @param scanObj
     * @param wifiPwd wifiPwd
     * @param userid  用户ID
     */
    public void setWifi8711Coinfig(ScanObj scanObj, String wifiPwd, String userid) {
        // Kept for sendWifiConfig8711, which reads its encryption type, SSID and MAC when building
        // the AP profile.
        mScanObj = scanObj;
        wifiName = scanObj.getSSID().trim();
        wifiPasswd = moreExp(wifiPwd);
        if (TextUtils.isEmpty(userid)) {
            mUserid = "0";
        } else {
            mUserid = userid;
        }
        // The user id travels inside the password field: with password abc and an empty user id,
        // the stored value becomes abcuid0.
        wifiPasswd = wifiPasswd + "uid" + mUserid;
        BleLogUtils.w("=uid=" + userid);
        BleLogUtils.w(wifiName + "=ssid=" + "***" + "=password=");
    }

    /**
     * 超时时间，单位秒；不在 1~500 范围内时使用 90
     *
     * @param timeout
     */
    public void setTimeout(long timeout) {
        // Example: 0 and 600 both become 90, while 120 is kept as given.
        if (timeout <= 0 || timeout > 500) {
            timeout = 90;
        }
        this.mTimeout = timeout;
    }

    public void setIConnectResult(IConnectResult mIConnectResult) {
        this.mIConnectResult = mIConnectResult;
    }

    public void setWifiListBack(onWifilist onWifilist) {
        mOnWifilist = onWifilist;
    }

    public void setWifiResultBack(WifiResultBack wifiResultBack) {
        this.wifiResultBack = wifiResultBack;
    }

    /**
     * Parses a colon-separated hex address; aa:bb:cc:dd:ee:ff gives six bytes. Values above 7f
     * wrap to negative bytes, so ff becomes -1, and a part that isn't hex throws
     * NumberFormatException.
     */
    private byte[] MacToByteArray(String currentMac) {
        String[] macAddressParts = currentMac.split(":");
        byte[] macAddressBytes = new byte[macAddressParts.length];
        for (int i = 0; i < macAddressParts.length; i++) {
            macAddressBytes[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
        }
        return macAddressBytes;
    }

    /**
     * Checks only that the Bluetooth adapter is enabled and then starts scanning; with Bluetooth
     * off it returns without scanning or reporting.
     */
    private void checkPermissions() {
        boolean isBleOpen = checkBleOFF();
        if (!isBleOpen) return;
        startScan();
    }

    /**
     * Connects through BleManager and handles the whole connection lifecycle. On failure it
     * retries or reports, on success it picks the provisioning path from the device's services,
     * and on disconnection it reports DISCONNECTED.
     */
    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                BleLogUtils.d("wzg", "Start connection bleDevice");
            }

            @Override
            public void onConnectFail(BleDevice connectbleDevice, BleException exception) {
                BleLogUtils.d("wzg", "exception=" + exception.toString());

                // Classifies the device from its discovered services. The loop has no break, so
                // the last service that matches either UUID decides, and no match leaves the
                // UNKNOWN type.
                NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                if (connectbleDevice != null) {
                    BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(connectbleDevice);
                    if (mBluetoothGatt != null) {
                        serviceList = mBluetoothGatt.getServices();
                        for (int h = 0; h < serviceList.size(); h++) {
                            String uuid = serviceList.get(h).getUuid().toString();
                            if (uuid.contains(UUID_SERVICE)) {
                                type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                            } else if (uuid.contains(UUID_WRITE)) {
                                type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                            }
                        }
                    }
                }

                // Disconnects whatever mBleDevice holds and releases the Ble helper before either
                // retrying or reporting.
                BleManager.getInstance().disconnect(mBleDevice);
                Ble.getInstance().release();

                // In auto mode, unless mIsTimeOut is set, the whole configuration restarts 1 s
                // later through mStartBleConfigRun instead of reporting CONNECT_FAIL.
                if (mAuto && !mIsTimeOut) {

                    mHandler.postDelayed(mStartBleConfigRun, 1000);

                } else if (mIConnectResult != null) {
                    mIConnectResult.onConnectResult(ConnectEnum.CONNECT_FAIL, type);
                }
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Clears the per-connection list counters and entries so entries from an earlier
                // device don't mix into this one's list.
                BleManager.getInstance().requestConnectionPriority(bleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                size2G = 0;
                size5G = 0;
                mWifilist.clear();

                mBleDevice = bleDevice;
                // Stops scanning so onScanning cannot start another auto-connect while this
                // connection is in use.
                BleManager.getInstance().cancelScan();
                connectName = bleDevice.getName();
                BleLogUtils.d("wzg", "Connection successful:" + connectName);

                NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                if (mBluetoothGatt != null) {
                    serviceList = mBluetoothGatt.getServices();
                    for (int h = 0; h < serviceList.size(); h++) {
                        String uuid = serviceList.get(h).getUuid().toString();
                        BleLogUtils.d("wzg", "Connection successful server uuid:" + uuid);
                        if (uuid.contains(UUID_SERVICE)) {
                            type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                        } else if (uuid.contains(UUID_WRITE)) {
                            type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                        }
                    }
                }
                // CONNECT_SUCCESS is reported before either provisioning path is set up; a later
                // CONNECT_NOTIY_SUCCESS or CONNECT_NOTIY_FAIL tells the listener how setup ended.
                if (mIConnectResult != null) {
                    mIConnectResult.onConnectResult(ConnectEnum.CONNECT_SUCCESS, type);
                }
                // Resets the write-failure counter and the DataBleUtils state so this connection
                // starts its command sequence fresh.
                count = 0;
                mDataBleUtils.clear();
                try {
                    // Blocks the callback thread for 500 ms before the first command; an
                    // InterruptedException only prints and skips the rest of the setup.
                    Thread.sleep(500);
                    ZcnotifyCount = 1;
                    BleLogUtils.d("chomp", "deviceType=" + type);
                    switch (type) {
                        // Service matched UUID_WRITE: sends the band query through writeData and
                        // starts the 200 ms read loop. CONNECT_NOTIY_SUCCESS is reported at once
                        // because this path polls for replies instead of subscribing.
                        case ChompBLECHIPVENDOR_REALTEK:
                            writeData(mDataBleUtils.queryWlanBand());
                            startRead(mBleDevice);

                            if (mIConnectResult != null) {
                                mIConnectResult.onConnectResult(ConnectEnum.CONNECT_NOTIY_SUCCESS, type);
                            }
                            break;
                        // Service matched UUID_SERVICE: subscribes only when the connected name
                        // contains the name chosen in ClickConnect or, with none chosen,
                        // mScanName1 or mScanName2. The UNKNOWN type starts neither path.
                        case ChompBLECHIPVENDOR_JIELI:
                            BleLogUtils.d("chomp", "ConnectDEVICENAME=" + ConnectDEVICENAME + "connectName=" + connectName);
                            if (!TextUtils.isEmpty(ConnectDEVICENAME)) {
                                if (connectName.contains(ConnectDEVICENAME)) {
                                    zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                                }
                            } else {
                                BleLogUtils.d("chomp", "mBleDevice.getName()=" + connectName);
                                if (connectName.contains(mScanName1) || connectName.contains(mScanName2)) {
                                    zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                                }
                            }
                            break;
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice connectbleDevice, BluetoothGatt gatt, int status) {
                if (mIConnectResult != null) {
                    // The services come from the gatt passed to this callback, so the type
                    // reported with DISCONNECTED reflects that connection.
                    serviceList = gatt.getServices();
                    NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                    for (int h = 0; h < serviceList.size(); h++) {
                        String uuid = serviceList.get(h).getUuid().toString();
                        if (uuid.contains(UUID_SERVICE)) {
                            type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                        } else if (uuid.contains(UUID_WRITE)) {
                            type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                        }
                    }
                    mIConnectResult.onConnectResult(ConnectEnum.DISCONNECTED, type);
                }
                // A disconnect this side did not request cancels both timeouts, so timeoutRun
                // doesn't also report TIMEOUT later.
                if (!isActiveDisConnected) {
                    BleLogUtils.e("isActiveDisConnected=" + isActiveDisConnected);
                    //断开时
                    removeTimeOut();
                }
            }
        });
    }

    private void getCheckSun() {
        byte[] setData = new byte[20];
        setData[0] = (byte) 0xa0;
        setData[1] = 3;
        setData[2] = (byte) 0;
        setData[3] = (byte) 1;
        setData[4] = (byte) 1;
        int sum = 0;
        for (int j = 0; j < 19; j++) {
            sum += setData[j];
        }
        setData[19] = (byte) (0 - sum);
    }

    /**
     * Builds the 104-byte AP profile: byte 0 is the band, byte 1 the encryption type, the SSID
     * starts at offset 2, six BSSID bytes sit at 34 and the password starts at 40. The SSID is
     * expected to fit in the 32 bytes before offset 34.
     */
    private byte[] constructAPProfile(byte wlan_band, byte krypt, String ssid, String mac, String password) {
        byte[] sendData = new byte[104];
        byte brem_ap[] = ssid.getBytes();
        byte brem_bssid[] = MacToByteArray(mac);
        byte passwd[] = null;
        sendData[0] = wlan_band;
        sendData[1] = krypt;
        System.arraycopy(brem_ap, 0, sendData, 2, brem_ap.length);
        System.arraycopy(brem_bssid, 0, sendData, 34, brem_bssid.length);
        if (!TextUtils.isEmpty(password)) {
            passwd = password.getBytes();
            // Passwords longer than 64 bytes are cut to the 64 bytes from offset 40 to the end; an
            // empty or null password leaves that area zero.
            System.arraycopy(passwd, 0, sendData, 40, Math.min(passwd.length, sendData.length - 40));
        }

        return sendData;
    }

    private UUID formUUID(String uuid) {
        return uuid == null ? null : UUID.fromString(uuid);
    }

    /**
     * Reads the phone's current Wi-Fi connection into mCurrentSSid and mCurrent_bssid, then sets
     * the home-AP flag and BSSID bytes in BTConfig.
     */
    private void getSSid() {

        BTConfig.check_HomeAP = 1;

        WifiManager wifi_service = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
        mCurrentSSid = wifiInfo.getSSID();
        // WifiInfo returns an SSID it can decode as UTF-8 inside double quotes, so one leading and
        // one trailing quote are removed; an unquoted name passes unchanged.
        if (mCurrentSSid.indexOf("\"") == 0) {
            mCurrentSSid = mCurrentSSid.substring(1, mCurrentSSid.length());
        }
        if (mCurrentSSid.lastIndexOf("\"") == mCurrentSSid.length() - 1) {
            mCurrentSSid = mCurrentSSid.substring(0, mCurrentSSid.length() - 1);
        }
        mCurrent_bssid = wifiInfo.getBSSID();
        // getIpAddress keeps the first octet in the lowest byte, so 0x0101A8C0 formats as
        // 192.168.1.1.
        int ipAddress = wifiInfo.getIpAddress();
        String ip = String.format("%d.%d.%d.%d"
                , ipAddress & 0xff
                , (ipAddress >> 8) & 0xff
                , (ipAddress >> 16) & 0xff
                , ipAddress >> 24 & 0xff);

        BleLogUtils.e(mCurrent_bssid + "Physical address:" + ip);
        if (mCurrent_bssid != null && !mCurrent_bssid.equals("00:00:00:00:00:00") && !ip.equals("0.0.0.0")) {
            BTConfig.check_HomeAP = 1;
            BTConfig.Check_HomeAP_BSSID = MacToByteArray(mCurrent_bssid);
        } else {
            BTConfig.check_HomeAP = 0;
            BTConfig.Check_HomeAP_BSSID = new byte[6];
        }

    }

    /**
     * Splits name|mac|value at the last two pipes, so the name may itself contain a pipe: a|b|c|d
     * gives a|b, c and d. Empty input returns null.
     */
    private String[] getWifiInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            String[] msg = new String[3];
            int index1 = info.lastIndexOf("|");
            int index = info.lastIndexOf("|", index1 - 1);
            // index is 0 when the name before the second-to-last pipe is empty, and -1 when there
            // is only one pipe or none; both cases fall through to null.
            if (index > 0) {
                msg[0] = info.substring(0, index);//name
                msg[1] = info.substring(index + 1, index1);//mac
                msg[2] = info.substring(index1 + 1);//value
                BleLogUtils.d("处理的数据Name=" + msg[0] + ",msg[1]=" + msg[1] + ",msg[2]=" + msg[2]);
                return msg;
            }

        }
        return null;
    }

    //解析回传的 wifi 列表数据，单包或分包
    private void parseWifiList(byte[] data) {
        // Expects at least 20 bytes: byte 1 is the list size, 2 the index of this entry, 3 the
        // packet total (0 for a single packet), 4 the packet number, 5 the payload length, the
        // payload starts at 6, and byte 19 is the checksum. The caller has already matched 0xC0 in
        // byte 0.
        if (data == null || data.length < 20) {
            return;
        }
        byte listSize = data[1];
        BleLogUtils.w("parseWifiList", "list size=" + listSize);
        byte currentCount = data[2];
        BleLogUtils.w("parseWifiList", "current count =" + currentCount);
        byte packageSum = data[3];
        BleLogUtils.w("parseWifiList", "packageSum =" + packageSum);
        byte packageCount = data[4];
        BleLogUtils.w("parseWifiList", "packagecount =" + packageCount);
        byte dataLength = data[5];
        BleLogUtils.w("parseWifiList", "dataLength =" + dataLength);
        // A negative length or one running past the frame end drops the frame; in a 20-byte frame
        // the payload length can be at most 14.
        if (dataLength < 0 || dataLength > data.length - 6) {
            return;
        }
        // The sum of bytes 0 to 18 is only logged beside the received checksum; parsing continues
        // whatever the two values are.
        byte checksum = data[19];
        int sum = 0;
        for (int j = 0; j < 19; j++) {
            sum += data[j];
        }
        BleLogUtils.w("parseWifiList", (sum & 0xff) + "=checksum =" + checksum);
        // Single-packet entry: decoded straight from the payload and added without a duplicate
        // check.
        if (packageSum == 0) {
            byte[] wifiData = new byte[dataLength];
            System.arraycopy(data, 6, wifiData, 0, dataLength);
            String info = new String(wifiData);
            BleLogUtils.w("parseWifiList", "=wifi=all=" + info);
            String[] wifiInfo = getWifiInfo(info);
            // A third field that isn't a decimal integer makes parseInt throw out of this
            // callback.
            if (wifiInfo != null && (!wifiInfo[0].trim().isEmpty() || enableNullName)) {
                mWifilist.add(new ScanObj(wifiInfo[0], wifiInfo[1], Integer.parseInt(wifiInfo[2]), (byte) 0, 5, (byte) 0));
            }
        } else {
            // Packet 1 starts a new buffer and later packets append to it. Packets arriving before
            // any packet 1 are dropped because mTemplist is still null.
            if (packageCount == 1) {
                mTemplist = new ArrayList<>();
                mTempLength = 0;
            }
            if (mTemplist == null) {
                return;
            }
            mTempLength += dataLength;
            byte[] wifiData = new byte[dataLength];
            System.arraycopy(data, 6, wifiData, 0, dataLength);
            mTemplist.add(wifiData);
            BleLogUtils.w("parseWifiList", packageCount + "=wifi=" + HexUtil.formatHexString(wifiData));
            // When the packet number reaches the total, the payloads are joined in arrival order:
            // three packets of 14, 14 and 5 bytes give a 33-byte text.
            if (packageSum == packageCount) {
                byte[] allData = new byte[mTempLength];
                int offset = 0;
                for (byte[] part : mTemplist) {
                    System.arraycopy(part, 0, allData, offset, part.length);
                    offset += part.length;
                }
                String info = new String(allData);
                BleLogUtils.w("parseWifiList", "=wifi=all=s=" + info);
                String[] wifiInfo = getWifiInfo(info);
                if (wifiInfo == null) {
                    return;
                }
                ScanObj scanObj = new ScanObj(wifiInfo[0], wifiInfo[1], Integer.parseInt(wifiInfo[2]), (byte) 0, 5, (byte) 0);
                // A reassembled entry is skipped if the list already contains an equal ScanObj.
                if ((!wifiInfo[0].trim().isEmpty() || enableNullName) && !mWifilist.contains(scanObj)) {
                    mWifilist.add(scanObj);
                }
            }
        }
        // The list is complete when this entry's index equals the list size and its last packet
        // has arrived. For a single packet both packet fields are 0, so only the index check
        // matters. An empty list is not delivered.
        if (listSize == currentCount && packageSum == packageCount) {
            BleLogUtils.w("parseWifiList", "传输完成");
            if (mOnWifilist != null) {
                if (mWifilist != null && !mWifilist.isEmpty()) {
                    BleLogUtils.w("parseWifiList", "Send wifi list");
                    mOnWifilist.onWifilist(mWifilist);
                }
            }
        }
    }

    /**
     * Sends the fields on the notification path as a chain of Handler posts 100 ms apart: SSID as
     * type 1, password 2, user id 3, MAC 4 and, when set, the custom string 5. Each send also
     * blocks 100 ms per packet.
     */
    private void inputfireData() {
        BleLogUtils.d("wzg", "Start sending data");
        // The values are copied into finals when the chain starts, so later setWifi calls don't
        // change fields already queued; mCustom is still read when its step runs.
        final String SSID = wifiName;
        final String pWiFiPwd = wifiPasswd;


        final String uid = mUserid;
        final String mMAC = MAC;

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                BleLogUtils.d("wzg", "Start sending data 1");
                sendBleData(SSID, 1);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleLogUtils.d("wzg", "Start sending data 2");
                        sendBleData(pWiFiPwd, 2);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleLogUtils.d("wzg", "Start sending data 3");
                                sendBleData(uid, 3);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BleLogUtils.d("wzg", "Start sending data 4");
                                        sendBleData(mMAC, 4);

                                        if (!TextUtils.isEmpty(mCustom)) {
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendBleData(mCustom, 5);
                                                }
                                            }, 100);
                                        }
                                    }
                                }, 100);
                            }
                        }, 100);
                    }
                }, 100);
            }
        }, 100);

    }

    //按 14 字节分包发送，每包 20 字节：头、类型、总包数、包序号、长度、数据、校验
    final void sendBleData(String data, int type) {
        // Runs on the calling thread and sleeps 100 ms after every frame, so a 30-byte value
        // blocks for about 300 ms. data must not be null.
        int length = data.getBytes().length;
        byte[] bytes = data.getBytes();
        int index = 0;
        double lastIndex;
        // lastIndex is the index of the last 14-byte packet. length / 14 is integer division, so
        // ceil leaves it unchanged: 28 bytes gives 1 (two full packets), 30 bytes gives 2 (14, 14
        // and 2 bytes), and 14 bytes or fewer gives 0.
        if (length > 14) {
            if (length % 14 == 0) {
                lastIndex = Math.ceil(length / 14) - 1.0;
            } else {
                lastIndex = Math.ceil(length / 14);
            }
        } else {
            lastIndex = 0.0;
        }
        while (index <= lastIndex) {
            byte[] packet = new byte[14];
            BleLogUtils.e("wzg", index + "${PackageNumber}" + length + "=发送的数据" + lastIndex);
            // The last packet copies only the remaining bytes; the rest of the 14-byte buffer
            // stays zero.
            if (index == lastIndex) {
                int start = index * 14;
                System.arraycopy(bytes, start, packet, 0, length - start);
            } else {
                System.arraycopy(bytes, index * 14, packet, 0, 14);
            }
            byte[] frame = new byte[20];
            frame[0] = (byte) 0xa0;
            frame[1] = (byte) type;
            index++;
            // Multi-packet frames carry the total and a 1-based packet number, while a single
            // packet carries 0 in both, the same convention parseWifiList reads in 0xC0 replies.
            if (lastIndex > 0.0) {
                frame[2] = (byte) (lastIndex + 1.0);
                frame[3] = (byte) index;
            } else {
                frame[2] = 0;
                frame[3] = 0;
            }
            // index has already been advanced, so it exceeds lastIndex only on the last packet:
            // for 30 bytes the lengths are 14, 14 and 30 - 28 = 2.
            frame[4] = (byte) (index > lastIndex ? length - (index - 1) * 14 : 14);
            System.arraycopy(packet, 0, frame, 5, 14);
            // The checksum byte is the negated sum of bytes 0 to 18, so all 20 bytes add up to
            // zero modulo 256.
            int sum = 0;
            for (int j = 0; j < 19; j++) {
                sum += frame[j];
            }
            frame[19] = (byte) (0 - sum);
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, frame);
            BleLogUtils.d("wzg", "Send data:" + HexUtil.formatHexString(frame, true));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a single 20-byte frame with header 0xa0 and the same zero-sum checksum. Types other
     * than 1 to 3 leave byte 1 at 0, and data is expected to be at most 14 bytes.
     */
    private byte[] setSendData(int type, byte[] data) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xa0;
        if (type == 1) {
            frame[1] = 1;
        } else if (type == 2) {
            frame[1] = 2;
        } else if (type == 3) {
            frame[1] = 3;
        }
        frame[2] = 0;
        frame[3] = 0;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        int sum = 0;
        for (int j = 0; j < 19; j++) {
            sum += frame[j];
        }
        frame[19] = (byte) (0 - sum);
        return frame;
    }

    /**
     * IS5G and NOSEARCHWIFI stop the configuration before scanning; WIFIAPOPEN and IS24G let it
     * continue.
     */
    private boolean isStopContinue(BleCheckEnum ble5G) {
        boolean isStopContinue = false;
        switch (ble5G) {
            case WIFIAPOPEN:
                break;
            case IS24G:
                break;
            case IS5G:
                isStopContinue = true;
                break;
            case NOSEARCHWIFI:
                isStopContinue = true;
                break;
        }
        return isStopContinue;
    }

    /**
     * Restarts a configuration: it resets the failure count, reads the encryption type for
     * mCurrentSSid, tears down BLE, refreshes the phone's Wi-Fi info, and scans only if the band
     * check allows it and Bluetooth is on. The check result is returned either way.
     */
    private BleCheckEnum startBleConfig() {
        count = 0;
        BTConfig.mHomeAP_encrypt = mDataBleUtils.getCipherType(mApplication, mCurrentSSid);
        BleLogUtils.e("Encryption type:" + BTConfig.mHomeAP_encrypt);
        stopBle();

        getSSid();

        BleCheckEnum ble5G = is5G(mApplication, mCurrentSSid);
        if (isStopContinue(ble5G)) return ble5G;
        checkPermissions();
        return ble5G;
    }

    /**
     * Reads once through the Ble helper. Each result either updates the command state or parses
     * survey replies, and the callbacks post mRun again so reading repeats every 200 ms.
     */
    private void startRead(BleDevice bleDevice) {

        Ble.getInstance().startRead(bleDevice, new BleReadCallback() {

            @Override
            public void onReadSuccess(byte[] data) {
                boolean connected = BleManager.getInstance().isConnected(mBleDevice);
                BleLogUtils.d("wzg", "connected=" + connected + "mDataBleUtils.getCurrent_state()" + mDataBleUtils.getCurrent_state());
                // Returning here without reposting mRun is what ends the read loop after a
                // disconnect.
                if (!connected) return;
                // The reply is copied into the static BTBle.mReceiveBuf, which the BTConfig
                // parsers below read.
                BTBle.mReceiveBuf = new byte[data.length];
                System.arraycopy(data, 0, BTBle.mReceiveBuf, 0, data.length);

                if (BTBle.mReceiveBuf != null && BTBle.mReceiveBuf.length != 0) {
                    // State -1 means the band query has not been answered. A reply reporting 2G
                    // support moves to STATE_INIT and resends the query, so its write success can
                    // advance to STATE_QUERYWLANBAND_0; any other reply resets the failure count
                    // and repeats the query.
                    if (mDataBleUtils.getCurrent_state() == -1) {
                        mHandler.removeCallbacks(mRun);
                        int band_support_2G = BTConfig.BTConfigLib.parse_wlan_band_reply(BTBle.mReceiveBuf, BTBle.mReceiveBuf.length);
                        if (band_support_2G == 1) {
                            mDataBleUtils.setCurrent_state(DataBleUtils.STATE_INIT);
                            BTConfig.BTConfigLib.get_band_support_2G_result();
                            BTConfig.BTConfigLib.get_band_support_5G_result();

                            writeData(mDataBleUtils.queryWlanBand());
                        } else {
                            count = 0;
                            writeData(mDataBleUtils.queryWlanBand());
                        }
                    }

                    BleLogUtils.e("Data callback:" + HexUtil.formatHexString(BTBle.mReceiveBuf));

                    mDataBleUtils.parseReceiveData(BTBle.mReceiveBuf);
                    // Each survey parse receives a fresh six-byte zero array as the BSSID, not the
                    // array getSSid set.
                    BTConfig.Check_HomeAP_BSSID = new byte[6];
                    if (sendData == 1) {
                        int check_band = BTConfig.BTConfigLib.parse_AP_results_2G_reply_GATT(BTConfig.check_HomeAP, BTConfig.Check_HomeAP_BSSID, BTBle.mReceiveBuf, BTBle.mReceiveBuf.length);
                        BleLogUtils.e(BTConfig.check_HomeAP + "=Get the type of wifi:" + check_band + "====" + HexUtil.encodeHexStr(BTConfig.Check_HomeAP_BSSID));
                        // A reply the 2G parser accepts (check_band 1) is used only while size2G
                        // is 0, so later reads of the same reply don't add its entries again.
                        if (check_band == 1 && size2G <= 0) {

                            APClass[] _btScanAPList = BTConfig.BTConfigLib.get_AP_scan_2G_results();
                            if (_btScanAPList != null) {
                                for (int i = 0; i < _btScanAPList.length; i++) {
                                    APClass ap = _btScanAPList[i];
                                    if (TextUtils.isEmpty(ap.getSSID().trim()) && !enableNullName)
                                        continue;
                                    // The reported RSSI is shifted by 100, so a value of 40 is
                                    // stored as -60. Blank SSIDs were skipped above unless
                                    // enableNullName is set.
                                    ScanObj btScan = new ScanObj(ap.getSSID().trim(), ap.getMac(), ap.getRssi() - 100, ap.getEncrpytType(), 5, (byte) 0);
                                    // An equal entry already present is replaced, and the
                                    // decrement cancels the increment below, so size2G counts
                                    // distinct entries added.
                                    if (mWifilist.contains(btScan)) {
                                        mWifilist.remove(btScan);
                                        size2G--;
                                    }
                                    size2G++;
                                    mWifilist.add(btScan);
                                }

                                BleLogUtils.e("btScanList.toString()=" + mWifilist.toString());
                                if (mOnWifilist != null) {
                                    if (mWifilist != null && !mWifilist.isEmpty()) {
                                        BleLogUtils.w("parseWifiList", "Send wifi list" + BTConfig.BTConfigLib.get_band_support_5G_result());
                                        mOnWifilist.onWifilist(mWifilist);

                                    }
                                }
                            }

                            // When 5G support is reported, the 5G survey goes out and the phase
                            // switches to 2, so the next replies are parsed as 5G results.
                            if (BTConfig.BTConfigLib.get_band_support_5G_result() == 1 && sendData == 1) {
                                writeData(mDataBleUtils.doSiteSurvey_5G());
                                sendData = 2;
                            }
                        }
                    } else if (sendData == 2) {

                        // Phase 2 follows the same steps as phase 1 for the 5G survey, except for
                        // the handling of duplicates below.
                        int check_band = BTConfig.BTConfigLib.parse_AP_results_5G_reply_GATT(BTConfig.check_HomeAP, BTConfig.Check_HomeAP_BSSID, BTBle.mReceiveBuf, BTBle.mReceiveBuf.length);
                        BleLogUtils.e(BTConfig.check_HomeAP + "=Get the type of wifi:" + check_band + "====" + HexUtil.encodeHexStr(BTConfig.Check_HomeAP_BSSID));
                        if (check_band == 1 && size5G <= 0) {

                            APClass[] _btScanAPList = BTConfig.BTConfigLib.get_AP_scan_5G_results();
                            if (_btScanAPList != null) {
                                boolean delete = false;
                                for (int i = 0; i < _btScanAPList.length; i++) {
                                    APClass ap = _btScanAPList[i];
                                    if (TextUtils.isEmpty(ap.getSSID().trim()) && !enableNullName)
                                        continue;

                                    ScanObj btScan = new ScanObj(ap.getSSID().trim(), ap.getMac(), ap.getRssi() - 100, ap.getEncrpytType(), 5, (byte) 0);

                                    if (mWifilist.contains(btScan)) {
                                        mWifilist.remove(btScan);
                                        delete = true;
                                    }
                                    size5G++;
                                    mWifilist.add(btScan);
                                }
                                // If any 5G entry replaced an equal one, size5G is reset and the
                                // 5G survey is requested again, so the next accepted reply is
                                // parsed afresh.
                                if (delete == true) {
                                    size5G = 0;
                                    writeData(mDataBleUtils.doSiteSurvey_5G());
                                }

                                BleLogUtils.e("btScanList.toString()= 5g:=" + mWifilist.toString());
                                if (mOnWifilist != null) {
                                    if (mWifilist != null && mWifilist.size() > 0) {
                                        BleLogUtils.w("parseWifiList", "Send wifi list");
                                        mOnWifilist.onWifilist(mWifilist);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    BleLogUtils.e("Null data");
                }
                // Removing first keeps a single pending read even when several results arrive
                // close together.
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun, 200);
            }


            @Override
            public void onReadFailure(BleException exception) {
                // A failed read is retried after 200 ms while connected; after a disconnect the
                // loop stops.
                boolean connected = BleManager.getInstance().isConnected(mBleDevice);
                if (!connected) return;
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun, 200);
            }
        });
    }

    /**
     * Writes a frame straight to the given service and characteristic, outside the writeData retry
     * logic; a failure is reported as WRITE_ERROR with the device type.
     */
    private void write(final BleDevice bleDevice, final String charge, final String writeUuid, byte[] setData) {
        currentSend = setData;

        BleManager.getInstance().write(bleDevice, charge, writeUuid, setData, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                BleLogUtils.d("wzg", "eigenvalue:" + writeUuid + "Send data justWrite=" + HexUtil.formatHexString(justWrite, true));

            }

            @Override
            public void onWriteFailure(BleException exception) {
                BleLogUtils.d("wzg", "Send data BleException =" + exception.toString());
                if (mIConnectResult != null) {
                    NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                    if (bleDevice != null) {
                        BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                        if (mBluetoothGatt != null) {
                            serviceList = mBluetoothGatt.getServices();
                            for (int h = 0; h < serviceList.size(); h++) {
                                String uuid = serviceList.get(h).getUuid().toString();
                                if (uuid.contains(UUID_SERVICE)) {
                                    type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                } else if (uuid.contains(UUID_WRITE)) {
                                    type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                }
                            }
                        }
                    }

                    mIConnectResult.onConnectResult(ConnectEnum.WRITE_ERROR, type);
                }

            }
        });
    }

    /**
     * Subscribes to the notify characteristic and dispatches each notification by its first byte:
     * 0xA0 for resend requests, 0xB0 for final results and 0xC0 for Wi-Fi list chunks; other
     * frames are ignored.
     */
    private void zcnotify(final BleDevice bleDevice, String mCharge, String mUuid) {
        BleManager.getInstance().notify(bleDevice, mCharge, mUuid, new BleNotifyCallback() {
            @Override
            public void onCharacteristicChanged(byte[] data) {
                BleLogUtils.e("okmin", "onCharacteristicChanged=" + HexUtil.formatHexString(data, true));
                // A 0xA0 frame with byte 1 equal to 0 asks for the field numbered in byte 2 again;
                // any other byte 1 is ignored.
                if (data[0] == (byte) 0xa0) {
                    boolean check = false;
                    if (data[1] == 0x00) {
                        check = true;
                    }
                    if (check) {
                        // Field numbers match inputfireData's: 1 SSID, 2 password, 3 user id, 4
                        // MAC, 5 custom. The current field values are resent 100 ms later.
                        if (data[2] == 1) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 1");
                                    sendBleData(wifiName, 1);
                                }
                            }, 100);
                        } else if (data[2] == 2) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 2");
                                    sendBleData(wifiPasswd, 2);
                                }
                            }, 100);
                        } else if (data[2] == 3) {

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 3");
                                    sendBleData(mUserid, 3);
                                }
                            }, 100);

                        } else if (data[2] == 4) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 4");
                                    sendBleData(MAC, 4);
                                }
                            }, 100);
                        } else if (data[2] == 5) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 5");
                                    sendBleData(mCustom, 5);
                                }
                            }, 100);
                        }
                    }
                } else if (data[0] == (byte) 0xb0) {
                    // Every 0xB0 result is acknowledged with bytesEnd before it is interpreted.
                    write(mBleDevice, UUID_SERVICE, UUID_WRITE, bytesEnd);
                    // Byte 1 picks the result: 0 FAIL, 1 SUCCESS, 2 PASSWORD_ERROR, 3
                    // WIFI_connect_FailNoSearchwiFi. Without a result listener, these codes return
                    // right after the acknowledgement.
                    if (data[1] == 0x00) {
                        BleLogUtils.e("chomp", "network failure");
                        if (wifiResultBack == null) {
                            return;
                        }
                        BleLogUtils.d("chomp", "WifiResult.FAIL");
                        wifiResultBack.result(WifiResult.FAIL);
                    } else if (data[1] == 0x01) {
                        BleLogUtils.e("chomp", "network success");
                        if (wifiResultBack == null) {
                            return;
                        }
                        BleLogUtils.d("chomp", "WifiResult.SUCCESS");
                        wifiResultBack.result(WifiResult.SUCCESS);
                    } else if (data[1] == 0x02) {
                        BleLogUtils.e("chomp", "err 2");
                        if (wifiResultBack == null) {
                            return;
                        }
                        BleLogUtils.e("chomp", "WifiResult.PASSWORD_ERROR");
                        wifiResultBack.result(WifiResult.PASSWORD_ERROR);
                    } else if (data[1] == 0x03) {
                        BleLogUtils.e("chomp", "err 3");
                        if (wifiResultBack == null) {
                            return;
                        }
                        wifiResultBack.result(WifiResult.WIFI_connect_FailNoSearchwiFi);
                    }
                    // The raw frame is handed over after the result; codes outside 0 to 3 give no
                    // result call but still arrive here.
                    if (wifiResultBack != null) {
                        wifiResultBack.resultData(data);
                    }
                } else {
                    //解析回传数据
                    if ((data[0] & 0xFF) == 0xC0) {
                        // The mask compares the unsigned value, since Java bytes are signed and
                        // 0xC0 is stored as -64.
                        parseWifiList(data);
                    }
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                BleLogUtils.d("wzg", "onNotifyFailure=" + exception.toString());
                // Waits 500 ms, then retries the subscription once while ZcnotifyCount is 1; a
                // second failure reports CONNECT_NOTIY_FAIL with the device type.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (ZcnotifyCount == 1) {
                    ZcnotifyCount++;
                    zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                } else {
                    if (mIConnectResult != null) {
                        NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                        if (bleDevice != null) {
                            BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                            if (mBluetoothGatt != null) {
                                serviceList = mBluetoothGatt.getServices();
                                for (int h = 0; h < serviceList.size(); h++) {
                                    String uuid = serviceList.get(h).getUuid().toString();
                                    if (uuid.contains(UUID_SERVICE)) {
                                        type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                    } else if (uuid.contains(UUID_WRITE)) {
                                        type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                    }
                                }
                            }
                        }

                        mIConnectResult.onConnectResult(ConnectEnum.CONNECT_NOTIY_FAIL, type);
                    }
                }
            }

            @Override
            public void onNotifySuccess() {
                BleLogUtils.d("wzg", "monitor onNotifySuccess=");
                // A working subscription cancels the session deadline, so timeoutRun no longer
                // reports TIMEOUT for this attempt.
                mHandler.removeCallbacks(timeoutRun);
                if (mIConnectResult != null) {
                    NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                    BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                    if (mBluetoothGatt != null) {
                        serviceList = mBluetoothGatt.getServices();
                        for (int h = 0; h < serviceList.size(); h++) {
                            String uuid = serviceList.get(h).getUuid().toString();
                            if (uuid.contains(UUID_SERVICE)) {
                                type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                            } else if (uuid.contains(UUID_WRITE)) {
                                type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                            }
                        }
                    }
                    mIConnectResult.onConnectResult(ConnectEnum.CONNECT_NOTIY_SUCCESS, type);
                }
            }
        });
    }

    public void enableBluetooth() {
        // Does nothing before init, or on Android 12 and later when BLUETOOTH_SCAN has not been
        // granted.
        if (mApplication == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mApplication.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

        }
        BleManager.getInstance().enableBluetooth();
    }

    public boolean isBLEConnected() {
        if (mBleDevice != null) {
            return BleManager.getInstance().isConnected(mBleDevice);
        }
        return false;
    }

    /**
     * Requests the Wi-Fi list on the notification path; the answer arrives as 0xC0 notifications
     * handled by parseWifiList. Nothing is sent unless a device is connected.
     */
    public void getWifiList() {

        if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
            mWifilist.clear();
            size2G = 0;
            size5G = 0;
            // Like bytesEnd, the request's bytes sum to zero modulo 256: -64 + 1 + 0 + 0 + 63 = 0.
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, new byte[]{(byte) 0xc0, 1, 0, 0, 63});
        }
    }

    /**
     * Requests the 2G survey on the polling path. While the band query is still unanswered (state
     * -1), it re-posts itself every 500 ms until the state changes or releaseALLBLE clears the
     * Handler.
     */
    public void getWifiList8711() {
        if (mDataBleUtils.getCurrent_state() == -1) {
            mHandler.postDelayed(this::getWifiList8711, 500);
            return;
        }
        if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {

            // Setting this state and setting sendData to 1 make the read loop treat the following
            // replies as 2G survey results.
            mDataBleUtils.setCurrent_state(DataBleUtils.STATE_QUERYWLANBAND_0);

            mWifilist.clear();
            size2G = 0;
            size5G = 0;
            sendData = 1;
            writeData(mDataBleUtils.doSiteSurvey_2G());

        }
    }

    /**
     * Must be called before the methods that use the Handler. The Handler binds to the calling
     * thread's Looper, so every posted step, write and read repost runs on that thread.
     */
    public void init(Application application) {
        mApplication = application;
        BleManager.getInstance().init(application);
        // BleManager settings: one reconnect after 5 s, writes split into 20-byte pieces, a 20 s
        // connect timeout and a 5 s timeout per operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);

        // DataBleUtils receives this instance both as its IDataParse and as its MyBleConfigResult,
        // the interfaces whose methods writeData, Success, fail, noSearch2SSID, showHomeAP2List
        // and showHomeAP_Dialog implement here.
        mDataBleUtils = new DataBleUtils(this);
        mDataBleUtils.setBleConfigResult(this);
        mHandler = new Handler();
    }

    /**
     * Classifies the target network using the phone's own scan results. It returns WIFIAPOPEN when
     * the check is disabled or the hotspot is on; otherwise the result depends on the bands on
     * which an SSID equal to ssid was seen.
     */
    public BleCheckEnum is5G(Context application, String ssid) {
        if (!mCheck5G) {
            return BleCheckEnum.WIFIAPOPEN;
        }

        boolean wifiAPOpen = isWifiApOpen(application);
        if (wifiAPOpen) return BleCheckEnum.WIFIAPOPEN;
        BleLogUtils.w("wifi ap open=" + wifiAPOpen);
        boolean is5g = false, is2g = false;
        WifiManager wifimanager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifimanager.getScanResults();

        for (ScanResult scanResult : scanResults) {
            if (!TextUtils.isEmpty(scanResult.SSID) && scanResult.SSID.equals(ssid)) {
                int frequency = scanResult.frequency;
                BleLogUtils.e("river", "frequency=" + frequency);
                if (DataBleUtils.is24GHz(frequency)) {
                    is2g = true;
                } else {
                    is5g = true;
                }
            }
        }

        // 2.4 GHz wins: a network seen on both bands returns IS24G, one seen only on 5 GHz returns
        // IS5G, and no match returns NOSEARCHWIFI.
        if (!is5g && !is2g) return BleCheckEnum.NOSEARCHWIFI;
        else if (is2g) return BleCheckEnum.IS24G;
        else return BleCheckEnum.IS5G;

    }

    /**
     * Compares mSSid with the SSID last read by getSSid.
     */
    public boolean isCurrentWifi() {
        return mSSid.equals(mCurrentSSid);
    }

    public boolean isFilterEmptySSID() {
        return !enableNullName;
    }

    /**
     * Takes the filtering sense and stores the opposite in enableNullName: true filters blank
     * SSIDs out, false keeps them.
     */
    public void filterEmptySSID(boolean enable) {
        enableNullName = !enable;
    }

    public boolean isFilterWifiRepeatName() {
        return filterWifiRepeatName;
    }

    public void setFilterWifiRepeatName(boolean filterWifiRepeatName) {
        this.filterWifiRepeatName = filterWifiRepeatName;
    }

    public boolean isFilterWifiRepeatMac() {
        return filterWifiRepeatMac;
    }

    public void setFilterWifiRepeatMac(boolean filterWifiRepeatMac) {
        this.filterWifiRepeatMac = filterWifiRepeatMac;
    }

    /**
     * Starts one connection attempt by clearing the result flags. If the device isn't already
     * connected, it stops scanning and records the device's name so onConnectSuccess accepts that
     * device for notifications.
     */
    public void ClickConnect(BleDevice bleDevice) {
        mIsConnect = true;
        isSuccess = false;
        isShow = false;
        if (!BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().cancelScan();
            ConnectDEVICENAME = bleDevice.getName();
            connect(bleDevice);
        }
    }

    /**
     * Returns true when the default adapter is enabled and false when it is off.
     */
    public boolean checkBleOFF() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Ends the session. It removes every pending Handler callback (timeouts, retries, chained
     * sends and the read loop), drops all listeners and the name filter, turns auto mode off,
     * resets the survey phase and disconnects.
     */
    public void releaseALLBLE() {
        BleLogUtils.w("release");

        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        mIConnectResult = null;
        mBleCheckWifiResult = null;
        mOnWifilist = null;
        mAuto = false;
        DEVICENAME = null;
        mOnScanning = null;
        wifiResultBack = null;
        sendData = 0;
        stopBle();
    }

    public void releaseOnWifilist() {
        BleLogUtils.w("release");
        mOnWifilist = null;
    }

    public void releaseIConnectResult() {
        BleLogUtils.w("releaseIConnectResult");
        mIConnectResult = null;
    }

    public void releaseBleCheckWifiResult() {
        BleLogUtils.w("mBleCheckWifiResult");
        mBleCheckWifiResult = null;
    }

    /**
     * 增加 发送数据设置
     */
    public void sendWifiConfig() {
        // Cancels the session deadline so TIMEOUT isn't reported while the fields are sent, then
        // starts the notification-path send chain.
        mHandler.removeCallbacks(timeoutRun);
        inputfireData();
    }

    public void sendWifiConfig8711() {
        // Requires setWifi8711Coinfig first. The target's encryption type replaces BTConfig's
        // value, and the AP profile is built from its trimmed SSID and its MAC.
        if (mScanObj == null) return;
        mHandler.removeCallbacks(timeoutRun);
        BTConfig.mHomeAP_encrypt = mScanObj.getEncrpytType();
        showHomeAP2List(mScanObj.getSSID().trim(), mScanObj.getMac());
    }

    public void setAutoConnect(boolean auto) {
        // With auto mode on, startScan connects to matching devices by itself, and connection or
        // write failures restart the configuration instead of reporting failure.
        mAuto = auto;
    }

    /**
     * BLE 设备名称
     *
     * @param deviceName
     */
    public void setBleName(String... deviceName) {
        // Any given name found inside an advertised name counts as a match in startScan, but
        // auto-connect also requires the first name or one of the first two defaults; a null array
        // restores the default names.
        DEVICENAME = deviceName;

        if (deviceName != null) {
            for (String name : deviceName) {
                BleLogUtils.d("chomp", "setBleName=" + name);
            }
        }
    }

    public void setScanning(onScanning onScanning) {
        mOnScanning = onScanning;
    }

    public void setCheckWifiResult(BleCheckWifiResult bleCheckWifiResult) {
        this.mBleCheckWifiResult = bleCheckWifiResult;
    }

    public interface onScanning {
        void onScanning(BleDevice bleDevice);
    }

    public interface onWifilist {
        void onWifilist(List<ScanObj> scanObjList);
    }

    //密码防止特殊字符发生变化
    private String moreExp(String str) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
        // isn't doubled again: a\b"c becomes a\\b\"c.
        if (str.contains("\\")) {
            str = str.replaceAll("\\\\", "\\\\\\\\");
        }
        if (str.contains("\"")) {
            str = str.replaceAll("\"", "\\\\\"");
        }

        return str;
    }

    /**
     * mMaxOnceCount is the write-failure count that ends an attempt. mAuto starts true, and
     * mIsTimeOut gates the auto retry after connection and write failures.
     */
    private int mMaxOnceCount = 8;
    private boolean mCheck5G = true;
    private boolean mIsTimeOut = false;
    private boolean mAuto = true;
    /**
     * Scan watchdog posted by setTimeOutDelay. If no connection has started, it cancels the scan
     * and starts a fresh one, which also restarts the session deadline.
     */
    protected Runnable mTimeOutRunScan = new Runnable() {
        @Override
        public void run() {
            BleLogUtils.w("Scan timeout=" + mIsConnect);
            if (!mIsConnect) {
                BleManager.getInstance().cancelScan();
                startScan();
            }
        }
    };

    /**
     * Installs a scan rule with a scan timeout of 0; startScan installs the same rule before each
     * scan.
     */
    protected void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)
                .build();
        BleManager.getInstance()
                .initScanRule(scanRuleConfig);
    }

    /**
     * Starts a scan session: it resets the list state, restarts the session deadline, then scans
     * and reports or connects to devices whose names match.
     */
    public void startScan() {
        BleLogUtils.e("==Start scanning==");
        mIsConnect = false;
        size2G = 0;
        size5G = 0;
        mWifilist.clear();
        mHandler.removeCallbacks(timeoutRun);
        // mTimeout is in seconds, so the default 90 posts timeoutRun 90000 ms ahead.
        mHandler.postDelayed(timeoutRun, 1000 * mTimeout);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                BleLogUtils.d("wzg", "onScanFinished==");
            }

            @Override
            public void onScanStarted(boolean success) {
                BleLogUtils.d("wzg", "=蓝牙=" + success);
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onScanning(BleDevice bleDevice) {
                String BLEName = bleDevice.getName();

                // Devices without a name are ignored. With a name filter set, any listed name may
                // match; otherwise the three default names do.
                boolean isChomp = false;
                if (BLEName != null) {
                    if (DEVICENAME != null) {
                        for (String bleName : DEVICENAME) {
                            BleLogUtils.e("chomp", "mBLEName=" + BLEName + "," + "bleName=" + bleName);
                            if (BLEName.contains(bleName)) {
                                isChomp = true;
                                BleLogUtils.e("chomp", "isChomp = true");
                                break;
                            }
                        }
                    } else {
                        BleLogUtils.e("chomp", "mBLEName=" + BLEName);
                        if (BLEName.contains(mScanName1) || BLEName.contains(mScanName2) || BLEName.contains(mScanName3)) {
                            isChomp = true;
                            BleLogUtils.e("chomp", "isChomp = true");
                        }
                    }

                    BleLogUtils.d("wzg", "Scanned Bluetooth name=" + BLEName);
                    if (isChomp) {
                        if (mOnScanning != null) {
                            mOnScanning.onScanning(bleDevice);
                        }

                        // Auto mode connects to the first matching device without waiting for the
                        // app. With a name filter, the name must also contain DEVICENAME[0],
                        // mScanName1 or mScanName2.
                        if (mAuto) {

                            if (DEVICENAME != null) {
                                if (DEVICENAME.length <= 0 || !BLEName.contains(DEVICENAME[0]) && !BLEName.contains(mScanName1) && !BLEName.contains(mScanName2))
                                    return;
                            }

                            ClickConnect(bleDevice);
                        }
                    }
                }
            }
        });

    }

    /**
     * 连接成功,无需操作
     */
    @Override
    public void Success() {
        // Always cancels the timeouts, but only the first result per attempt disconnects and
        // reports SUCCESS. isShow is set before the listener check, so a missing listener still
        // uses up that one report.
        removeTimeOut();
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (wifiResultBack == null) {
                return;
            }
            BleLogUtils.d("chomp", "WifiResult.SUCCESS");
            wifiResultBack.result(WifiResult.SUCCESS);
        }
    }

    /**
     * 连接失败,需要重新配置
     */
    @Override
    public void fail() {
        // Same once-only pattern as Success, reporting FAIL_ERR.
        removeTimeOut();
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (wifiResultBack == null) {
                return;
            }
            BleLogUtils.d("chomp", "WifiResult.FAIL_ERR");
            wifiResultBack.result(WifiResult.FAIL_ERR);
        }
    }

    /**
     * 查找不到wifi 需要重新配置
     */
    @Override
    public void noSearch2SSID() {
        // Same once-only pattern as Success, reporting WIFI_TIMEOUT.
        removeTimeOut();
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (wifiResultBack == null) {
                return;
            }
            BleLogUtils.d("chomp", "WifiResult.WIFI_TIMEOUT");
            wifiResultBack.result(WifiResult.WIFI_TIMEOUT);
        }
    }

    /**
     * @param ssid
     * @param mac
     */
    @Override
    public void showHomeAP2List(String ssid, String mac) {

        // Builds and sends the AP profile for the given network on the polling path. An empty MAC
        // or SSID falls back to fixed values, and the password is the stored wifiPasswd.
        byte[] sendData = null;

        if (TextUtils.isEmpty(mac)) {
            mac = "8c:a6:df:ba:9b:b3";
        }

        if (TextUtils.isEmpty(ssid)) {
            ssid = "chomp";
        }

        // Encryption types 0, 1 and 2 pass through; any other value is sent as 1.
        int krypt = 0;
        if (BTConfig.mHomeAP_encrypt == 0) {
            krypt = 0;
        } else if (BTConfig.mHomeAP_encrypt == 1) {
            krypt = 1;
        } else if (BTConfig.mHomeAP_encrypt == 2) {
            krypt = 2;
        } else {
            krypt = 1;
        }

        BleLogUtils.e(krypt + "1showHomeAP2List send profile: " + ssid + "/" + "***");

        // The band comes from BTConfig.mHomeAP_band. The profile is kept in mRemoteAPBuf and
        // wrapped by sendAPProfile before writeData sends it with retries.
        sendData = constructAPProfile((byte) BTConfig.mHomeAP_band, (byte) krypt, ssid, mac, wifiPasswd);
        mRemoteAPBuf = sendData;
        BleLogUtils.e("Sent the password.");
        writeData(mDataBleUtils.sendAPProfile(sendData));

    }

    /**
     * 传入密码 连接并返回
     */
    @Override
    public void showHomeAP_Dialog() {
        // Does nothing unless auto mode is on; otherwise it sends the profile using the BSSID of
        // the phone's current connection together with the stored wifiName and wifiPasswd.
        if (!mAuto) return;
        WifiManager wifi_service = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();

        String mac = wifiInfo.getBSSID();
        if (TextUtils.isEmpty(mac)) {
            mac = "8c:a6:df:ba:9b:b3";
        }

        String ssid = wifiInfo.getSSID();

        if (TextUtils.isEmpty(ssid)) {
            ssid = "chomp";
        }

        if (ssid.indexOf("\"") == 0) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        int krypt = 0;
        if (BTConfig.mHomeAP_encrypt == 0) {
            krypt = 0;
        } else if (BTConfig.mHomeAP_encrypt == 1) {
            krypt = 1;
        } else if (BTConfig.mHomeAP_encrypt == 2) {
            krypt = 2;
        } else {
            krypt = 1;
        }
        BleLogUtils.e(krypt + "2showHomeAP_Dialog send profile: " + wifiName + "/" + "***");

        // wifiName, not the SSID read from WifiInfo above, goes into the profile.
        mRemoteAPBuf = constructAPProfile((byte) BTConfig.mHomeAP_band, (byte) krypt, wifiName, mac, wifiPasswd);

        BleLogUtils.e(krypt + "Sent the password.");

        writeData(mDataBleUtils.sendAPProfile(mRemoteAPBuf));

    }

    /**
     * Cancels both the session deadline and the scan watchdog.
     */
    private void removeTimeOut() {
        mHandler.removeCallbacks(timeoutRun);
        mHandler.removeCallbacks(mTimeOutRunScan);
    }

    /**
     * Replaces any pending timeout with the scan watchdog, set mTimeout seconds ahead.
     */
    private void setTimeOutDelay() {
        removeTimeOut();
        mHandler.postDelayed(mTimeOutRunScan, mTimeout * 1000);
    }

    /**
     * Retry step for auto mode: reruns startBleConfig and passes its band check to the check
     * listener.
     */
    private Runnable mStartBleConfigRun = new Runnable() {

        @Override
        public void run() {
            BleLogUtils.w("retry ble");
            BleCheckEnum ble5Freq = startBleConfig();
            if (mBleCheckWifiResult != null) {
                mBleCheckWifiResult.onBleCheckResult(ble5Freq);
            }
        }
    };
    /**
     * Resends mData, the frame most recently given to writeData.
     */
    private Runnable writeRetryRun = new Runnable() {

        @Override
        public void run() {
            writeData(mData);
        }
    };

    /**
     * Records the frame for retries, waits 200 ms on a background task and then writes on the
     * Handler thread, so these writes are spaced out and all go out from that thread. Results
     * arrive in mBleWriteCallback.
     */
    @Override
    public void writeData(final byte[] setData) {
        mData = setData;
        Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() {
                SystemClock.sleep(200);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Ble.getInstance().write(setData, mBleDevice, mBleWriteCallback);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Receives the outcome of each writeData write. Success advances the command state; failure
     * schedules retries and, after repeated failures, ends or restarts the attempt.
     */
    BleWriteCallback mBleWriteCallback = new BleWriteCallback() {

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            // Any success clears the failure count and cancels a pending retry.
            count = 0;
            String flag = HexUtil.formatHexString(justWrite);
            // the AP profile carries the Wi-Fi password, so only the size is logged
            BleLogUtils.e("okmin","write success, current: " + current
                    + " total: " + total
                    + " justWrite length: " + justWrite.length);

            mHandler.removeCallbacks(writeRetryRun);
            // Matches the written bytes, as hex, against DataBleUtils' command strings. The band
            // query advances the state only from STATE_INIT, and writes of other frames leave the
            // state unchanged.
            if (flag.equals(mDataBleUtils.queryWlanBand) && mDataBleUtils.getCurrent_state() == DataBleUtils.STATE_INIT) {
                mDataBleUtils.setCurrent_state(DataBleUtils.STATE_QUERYWLANBAND_0);
            } else if (flag.equals(mDataBleUtils.doSiteSurvey_2G)) {
                mDataBleUtils.setCurrent_state(DataBleUtils.STATE_DOSITESURVEY_2G_1);
            } else if (flag.equals(mDataBleUtils.sendAPProfile)) {
                mDataBleUtils.setCurrent_state(DataBleUtils.STATE_SENDAPPROFILE_2);
            } else if (flag.equals(mDataBleUtils.queryRepeaterStatus)) {
                mDataBleUtils.setCurrent_state(DataBleUtils.STATE_QUERYREPEATERSTATUS_3);
            } else {
                return;
            }
        }

        @Override
        public void onWriteFailure(BleException exception) {
            // Retries are scheduled only while connected and while fewer than 5 failures have been
            // counted.
            boolean connected = BleManager.getInstance().isConnected(mBleDevice);
            String s = HexUtil.formatHexString(mData);
            BleLogUtils.e(connected + "=count=" + count + "==data length=" + mData.length + "Current_state" + mDataBleUtils.getCurrent_state());
            if (connected) {
                if(count < 5){
                    // The backoff grows by 50 ms per failure: after two failures the delay is 400
                    // ms, or 600 ms for the AP profile and repeater status commands.
                    long delay = 300 + 50 * count;
                    if(s.equals(mDataBleUtils.queryRepeaterStatus) || s.equals(mDataBleUtils.sendAPProfile)){
                        delay = 500 + 50 * count;
                    }
                    boolean retry;
                    // A frame is retried only if the state doesn't already show it acknowledged;
                    // an unrecognised frame is never retried.
                    if (s.equals(mDataBleUtils.queryWlanBand)) {
                        retry = mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_QUERYWLANBAND_0;
                    } else if (s.equals(mDataBleUtils.doSiteSurvey_2G)) {
                        retry = mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_DOSITESURVEY_2G_1;
                    } else if (s.equals(mDataBleUtils.sendAPProfile)) {
                        retry = mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_SENDAPPROFILE_2;
                    } else {
                        retry = s.equals(mDataBleUtils.queryRepeaterStatus) && mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_QUERYREPEATERSTATUS_3;
                    }
                    if (retry) {
                        mHandler.postDelayed(writeRetryRun, delay);
                    }
                }
            }

            // count reaches mMaxOnceCount only through further failures after retries stop. BLE is
            // then stopped, and the attempt either reports WRITE_ERROR, when auto mode is off or
            // mIsTimeOut is set, or restarts 1 s later.
            count++;
            if (count == mMaxOnceCount) {
                stopBle();
                if (!mAuto || mIsTimeOut) {
                    if (mIConnectResult != null) {
                        NSEnum type = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                        if (mBleDevice != null) {
                            BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
                            if (mBluetoothGatt != null) {
                                serviceList = mBluetoothGatt.getServices();
                                for (int h = 0; h < serviceList.size(); h++) {
                                    String uuid = serviceList.get(h).getUuid().toString();
                                    if (uuid.contains(UUID_SERVICE)) {
                                        type = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                    } else if (uuid.contains(UUID_WRITE)) {
                                        type = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                    }
                                }
                            }
                        }

                        mIConnectResult.onConnectResult(ConnectEnum.WRITE_ERROR, type);
                    }
                } else {
                    mHandler.postDelayed(mStartBleConfigRun, 1000);
                }
            }
        }


    };


    /**
     * Disconnects the current device, releases the Ble helper, stops any scan and disconnects
     * every device; exceptions are printed and not passed on.
     */
    public void stopBle() {
        BleLogUtils.w("stopBle");
        try {
            if (mBleDevice != null) {
                BleManager.getInstance().disconnect(mBleDevice);
            }
            Ble.getInstance().release();
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().disconnectAllDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
