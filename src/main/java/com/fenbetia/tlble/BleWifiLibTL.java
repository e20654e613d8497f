/*
 * Provisions a Bluetooth LE device with Wi-Fi credentials through one shared instance. startScan
 * looks for a device advertising the configured name, connects to the first match and subscribes
 * to notifications on ff02. sendWifiConfig then writes the SSID, password, user id and MAC as
 * fields 1 to 4 in checksummed 20-byte frames on ff01. The device's notifications drive the rest:
 * 0xA0 replies trigger resends of a field, 0xB0 carries the final result, and 0xC0 carries scanned
 * network names. All state (credentials, connected device, pending handler tasks, list buffers)
 * lives in the instance, so init must run first and setWifiCoinfig must come before sending. A
 * timeout, an explicit release, or the closing write after a 0xB0 reply cancels pending tasks and
 * disconnects.
 */
package com.fenbetia.tlble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenbetia.blesdk.BleConfigResult;
import com.fenbetia.blesdk.BleConfigResultEnum;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.king.zxing.d.a;

import java.util.ArrayList;
import java.util.List;

/**
 * 配网库
 */
public class BleWifiLibTL {
    /**
     * 配网超时时间 ms
     */
    private long mTimeout = 60 * 1000 * 10;
    /**
     * Receives the final outcome; when it is null, the timeout and the 0xB0 result are only
     * logged.
     */
    private WifiResultBack wifiResultBack;
    /**
     * Receives connection-stage events: connect success or failure, disconnect and write errors.
     * Every use is null-checked.
     */
    private BleConfigResult mBleConfigResult;

    private static final BleWifiLibTL ourInstance = new BleWifiLibTL();

    public static BleWifiLibTL getInstance() {
        return ourInstance;
    }

    private BleWifiLibTL() {

    }

    /**
     * Notifications arrive on the ff02 characteristic, and every outgoing packet is written to
     * ff01, both under the ffff service.
     */
    private String UUID_SERVICE = "0000ffff-0000-1000-8000-00805f9b34fb";
    private String UUID_NOT = "0000ff02-0000-1000-8000-00805f9b34fb";
    private String UUID_WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * Advertised name the scan filter matches; setBleName changes it only for scans started
     * afterwards.
     */
    private String DEVICENAME = "JL_WL";

    /**
     * Set only on a successful connection; list requests, the closing packet and every field frame
     * are written to this device.
     */
    private BleDevice mBleDevice = null;

    /**
     * Credential fields used both for the BLE frames and the QR code; wifiPasswd is held already
     * escaped by moreExp.
     */
    private String wifiName = "";
    private String wifiPasswd = "";
    private String MAC = "";
    private String mUserid = "";

    /**
     * 初始化蓝牙
     *
     * @param application
     */
    public void init(Application application) {
        BleManager.getInstance().init(application);
        // A 20-byte split size matches the 20-byte frames built by sendBleData, so each frame is
        // one write. A failed connection is retried once after 5 s, connects time out after 10 s
        // and other operations after 5 s.
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(1, 5000L)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000L).setOperateTimeout(5000);
    }

    public void setBleName(String bleName) {
        this.DEVICENAME = bleName;
    }

    public void setBleConfigResult(BleConfigResult bleConfigResult) {
        this.mBleConfigResult = bleConfigResult;
    }

    /**
     * 设置 wifi名称 密码和用户id
     *
     * @param ssid
     * @param password
     * @param uid
     * @param mac
     */
    public void setWifiCoinfig(String ssid, String password, String mac, String uid) {
        BleLogUtils.w(ssid + "=ssid=" + "***" + "=password=" + uid + "=uid=");
        this.wifiName = ssid;
        // Escaping happens at store time, so the escaped form is what both the QR code and the BLE
        // frames carry; for example the password a"b is stored as a\"b.
        this.wifiPasswd = moreExp(password);
        this.mUserid = uid;
        this.MAC = mac;
        BleLogUtils.w("=moreExp=" + "***" + "=password=");
    }

    /**
     * 设置配网结果返回
     */
    public void setWifiResultBack(WifiResultBack resultBack) {
        wifiResultBack = resultBack;
    }

    /**
     * 获取二维码图片
     */
    public Bitmap getQR(int size) {
        // Returns null unless all four fields are non-empty. The ssid and uid are escaped here,
        // the password already is, and the MAC goes in unescaped.
        if (!TextUtils.isEmpty(wifiName) &&
                !TextUtils.isEmpty(mUserid) &&
                !TextUtils.isEmpty(MAC) &&
                !TextUtils.isEmpty(wifiPasswd)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{\"ssid\":\"").append(moreExp(wifiName)).append("\",");
            stringBuilder.append("\"uid\":\"").append(moreExp(mUserid)).append("\",");
            stringBuilder.append("\"mac\":\"").append(MAC).append("\",");
            stringBuilder.append("\"pwd\":\"").append(wifiPasswd).append("\"}");
            // Passes the JSON text and requested size to a.b and returns its result.
            return a.b(stringBuilder.toString(), size);
        }
        return null;
    }

    public void enableBluetooth() {
        BleManager.getInstance().enableBluetooth();
    }

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * loads this class. Delayed sends, retries and the timeout all run on it, and release clears
     * them.
     */
    Handler handler = new Handler();
    /**
     * With the default mTimeout of 600000 ms it fires ten minutes after startScan, unless release
     * has removed it first.
     */
    Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            // The scan and any connection are released whether or not a result callback is set.
            if (wifiResultBack != null) {
                wifiResultBack.result(WifiResult.TIMEOUT);
            }
            BleWifiLibTL.this.release();
        }
    };

    /**
     * 开始扫描
     */
    public void startScan() {
        // mTimeout is read at call time, so setTimeout affects only later scans; each call posts
        // one more timeoutRun.
        handler.postDelayed(timeoutRun, mTimeout);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, DEVICENAME)         // 只扫描指定广播名的设备
                .setScanTimeOut(0)              // 不限制扫描时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                BleLogUtils.d("wzg", "已扫描到蓝牙,开始连接bleDevice==" + bleDevice.getName());
                // Every scan hit goes to ClickConnect, which cancels the scan, so normally only
                // the first matching device is connected.
                ClickConnect(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });

    }

    private void ClickConnect(BleDevice bleDevice) {
        if (!BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().cancelScan();
            connect(bleDevice);
        }
    }

    /**
     * Only a successful connection stores the device and subscribes; nothing here sends
     * credentials, which happens when sendWifiConfig is called.
     */
    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                BleLogUtils.d("wzg", "开始连接bleDevice");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BleLogUtils.d("wzg", "exception=" + exception.toString());
                if (mBleConfigResult != null) {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.CONNECT_FAIL);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                mBleDevice = bleDevice;
                BleManager.getInstance().cancelScan();
                //打开通知。
                BleLogUtils.d("wzg", "连接成功");
                if (mBleConfigResult != null) {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.CONNECT_SUCCESS);
                }
                // The subscription is what lets device replies reach the handler below; without it
                // no retry, result or list data is seen.
                zcnotify(bleDevice, UUID_SERVICE, UUID_NOT);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (mBleConfigResult != null) {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.DISCONNECTED);
                }
            }
        });
    }

    /**
     * Dispatches each notification on its first byte: 0xA0 acknowledges a field frame, 0xB0
     * carries the provisioning result, and 0xC0 carries part of the Wi-Fi list. Other values are
     * ignored.
     */
    private void zcnotify(final BleDevice bleDevice, String uuid_service, String uuid_not) {
        BleManager.getInstance().notify(bleDevice, uuid_service, uuid_not, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                BleLogUtils.d("wzg", "监听onNotifySuccess=");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                BleLogUtils.d("wzg", "onNotifyFailure" + "=" + exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {

                if (data == null || data.length == 0) {
                    return;
                }
                HexUtil.formatHexString(data, true);
                BleLogUtils.e("okmin", "onCharacteristicChanged=" + HexUtil.formatHexString(data, true));
                if (data[0] == (byte) 0xA0) {//发送数据返回
                    if (data.length < 3) {
                        return;
                    }
                    // A zero in byte 1 marks a failed field, and byte 2 names the field to resend
                    // after 100 ms (1 ssid, 2 password, 3 uid, 4 MAC), using the current field
                    // values. Any other byte-2 value, and any nonzero byte 1, is ignored.
                    boolean isfaill = data[1] == 0;
                    if (isfaill) {//失败的返回
                        if (data[2] == 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 1");
                                    sendBleData(wifiName, 1);
                                }
                            }, 100);
                        } else if (data[2] == 2) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 2");
                                    sendBleData(wifiPasswd, 2);
                                }
                            }, 100);
                        } else if (data[2] == 3) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 3");
                                    sendBleData(mUserid, 3);
                                }
                            }, 100);
                        } else if (data[2] == 4) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleLogUtils.e("wzg", "开始重发发送数据 4");
                                    sendBleData(MAC, 4);
                                }
                            }, 100);
                        }
                    }
                } else if (data[0] == (byte) 0xB0) {//配网结果
                    if (data.length < 2) {
                        return;
                    }
                    // The closing packet is written before the result is reported. Its write
                    // callback is what calls release, so the connection ends even when
                    // wifiResultBack is null or byte 1 is neither 0 nor 1.
                    write(mBleDevice, UUID_SERVICE, UUID_WRITE, bytesEnd);
                    if (data[1] == 0) {
                        BleLogUtils.e("wzg", "配网失败 3");
                        if (wifiResultBack == null) {
                            return;
                        }
                        wifiResultBack.result(WifiResult.FAIL);
                    } else if (data[1] == 1) {//配网成功
                        BleLogUtils.e("wzg", "配网成功 3");
                        if (wifiResultBack == null) {
                            return;
                        }
                        wifiResultBack.result(WifiResult.SUCCESS);
                    }
                } else if ((data[0] & 0xff) == 0xc0) {
                    parseWifiList(data);
                }
            }
        });
    }


    /**
     * Reassembly buffer for a list entry spread over several packets; mTempLength is the payload
     * total gathered so far.
     */
    int mTempLength;
    ArrayList<byte[]> mTemplist;

    /**
     * Packet layout read here: byte 1 list size, byte 2 entry number, byte 3 packet total for this
     * entry (0 means a single packet), byte 4 packet number, byte 5 payload length, payload from
     * byte 6, byte 19 checksum. Packets shorter than 20 bytes, or arriving before getWifiList
     * creates mWifilist, are dropped.
     */
    private void parseWifiList(byte[] data) {
        if (data == null || data.length < 20 || mWifilist == null) {
            return;
        }
        int index = 1;
        // Header values are read as signed bytes, so anything above 127 comes out negative.
        int wifilistsize = data[index++];
        BleLogUtils.w("parseWifiList", "list size=" + wifilistsize);
        int wifiCount = data[index++];
        BleLogUtils.w("parseWifiList", "current count =" + wifiCount);
        int packageSum = data[index++];
        BleLogUtils.w("parseWifiList", "packageSum =" + packageSum);
        int packageCount = data[index++];
        BleLogUtils.w("parseWifiList", "packagecount =" + packageCount);
        int length = data[index++];
        BleLogUtils.w("parseWifiList", "dataLength =" + length);
        // Keeps the copy from byte 6 inside the array; for a 20-byte packet the length may be 0 to
        // 14.
        if (length < 0 || length > data.length - 6) {
            return;
        }
        //检验和
        byte checksum = 0;
        checksum = data[19];
        int sum = 0;
        for (int j = 0; j < 19; j++) {
            sum += data[j];
        }
        // The sum is only logged next to byte 19; it does not decide whether the packet is kept.
        BleLogUtils.w("parseWifiList", (sum & 0xff) + "=checksum =" + checksum);
        // A single-packet entry is decoded as text. A multi-packet entry is concatenated first.
        if (packageSum == 0) {
            byte[] wifidata = new byte[length];
            System.arraycopy(data, 6, wifidata, 0, length);
            String wifi = new String(wifidata);
            BleLogUtils.w("parseWifiList", "=wifi=all=" + wifi);
            mWifilist.add(wifi);
        } else {
            // Packet number 1 starts a fresh buffer; a later packet that arrives before any buffer
            // was ever started is dropped.
            if (packageCount == 1) {
                mTemplist = new ArrayList<>();
                mTempLength = 0;
            }
            if (mTemplist == null) {
                return;
            }
            mTempLength = mTempLength + length;
            byte[] wifidata = new byte[length];
            System.arraycopy(data, 6, wifidata, 0, length);
            mTemplist.add(wifidata);
            BleLogUtils.w("parseWifiList", packageCount + "=wifi=" + HexUtil.formatHexString(wifidata));
            // Example: an entry sent as packets 1 and 2 of total 2, carrying 14 and 5 bytes, is
            // joined into 19 bytes when packet 2 arrives.
            if (packageSum == packageCount) {
                byte[] end = new byte[mTempLength];
                int currentlength = 0;
                for (byte[] tp : mTemplist) {
                    System.arraycopy(tp, 0, end, currentlength, tp.length);
                    currentlength = currentlength + tp.length;
                }
                // Both paths decode with the platform default charset.
                String wifi = new String(end);
                BleLogUtils.w("parseWifiList", "=wifi=all=s=" + wifi);
                mWifilist.add(wifi);
            }
        }
        // The list is delivered once the entry count reaches the announced size and that entry's
        // last packet is in.
        if (wifilistsize == wifiCount && packageSum == packageCount) {
            BleLogUtils.w("parseWifiList", "传输完成");
            if (mOnWifilist != null) {
                mOnWifilist.onWifilist(mWifilist);
            }
        }
    }
    private onWifilist mOnWifilist;

    public void setWifiListBack(onWifilist onWifilist) {
        mOnWifilist = onWifilist;
    }

    /**
     * Runs only while the stored device is connected, and replaces the collected list before
     * asking. The request bytes sum to 0x100, so their low byte totals zero, like the frames'
     * checksum.
     */
    public void getWifiList() {
        if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
            mWifilist = new ArrayList<>();
            byte[] bytes = new byte[]{(byte) 0xc0, 0x01, 0, 0, (byte) 0x3f};
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, bytes);
        }
    }

    byte[] currentSend;
    /**
     * Closing packet written after a 0xB0 result; its bytes also sum to 0x100.
     */
    byte[] bytesEnd = {(byte) 0xB0, 0x01, 0x00, 0x00, 0x4f};

    /**
     * Release only happens when the write that finished is bytesEnd, compared by reference.
     */
    private void write(BleDevice bleDevice, String uuid_service, String uuid_write, final byte[] bytes) {
        currentSend = bytes;

        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_write,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        BleLogUtils.d("wzg", "120发送数据 current=" + current);
                        if (bytes == bytesEnd) {//结束指令发送后释放资源
                            BleWifiLibTL.this.release();
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        BleLogUtils.d("wzg", "发送数据BleException =" + exception.toString());
                        // The failure path releases as well, so the closing packet ends the
                        // session whether or not it was delivered.
                        if (bytes == bytesEnd) {
                            BleWifiLibTL.this.release();
                        }
                        if (mBleConfigResult != null) {
                            mBleConfigResult.onBleConfigResult(BleConfigResultEnum.WRITE_ERROR);
                        }
                    }
                });
    }

    /**
     * Frames are written to the device stored by onConnectSuccess.
     */
    public void sendWifiConfig() {
        inputfireData();
    }

    /**
     * The four fields are copied first, so a later setWifiCoinfig does not change what the queued
     * tasks send. Fields 1 to 4 then go out as a chain of tasks, each posted 100 ms after the
     * previous field's frames were issued.
     */
    private void inputfireData() {
        BleLogUtils.d("wzg", "开始发送数据");
        final String wifiName = this.wifiName;
        final String wifiPasswd = this.wifiPasswd;
        final String mUserid = this.mUserid;
        final String mac = this.MAC;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleLogUtils.d("wzg", "开始发送数据 1");
                sendBleData(wifiName, 0x01);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleLogUtils.d("wzg", "开始发送数据 2");
                        sendBleData(wifiPasswd, 0x02);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleLogUtils.d("wzg", "开始发送数据 3");
                                sendBleData(mUserid, 0x03);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("wzg", "开始发送数据 4");
                                        sendBleData(mac, 0x04);
                                    }
                                }, 100);
                            }
                        }, 100);
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Splits a field into 20-byte frames: 0xA0, field index, last frame number, frame number, payload
     * length, then 14 payload bytes zero-padded, then the checksum. The 20-byte size matches
     * setSplitWriteNum(20), so each frame goes out as one write. Text is encoded with the platform
     * default charset.
     */
    final void sendBleData(String wifiInfo, int index) {
        // 拆解WiFi字符串
        int splitRule = 14;
        // Uses the platform default charset, so the byte count, not the character count, sets the
        // number of frames.
        byte[] wifiData = wifiInfo.getBytes();
        int wifiLength = wifiData.length;
// 拆解WiFi字符串
        double PackageNumber = Math.ceil(wifiLength / splitRule);
// 保证数组长度一致
        int j = 0;
        // wifiLength / splitRule is integer division, so PackageNumber is the quotient and frames
        // run from 0 to it inclusive. Example: a 20-byte field gives PackageNumber 1, with frame 0
        // carrying 14 bytes and frame 1 carrying 6. A 28-byte field gives frames of 14, 14 and 0
        // bytes.
        while (j <= PackageNumber) {
            byte[] sub2 = new byte[splitRule];
            byte[] dataByte = new byte[splitRule];
            BleLogUtils.e("wzg", j + "${PackageNumber}" + wifiLength + "=发送的数据" + PackageNumber);

            // Only the last frame takes the remainder, which may be 0 bytes; byte 4 gives its length.
            if (j == PackageNumber) {
                System.arraycopy(wifiData, j * splitRule, dataByte, 0, wifiLength - j * splitRule);
            } else {
                System.arraycopy(wifiData, j * splitRule, dataByte, 0, splitRule);
            }
            System.arraycopy(dataByte, 0, sub2, 0, splitRule);
            //发送数据
            byte[] sendBleByte = new byte[20];
            sendBleByte[0] = (byte) 0xA0;
            sendBleByte[1] = (byte) index;
            // Holds PackageNumber, which equals the last frame number; a 20-byte field sends 1
            // here with frames 0 and 1.
            sendBleByte[2] = (byte) (int) PackageNumber;//总包数
            sendBleByte[3] = (byte) j;//包序号
            sendBleByte[4] = (byte) (j == PackageNumber ? wifiLength - j * splitRule : splitRule);//包长度
            System.arraycopy(sub2, 0, sendBleByte, 5, splitRule);
            int sum = 0;
            for (int i = 0; i < 19; i++) {
                sum += sendBleByte[i];
            }
            // Bytes are summed as signed values, but only the low 8 bits matter: the negated sum
            // makes all 20 bytes total 0 modulo 256.
            sendBleByte[19] = (byte) (0 - sum);
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, sendBleByte);
            j++;
            BleLogUtils.d("wzg", "发送的数据:" + HexUtil.formatHexString(sendBleByte, true));

            try {
                // Blocks the calling thread, normally the handler's, for 100 ms after each frame.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a one-frame packet with bytes 2 and 3 zero. Index values other than 1 to 3 leave byte
     * 1 at 0. The payload must fit in 14 bytes; longer ones run into the checksum byte or make
     * arraycopy throw.
     */
    private byte[] setSendData(int index, byte[] bytes) {
        int cmd = 0;
        byte[] cmdString = new byte[20];
        cmd = 0xA0;
        cmdString[0] = (byte) cmd;
        if (index == 1) {
            cmdString[1] = (byte) 1;
        } else if (index == 2) {
            cmdString[1] = (byte) 2;
        } else if (index == 3) {
            cmdString[1] = (byte) 3;
        }
        cmdString[2] = 0;
        cmdString[3] = 0;
        cmdString[4] = (byte) bytes.length; //包长度
        System.arraycopy(bytes, 0, cmdString, 5, bytes.length);

        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += cmdString[i];
        }
        int checksum = 0 - sum;
        cmdString[19] = (byte) checksum;

        return cmdString;
    }

    /**
     * Removes every pending handler task, including timeoutRun, retries and queued field sends,
     * then disconnects. It may run more than once, for example from the timeout and from a closing
     * write.
     */
    public void release() {
        BleLogUtils.w("release");
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopBleConfig();
    }

    /**
     * 停止配网
     */
    private void stopBleConfig() {
        // Exceptions during disconnect are caught and printed, so release returns normally.
        try {
            if (mBleDevice != null) {
                BleManager.getInstance().disconnect(mBleDevice);
            }
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().disconnectAllDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算指令包的校验和
     */
    private void getCheckSun() {
        byte[] b_protocol = new byte[20];
        b_protocol[0] = (byte) 0xa0;
        b_protocol[1] = (byte) 3;
        b_protocol[2] = 0;
        b_protocol[3] = 1;
        b_protocol[4] = 1;
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += b_protocol[i];
        }
        // Worked checksum for this frame: 0xa0, 3, 0, 1 and 1 sum to 0xa5, so byte 19 becomes 0x5B
        // and the 20 bytes total 0x100.
        b_protocol[19] = (byte) (0x0 - sum);
    }

    /**
     * 处理特殊符号
     *
     * @param wifiName
     * @return
     */
    private String moreExp(String wifiName) {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // placed before each quote would be doubled too. Example: a"b\ becomes a\"b\\.
        wifiName = wifiName.replaceAll("\\\\", "\\\\\\\\");
        wifiName = wifiName.replaceAll("\"", "\\\\\"");
        return wifiName;
    }

    /**
     * Applies from the next startScan; a timeout already posted keeps its old delay.
     */
    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    /**
     * Called with the collected list once the last entry's last packet arrives; each getWifiList
     * call starts a new list object.
     */
    public interface onWifilist {
        void onWifilist(ArrayList<String> wifilist);
    }

    /**
     * Created by getWifiList; until then parseWifiList drops every packet.
     */
    ArrayList<String> mWifilist;
}
