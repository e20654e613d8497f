/*
 * Provisions a device's Wi-Fi over Bluetooth LE. It scans for a device whose name contains one of
 * two substrings, connects and negotiates the MTU, then writes command frames built by
 * DataBleUtils while polling reads for replies. DataBleUtils parses the replies and calls back
 * into Success, fail, noSearch2SSID, showHomeAP_Dialog, showHomeAP2List or writeData. The class is
 * a singleton, and init must run before startBle because it creates mHandler and mDataBleUtils.
 * All timers share mHandler: the overall timeout, the write retries and the 200 ms read loop.
 * mData, isShow and isSuccess tie the write, retry and read paths together.
 */
package com.fenbetia.blewifilib;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import c.TaskRunner;

import com.fenbetia.blewifilib.callback.BleConfigResult;
import com.fenbetia.blewifilib.callback.IConnectResult;
import com.fenbetia.blewifilib.callback.IDataParse;
import com.fenbetia.blewifilib.callback.MyBleConfigResult;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The overridden methods are the entry points DataBleUtils uses to send frames and report the
 * final result.
 */
public class BleWifiLib implements IDataParse, MyBleConfigResult {
    // 用于校验搜索到的蓝牙设备。此处是默认搜索名字里面是realtek_rpt的
    private String mScanName1 = "realtek_rpt";
    /**
     * A scanned device matches when its name contains this or mScanName1.
     */
    private String mScanName2 = "Ameba";
    BleGattCallback mBleGattCallback;
    BleWriteCallback mBleWriteCallback;

    private String mSSid = "";
    public String mCurrentSSid = "";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BleWifiLib sinstance;
    private DataBleUtils mDataBleUtils;
    private Application mApplication;
    /**
     * Seconds before mTimeOutRun reports OVERTIME; it is read each time setTimeOutDelay arms the
     * timer.
     */
    private int mTimeOutSecond = 60;
    private Handler mHandler;
    protected static byte[] mRemoteAPBuf;
    /**
     * Set once a final result is delivered, so Success, fail and noSearch2SSID report at most one
     * result per connection attempt; ClickConnect clears it.
     */
    private boolean isShow;
    /**
     * When true, startNotify and its read callbacks stop polling; it is set on MTU failure and
     * cleared in ClickConnect.
     */
    public volatile boolean isSuccess;
    private BleDevice mBleDevice;
    private IConnectResult mIConnectResult;
    private String wifiPasswd;
    private BleConfigResult mBleConfigResult;
    private boolean mSoftAp;//是否是用softAp解决的方案的

    public static String sSupportLow = "android版本过低";
    public static String sSupportError = "蓝牙配网无法支持当前设备";

    /**
     * Re-sends mData, the frame most recently passed to writeData, when run.
     */
    private Runnable writeRetryRun = new Runnable() {
        @Override
        public void run() {
            writeData(mData);
        }
    };


    private BleWifiLib() {

        mBleGattCallback = new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                //连接失败
                BleManager.getInstance().disconnect(mBleDevice);
                Ble.getInstance().release();

                if (mIConnectResult != null)
                    mIConnectResult.onConnectResult(ConnectEnum.CONNECT_FAIL);
                // Cancelling the timeout keeps OVERTIME from being reported after CONNECT_FAIL was
                // already delivered.
                mHandler.removeCallbacks(mTimeOutRun);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //连接成功
                mBleDevice = bleDevice;
                // Drops DataBleUtils state from any earlier session before the new exchange
                // starts.
                mDataBleUtils.clear();
                // The soft AP path skips the MTU and band query, sends the AP profile at once,
                // then starts reading 300 ms later.
                if (mSoftAp) {
                    showHomeAP_Dialog();
                    SystemClock.sleep(300);
                    startNotify(mBleDevice);
                    return;
                }
                // setMtu needs API 21 or higher; older devices are reported as SUPPORT_ERROR and
                // disconnected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BleManager.getInstance().setMtu(mBleDevice, 185, new BleMtuChangedCallback() {
                        @Override
                        public void onSetMTUFailure(BleException exception) {

                            // Setting isSuccess stops the read loop, and clearing the handler also
                            // removes the timeout and any pending retry.
                            isSuccess = true;
                            mHandler.removeCallbacksAndMessages(null);
                            BleManager.getInstance().disconnect(mBleDevice);
                            if (mIConnectResult != null)
                                mIConnectResult.onConnectResult(ConnectEnum.SUPPORT_ERROR);

                        }

                        @Override
                        public void onMtuChanged(int mtu) {
                            // 104 equals the length of the profile buffer that constructAPProfile
                            // builds.
                            if (mtu < 104) {

                                BleManager.getInstance().disconnect(mBleDevice);
                                if (mIConnectResult != null)
                                    mIConnectResult.onConnectResult(ConnectEnum.SUPPORT_ERROR);
                                return;
                            }
                            BleLogUtils.e("设置的是多少" + mtu);
                            // A zero-filled frame of mtu bytes goes out first, then reading
                            // starts, then the band query is sent. Its write success chains the 2G
                            // site survey in onWriteSuccess.
                            writeData(new byte[mtu]);
                            startNotify(mBleDevice);
                            SystemClock.sleep(300);
                            writeData(mDataBleUtils.queryWlanBand());
                        }
                    });
                } else {
                    BleManager.getInstance().disconnect(mBleDevice);
                    if (mIConnectResult != null)
                        mIConnectResult.onConnectResult(ConnectEnum.SUPPORT_ERROR);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                //断开连接
                if (mIConnectResult != null)
                    mIConnectResult.onConnectResult(ConnectEnum.DISCONNECTED);
                mHandler.removeCallbacks(mTimeOutRun);
            }

        };

        mBleWriteCallback = new BleWriteCallback() {
            // Consecutive write failures; any successful write resets it to 0.
            public int count;

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                count = 0;
                // The written bytes in hex are compared with the command strings held by
                // DataBleUtils to tell which command just went out.
                String data = HexUtil.formatHexString(justWrite);
                // the AP profile carries the Wi-Fi password, so only the size is logged
                BleLogUtils.e("okmin", "write success, current: " + current
                        + " total: " + total
                        + " justWrite length: " + justWrite.length);
                // The write went through, so any pending retry of it is dropped.
                mHandler.removeCallbacks(writeRetryRun);
                // Only the band query chains another command; the other matches just record their
                // state so later failures of the same command are not retried.
                if (data.equals(mDataBleUtils.queryWlanBand)) {
                    mDataBleUtils.setCurrent_state(DataBleUtils.STATE_QUERYWLANBAND_0);
                    writeData(mDataBleUtils.doSiteSurvey_2G());
                } else if (data.equals(mDataBleUtils.doSiteSurvey_2G)) {
                    mDataBleUtils.setCurrent_state(DataBleUtils.STATE_DOSITESURVEY_2G_1);
                } else if (data.equals(mDataBleUtils.sendAPProfile)) {
                    mDataBleUtils.setCurrent_state(DataBleUtils.STATE_SENDAPPROFILE_2);
                    if (mIsDebug) {
                        BleDataUtils.test_3 = System.currentTimeMillis();
                        BleLogUtils.e("蓝牙时长", "密码发送完毕--密码发送完毕=" + (BleDataUtils.test_3 - BleDataUtils.test_2) / 1000f);
                    }

                } else if (data.equals(mDataBleUtils.queryRepeaterStatus)) {
                    mDataBleUtils.setCurrent_state(DataBleUtils.STATE_QUERYREPEATERSTATUS_3);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // Retries are only scheduled while the device is still connected and fewer than
                // five failures have occurred.
                boolean connected = BleManager.getInstance().isConnected(mBleDevice);
                String data = HexUtil.formatHexString(mData);
                BleLogUtils.e(connected + "=count=" + count + "==data length=" + mData.length);
                if (connected)
                    if (count < 5) {
                        // The delay grows with count: count 0 gives 300 ms and count 4 gives 500
                        // ms. For queryRepeaterStatus and sendAPProfile it runs from 500 to 700
                        // ms.
                        long l = count * 50 + 300;
                        if (data.equals(mDataBleUtils.queryRepeaterStatus)) {
                            l = count * 50 + 500;
                        }

                        if (data.equals(mDataBleUtils.sendAPProfile)) {
                            l = count * 50 + 500;
                        }

                        // Each command is retried only if its success state was not already
                        // recorded; a frame matching none of the four commands is never retried.
                        if (data.equals(mDataBleUtils.queryWlanBand)) {
                            if (mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_QUERYWLANBAND_0)
                                mHandler.postDelayed(writeRetryRun, l);
                        } else if (data.equals(mDataBleUtils.doSiteSurvey_2G)) {
                            if (mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_DOSITESURVEY_2G_1)
                                mHandler.postDelayed(writeRetryRun, l);
                        } else if (data.equals(mDataBleUtils.sendAPProfile)) {
                            if (mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_SENDAPPROFILE_2)
                                mHandler.postDelayed(writeRetryRun, l);
                        } else if (data.equals(mDataBleUtils.queryRepeaterStatus)) {
                            if (mDataBleUtils.getCurrent_state() != DataBleUtils.STATE_QUERYREPEATERSTATUS_3)
                                mHandler.postDelayed(writeRetryRun, l);
                        }
                    }
                // count rises even when disconnected. On the fifth failure only sendAPProfile ends
                // the session; the other commands simply stop retrying.
                count++;
                if (count == 5)
                    if (data.equals(mDataBleUtils.sendAPProfile)) {
                        if (mDataBleUtils.getCurrent_state() == DataBleUtils.STATE_SENDAPPROFILE_2)
                            return;
                        // Clears the timeout, the retries and the read loop before reporting
                        // WRITE_ERROR.
                        mHandler.removeCallbacksAndMessages(null);
                        BleManager.getInstance().disconnect(mBleDevice);
                        Ble.getInstance().release();
                        if (mIConnectResult != null)
                            mIConnectResult.onConnectResult(ConnectEnum.WRITE_ERROR);
                    }
            }
        };

    }

    // 设置蓝牙搜索名字。默认是realtek_rpt和Ameba
    public void setScanName1(String scanName) {
        this.mScanName1 = scanName;
    }

    public void setScanName2(String scanName) {
        this.mScanName2 = scanName;
    }

    /**
     * The lock is only taken while the instance is still null, so later calls skip
     * synchronization.
     */
    public static BleWifiLib getInstance() {
        if (sinstance == null) {
            synchronized (BleWifiLib.class) {
                if (sinstance == null) {
                    sinstance = new BleWifiLib();
                }
            }
        }
        return sinstance;
    }

    /**
     * Must run before startBle. new Handler() binds to the calling thread's Looper, so call it
     * from a thread that has one. FastBle is set to a 20 s connect timeout and a 5 s operation
     * timeout.
     */
    public void init(Application application) {
        this.mApplication = application;
        BleManager.getInstance().init(mApplication);
        BleManager.getInstance()
                .enableLog(true)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        mDataBleUtils = new DataBleUtils(this);
        mDataBleUtils.setBleConfigResult(this);
        mHandler = new Handler();
    }


    /**
     * Copied into the profile from offset 40; null or empty leaves those bytes zero.
     */
    public void setWifiPasswd(String wifiPasswd) {
        this.wifiPasswd = wifiPasswd;
    }

    public void setBleConfigResult(BleConfigResult bleConfigResult) {
        this.mBleConfigResult = bleConfigResult;
    }

    public void setSSID(String ssid) {
        this.mSSid = ssid;
    }

    public String getSSID() {
        return this.mSSid;
    }


    /**
     * Reads the current SSID, starts scanning if Bluetooth is on, then stores the cipher type in
     * BTConfig.mHomeAP_encrypt for the profile built later.
     */
    public void startBle() {
        getSSid();
        checkPermissions();
        //获取加密类型
        BTConfig.mHomeAP_encrypt = mDataBleUtils.getCipherType(mApplication, mCurrentSSid);
        BleLogUtils.e("加密类型" + BTConfig.mHomeAP_encrypt);
    }

    private void getSSid() {
        WifiManager wifiManager = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Android returns the SSID in double quotes when it is valid UTF-8; the two checks strip a
        // leading and a trailing quote, so "\"Home\"" becomes "Home".
        mCurrentSSid = connectionInfo.getSSID();
        if (mCurrentSSid.indexOf("\"") == 0)
            mCurrentSSid = mCurrentSSid.substring(1, mCurrentSSid.length());

        if (mCurrentSSid.lastIndexOf("\"") == mCurrentSSid.length() - 1)
            mCurrentSSid = mCurrentSSid.substring(0, mCurrentSSid.length() - 1);
        String bssid = connectionInfo.getBSSID();
        int ipAddress = connectionInfo.getIpAddress();
        // The address int is little-endian, so the lowest byte prints first: 0x04030201 prints as
        // 1.2.3.4.
        String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        BleLogUtils.e(bssid + "物理地址" + ip);
        //这段用来校验
        BTConfig.check_HomeAP = 0;
        BTConfig.Check_HomeAP_BSSID = new byte[6];
    }

    private void checkPermissions() {
        //判断蓝牙开关是否开启
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Toast.makeText(mApplication, "请打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }
        setScanRule();
        startScan();
    }

    protected void setScanRule() {

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(-1)              // 扫描超时时间
                .build();
        // Scanning is ended by cancelScan in ClickConnect or release, while mTimeOutRun bounds the
        // whole run.
        BleManager.getInstance().initScanRule(scanRuleConfig);

    }

    private void startScan() {
        BleLogUtils.e("开始扫描");
        Ble.getInstance().scan(mBleScanCallback);

        // The timeout is armed once per scan and covers scan, connect and the full exchange until
        // a result callback cancels it.
        setTimeOutDelay();
        if (mIsDebug) {
            BleDataUtils.test_0 = System.currentTimeMillis();
            BleLogUtils.e("蓝牙时长", "开始蓝牙搜索扫描" + BleDataUtils.test_0);
        }
    }

    //设置开启扫描超时
    private void setTimeOutDelay() {
        // Removing first keeps repeated calls from stacking several timeouts.
        mHandler.removeCallbacks(mTimeOutRun);
        mHandler.postDelayed(mTimeOutRun, mTimeOutSecond * 1000);
    }

    BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {

        }

        @Override
        public void onLeScan(BleDevice bleDevice) {
            super.onLeScan(bleDevice);
        }

        @Override
        public void onScanning(BleDevice result) {
            BleLogUtils.e(result.getName() + "---" + result.getMac());
            // Devices without a name never match. A name such as "Ameba_01" matches through
            // mScanName2.
            boolean mFlag = false;
            String name = result.getName();
            if (name != null) {
                if (name.indexOf(mScanName1) >= 0)
                    mFlag = true;
                if (name.indexOf(mScanName2) >= 0)
                    mFlag = true;

            }
            if (mFlag) {
                if (mIsDebug) {
                    BleDataUtils.test_1 = System.currentTimeMillis();
                    BleLogUtils.e("蓝牙时长", "蓝牙扫描到指定设备--蓝牙搜索时长=" + (BleDataUtils.test_1 - BleDataUtils.test_0) / 1000f);
                }
                // The first matching device is used; ClickConnect cancels the scan so later
                // matches are ignored.
                ClickConnect(result);
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
        }
    };

    //判断是否在同一个网络
    public boolean isCurrentWifi() {
        // Both values are empty strings until setSSID and startBle have run.
        return mSSid.equals(mCurrentSSid);
    }

    /**
     * Resets both flags for the new attempt; if the device is already connected, nothing happens.
     */
    private void ClickConnect(BleDevice result) {
        isSuccess = false;
        isShow = false;
        if (!BleManager.getInstance().isConnected(result)) {
            BleManager.getInstance().cancelScan();
            connect(result);
        }
    }

    private void connect(BleDevice bleDevice) {
        Ble.getInstance().connect(bleDevice, mBleGattCallback);
    }

    @Override
    public void showHomeAP_Dialog() {
        // Builds the profile from the phone's current connection and falls back to fixed
        // placeholder values when the BSSID or SSID is empty.
        WifiManager wifiManager = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String bssid = connectionInfo.getBSSID();
        if (TextUtils.isEmpty(bssid))
            bssid = "8c:a6:df:ba:9b:b3";

        String ssid = connectionInfo.getSSID();
        if (TextUtils.isEmpty(ssid))
            ssid = "sample_ap";
        // When the SSID starts with a quote, both its first and last characters are dropped.
        if (ssid.indexOf("\"") == 0)
            ssid = ssid.substring(1, ssid.length() - 1);

        int encryption = BTConfig.mHomeAP_encrypt;
        // Values 0, 1 and 2 pass through; any other cipher type is sent as 1.
        switch (encryption) {
            case 0:
                encryption = 0;
                break;
            case 1:
                encryption = 1;
                break;
            case 2:
                encryption = 2;
                break;
            default:
                encryption = 1;
                break;
        }
        BleLogUtils.e(encryption + "send profile: " + ssid.toString());
        // The first profile byte is the band value from BTConfig.mHomeAP_band.
        mRemoteAPBuf = constructAPProfile((byte) BTConfig.mHomeAP_band,
                (byte) encryption, ssid, bssid, wifiPasswd);

        BleLogUtils.e("发送密码了");
        writeData(mDataBleUtils.sendAPProfile(mRemoteAPBuf));
    }

    @Override
    public void showHomeAP2List(String ssid, String bssid) {

        if (TextUtils.isEmpty(bssid))
            bssid = "8c:a6:df:ba:9b:b3";

        if (TextUtils.isEmpty(ssid))
            ssid = "sample_ap";

        int encryption = BTConfig.mHomeAP_encrypt;
        switch (encryption) {
            case 0:
                encryption = 0;
                break;
            case 1:
                encryption = 1;
                break;
            case 2:
                encryption = 2;
                break;
            default:
                encryption = 1;
                break;
        }
        BleLogUtils.e(encryption + "send profile: " + ssid.toString());
        mRemoteAPBuf = constructAPProfile((byte) BTConfig.mHomeAP_band,
                (byte) encryption, ssid, bssid, wifiPasswd);

        BleLogUtils.e("发送密码了");
        writeData(mDataBleUtils.sendAPProfile(mRemoteAPBuf));
    }


    /**
     * Each call issues one read, and both success and failure schedule mRun 200 ms later. The loop
     * therefore runs until the device disconnects or isSuccess becomes true.
     */
    public void startNotify(BleDevice device) {
        if (isSuccess)
            return;
        Ble.getInstance().startRead(device, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (!BleManager.getInstance().isConnected(mBleDevice))
                    return;
                if (isSuccess)
                    return;
                // The reply is copied into the shared BTBle.mReceiveBuf before DataBleUtils parses
                // it; parsing may trigger further writes or a final result.
                BTBle.mReceiveBuf = new byte[data.length];
                System.arraycopy(data, 0, BTBle.mReceiveBuf, 0, data.length);

                if (BTBle.mReceiveBuf != null && BTBle.mReceiveBuf.length != 0) {
                    BleLogUtils.e("数据回调" + HexUtil.formatHexString(BTBle.mReceiveBuf));
                    mDataBleUtils.parseReceiveData(BTBle.mReceiveBuf);
                } else {
                    BleLogUtils.e("空数据");
                }

                // Removing before posting keeps at most one pending read in the loop.
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun, 200);
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (!BleManager.getInstance().isConnected(mBleDevice))
                    return;
                if (isSuccess)
                    return;
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun, 200);
            }

        });
    }

    public Runnable mRun = new Runnable() {
        @Override
        public void run() {
            startNotify(mBleDevice);
        }
    };


    //超时处理
    protected Runnable mTimeOutRun = new Runnable() {
        @Override
        public void run() {
            if (mBleConfigResult != null)
                mBleConfigResult.onBleConfigResult(BleConfigResultEnum.OVERTIME);
            release();
        }
    };

    /**
     * Listeners are set to null here, so setBleConfigResult and setIConnectResult must be called
     * again before the next startBle. Any exception is printed and swallowed.
     */
    public void release() {
        try {
            Ble.getInstance().release();
            mIConnectResult = null;
            mBleConfigResult = null;
            mHandler.removeCallbacksAndMessages(null);
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().disconnectAllDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Success() {
        mHandler.removeCallbacks(mTimeOutRun);
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (mBleConfigResult != null)
                mBleConfigResult.onBleConfigResult(BleConfigResultEnum.SUCCESS);
        }

    }

    @Override
    public void fail() {
        mHandler.removeCallbacks(mTimeOutRun);
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (mBleConfigResult != null)
                mBleConfigResult.onBleConfigResult(BleConfigResultEnum.FAIL);
        }

    }

    @Override
    public void noSearch2SSID() {
        mHandler.removeCallbacks(mTimeOutRun);
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (mBleConfigResult != null)
                mBleConfigResult.onBleConfigResult(BleConfigResultEnum.NOSEARCH_WiFi);
        }

    }

    public void setTimeOut(int timeOut) {
        // Values outside 1 to 500 fall back to 60: 0 gives 60, 501 gives 60 and 30 stays 30.
        this.mTimeOutSecond = timeOut <= 0 || timeOut > 500 ? 60 : timeOut;
    }

    public void setIConnectResult(IConnectResult bleFailResult) {
        this.mIConnectResult = bleFailResult;
    }

    /*
     * Construct AP profile
     */
    private byte[] constructAPProfile(byte huntPrio, byte encryption, String SSID,
                                      String BSSID, String password) {
        // Layout of the 104 bytes: byte 0 is the band, byte 1 the encryption, the SSID starts at
        // 2, the BSSID at 34 and the password at 40. The password is cut to the 64 remaining
        // bytes, so a 70-byte password keeps its first 64.
        byte[] re = new byte[104];
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] SSIDtemp = SSID.getBytes();
        byte[] MACtemp = MacToByteArray(BSSID);
        re[0] = huntPrio;
        re[1] = encryption;
        System.arraycopy(SSIDtemp, 0, re, 2, SSIDtemp.length);
        System.arraycopy(MACtemp, 0, re, 34, MACtemp.length);
        if (!TextUtils.isEmpty(password)) {
            byte[] PWDtemp = password.getBytes();
            System.arraycopy(PWDtemp, 0, re, 40, Math.min(PWDtemp.length, re.length - 40));
        }

        return re;
    }

    /*
     * MAC String To Byte
     */
    private byte[] MacToByteArray(String _Text) {
        // "01:23:45:67:89:ab" gives six bytes; the byte cast turns values above 0x7f negative. A
        // part that is not hex makes parseInt throw NumberFormatException.
        String[] strArray = _Text.split(":");
        byte[] bArray = new byte[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            bArray[i] = (byte) Integer.parseInt(
                    strArray[i], 16);
        }

        return bArray;
    }

    /**
     * Enables the timing logs in the scan, connect and write paths.
     */
    private boolean mIsDebug = true;

    /**
     * Read in onConnectSuccess, so it must be set before the connection completes.
     */
    public void setSoftAp(boolean isAP) {
        mSoftAp = isAP;
    }

    /**
     * Volatile because writeData sets it while the handler thread reads it in writeRetryRun and
     * onWriteFailure.
     */
    private volatile byte[] mData;


    @Override
    public void writeData(byte[] data) {
        this.mData = data;
        TaskRunner.execute(new Callable<Void>() {
            @Override
            public Void call() {
                SystemClock.sleep(200);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Ble.getInstance().write(data, mBleDevice, mBleWriteCallback);
                    }
                });

                return null;
            }
        });
    }
}
