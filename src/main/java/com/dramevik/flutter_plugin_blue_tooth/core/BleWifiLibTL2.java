/*
 * Runs a BLE Wi-Fi provisioning session through one shared instance. startScan filters
 * advertisements by the configured name and, when no callback is passed, connects to each matching
 * device it finds. Once connected, it enables notifications on the notify characteristic.
 * sendWifiConfig sends the credentials stored by setWifiCoinfig as 20-byte checksummed frames over
 * the write characteristic, one label at a time. Notifications are routed by their first byte into
 * resend requests, the final result, or Wi-Fi list fragments that are joined and passed to the
 * onWifilist listener. One Handler schedules the delayed sends and the timeout, and release()
 * cancels all of them and disconnects.
 */
package com.dramevik.flutter_plugin_blue_tooth.core;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenbetia.blesdk.BleConfigResult;
import com.fenbetia.blesdk.BleConfigResultEnum;
import com.fenbetia.tlble.BleLogUtils;
import com.fenbetia.tlble.WifiResult;
import com.fenbetia.tlble.WifiResultBack;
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

import d.e.b.e_2;

import java.util.ArrayList;
import java.util.List;

public class BleWifiLibTL2 {

    //long 类型的超时时间
    private long mTimeout = 1000 * 60 * 10;
    /**
     * Receives TIMEOUT, FAIL or SUCCESS. When it is null, the timeout runnable does nothing,
     * including not releasing.
     */
    private WifiResultBack wifiResultBack;
    /**
     * Service UUID used both for the notify subscription and for every write. It starts empty.
     */
    public String UUID_SERVICE = "";

    private String UUID_NOT = "";
    private String UUID_WRITE = "";

    /**
     * Listener fed by parseWifiList after each accepted Wi-Fi list frame.
     */
    private onWifilist mOnWifilist;
    /**
     * Receives connection events and write failures. Every use is null-checked, so it may be left
     * unset.
     */
    private BleConfigResult mBleConfigResult;

    //设备的名称
    private String DEVICENAME = "";
    /**
     * Set only in onConnectSuccess and cleared by stopBleConfig. All writes and getWifiList target
     * this device.
     */
    private BleDevice mBleDevice =null;

    private BleWifiLibTL2(){

    }

    private static final  BleWifiLibTL2 ourInstance = new BleWifiLibTL2();

    public static BleWifiLibTL2 getInstance() {
        return ourInstance;
    }

    /**
     * 这个方法必需要
     * @param app
     */
    public void init(Application app){
        // init must run before any scan or connect, because BleManager is only set up here. It
        // sets 2 reconnects 5000 ms apart, writes split into 20-byte chunks (the frame size), a
        // 50000 ms connect timeout and a 5000 ms operation timeout.
        BleManager.getInstance().init(app);
        //写法是链式的
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(2, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(5000 * 10)
                .setOperateTimeout(5000);
        bleDevicesList.clear();
    }

    /**
     * 设置要扫描的蓝牙名称
     * @param devicename
     */
    public void setBleName(String devicename){
        // Takes effect on the next startScan, where it becomes the name filter of the scan rule.
        DEVICENAME = devicename;
    }


    //停止蓝牙操作
    public void release(){
        BleLogUtils.w("release");

        // Removing every queued callback cancels the pending timeout and any delayed sends or
        // resends still waiting, so none of them fire after the disconnect below.
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        stopBleConfig();
    }

    /**
     * The singleton is built during class initialisation, so this Handler binds to the Looper of
     * the thread that first loads the class. Delayed sends, resends and the timeout all run there.
     */
    Handler handler=new Handler();
    /**
     * Posted by startScan after mTimeout ms. release() removes it, so it only fires while a
     * session is still running.
     */
    Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            if(wifiResultBack!=null){
                wifiResultBack.result(WifiResult.TIMEOUT);
                release();
            }

        }
    };
    /**
     * 开始Ble 蓝牙扫描
     */
    public void startScan(){
        startScan(null);
    }

    /**
     * 开始Ble 蓝牙扫描
     */
    public void startScan(BleScanCallback  mBleScanCallback){
        // Each scan resets the device list and the collected Wi-Fi names, then arms a new timeout.
        // With the default 600000 ms it fires after 10 minutes unless release() runs first.
        bleDevicesList.clear();
        mWifilist.clear();
        handler.postDelayed(timeoutRun,mTimeout);
        //扫描规则配置
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, DEVICENAME)
                .setScanTimeOut(0)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        // A caller-supplied callback replaces the default one entirely, so in that case no
        // automatic connection is made.
        if(mBleScanCallback!=null){
            BleManager.getInstance().scan(mBleScanCallback);
            return;
        }

        BleScanCallback mb =new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Replaces the list object with the library's final result list instead of merging
                // into it.
                bleDevicesList =scanResultList;

            }

            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice result) {
                BleLogUtils.d("","已扫描到蓝牙"+result.getName());
                // Connects as soon as a matching device is reported. ClickConnect also cancels the
                // scan before connecting.
                ClickConnect(result);
                bleDevicesList.add(result);
            }
        };
        BleManager.getInstance().scan(mb);
    }

    public void stopScan(){
        BleManager.getInstance().cancelScan();
    }
    //设备列表
    List<BleDevice> bleDevicesList=new ArrayList<>();

    //设置配网结果状态的回调
    public void setBleConfigResult(BleConfigResult mBleConfigResult) {
        this.mBleConfigResult = mBleConfigResult;
    }

    /**
     * Logs every service of the current device's GATT together with its characteristics and
     * included services. Any exception, for example when no GATT exists for the device, is printed
     * and swallowed.
     */
    private void printUUID(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(getCurrentBleDevice());
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    BleLogUtils.w("getUUID","uuid="+gattService.getUuid().toString());
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        BleLogUtils.w("getUUID","uuid_chara="+gattCharacteristic.getUuid().toString());
                    }
                    List<BluetoothGattService> gattIncludeServices = gattService.getIncludedServices();
                    for (BluetoothGattService gattIncludeService : gattIncludeServices) {
                        BleLogUtils.w("getUUID","uuid_include="+gattIncludeService.getUuid().toString());
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    /**
     * currentSend keeps the last frame handed to the library. onWriteSuccess may be called once
     * per 20-byte split chunk, with current and total counting those chunks.
     */
    private void write(BleDevice mBleDevice, String uuid_service, String uuid_write, final byte[] send_bytes){
        currentSend = send_bytes;
        BleManager.getInstance().write(mBleDevice, uuid_service, uuid_write, send_bytes, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        BleLogUtils.d("", current + "");

                        // This is a reference comparison. Only the exact bytesEnd array ends the
                        // session, so the separate empty arrays written by getWifiList never
                        // trigger release.
                        if(send_bytes == bytesEnd){
                            //复位特定指令
                            release();
                        }
                        //写数据到设备成功
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        //写数据到设备失败
                        BleLogUtils.d("", exception.toString());
                        // The terminating write releases the session whether it succeeds or fails,
                        // so the device is disconnected even if that last write is lost.
                        if(send_bytes == bytesEnd){
                            //复位特定指令
                            release();
                        }
                        if (mBleConfigResult != null)
                            mBleConfigResult.onBleConfigResult(BleConfigResultEnum.WRITE_ERROR);
                    }
                }
        );
    }

    /**
     * Requests the Wi-Fi list by writing an empty frame, and the replies arrive as 0xC0
     * notifications handled by parseWifiList. Nothing is sent unless the device stored by
     * onConnectSuccess is still connected.
     */
    public void getWifiList() {
        if(mBleDevice!=null){
            if (BleManager.getInstance().isConnected(mBleDevice)) {
                // A new list object is created here, so a list reference handed to the listener
                // earlier stops being updated.
                mWifilist = new ArrayList<>();
                Log.d("","");
                String brand = Build.BRAND;
                String model = Build.MODEL;
                Log.d("","brand:"+brand+",model:"+model);
                // On HONOR-branded phones the request is sent twice. The first copy goes after a
                // 100 ms sleep that blocks the calling thread.
                if(brand.equals("HONOR")){
                    try {
                        Thread.sleep(100);
                        write(mBleDevice, UUID_SERVICE, UUID_WRITE, new byte[]{});
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                write(mBleDevice, UUID_SERVICE, UUID_WRITE, new byte[]{});

            }
        }
    }


    public void enableBluetooth() {
        BleManager.getInstance().enableBluetooth();
    }


    /**
     * 链接设备
     */
    public void ClickConnect(final BleDevice data) {
        // Devices that are already connected are skipped, so repeated scan results for the same
        // device do not open a second connection.
        if (!BleManager.getInstance().isConnected(data)) {
            BleManager.getInstance().cancelScan();
            connect(data);
        }

    }


    /**
     * 链接蓝牙
     */
    public void connect(BleDevice bleDevice) {

        BleLogUtils.d("","connect----"+ new e_2().l(bleDevice));
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {

            @Override
            public void onStartConnect() {
                //开始连接
                BleLogUtils.d("","");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                //连接失败
                BleLogUtils.d("","exception="+exception.toString());
                if (mBleConfigResult != null)
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.CONNECT_FAIL);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //连接成功
                mBleDevice =bleDevice;
                BleManager.getInstance().cancelScan();
                BleLogUtils.d("","");
                if (mBleConfigResult != null)
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.CONNECT_SUCCESS);
                // Notifications are enabled only after a successful connect, so no device reply is
                // parsed before this point. UUID_NOT must name the notify characteristic under
                // UUID_SERVICE.
                zcnotify(bleDevice, UUID_SERVICE, UUID_NOT);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //连接中断
                if (mBleConfigResult != null)
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.DISCONNECTED);
            }
        });
    }

    private void zcnotify(BleDevice bleDevice, String uuid_service, String uuid_notification_uuid) {
        BleManager.getInstance().notify(
                bleDevice,
                uuid_service,
                uuid_notification_uuid,
                new BleNotifyCallback() {

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                        HexUtil.formatHexString(data,true);
                        BleLogUtils.e("okmin","onCharacteristicChanged="+HexUtil.formatHexString(data, true));
                        // Masking with 0xFF makes the 0xA0, 0xB0 and 0xC0 comparisons work on
                        // 0..255 instead of negative byte values. An 0xA0 frame with data[1] equal
                        // to 0 is a resend request: data[2] selects label 1 ssid, 2 password, 3
                        // user id or 4 MAC, resent after 100 ms from the current fields. Any other
                        // data[2] returns without action.
                        if ((data[0] &0XFF) == 0xa0){
                            //设备要求重发某一项数据
                            if( data[1] == 0x00 ){
                                if(data[2] == 1) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("","开始重发发送数据 1");
                                            sendBleData(wifiName,1);
                                        }
                                    },100);

                                }else
                                if(data[2] == 2) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("","开始重发发送数据 2");
                                            sendBleData(wifiPasswd,2);
                                        }
                                    },100);

                                }else
                                if(data[2] == 3) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("","开始重发发送数据 3");
                                            sendBleData(mUserid,3);
                                        }
                                    },100);

                                }else
                                if(data[2] == 4) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("","开始重发发送数据 4");
                                            sendBleData(MAC,4);
                                        }
                                    },100);
                                }else {
                                    return;
                                }

                            }

                        }
                        else  if ((data[0] &0XFF) == 0xb0) {
                            //Wifi配网结果回复
                            write(mBleDevice, UUID_SERVICE, UUID_WRITE, bytesEnd);

                            // bytesEnd has just been written back, and its write callback calls
                            // release() in both outcomes. data[1] of 0 reports FAIL and 1 reports
                            // SUCCESS; any other value reports nothing.
                            if( data[1] == 0x00 ) {
                                BleLogUtils.e("","");
                                if(wifiResultBack !=null){
                                    wifiResultBack.result(WifiResult.FAIL);
                                }

                            }else {
                                if(data[1] == 0x01){
                                    BleLogUtils.e("","");
                                    if(wifiResultBack !=null){
                                        wifiResultBack.result(WifiResult.SUCCESS);
                                    }
                                    BleLogUtils.d("","配网成功 蓝牙的uuid:");
                                    printUUID();
                                }
                            }

                        }
                        //获取wifi的列表回复
                        else if ((data[0] & 0xFF) == 0xC0){
                            // Wi-Fi list replies carry one SSID or a fragment of one per frame.
                            parseWifiList(data);
                        }

                    }

                    @Override
                    public void onNotifySuccess() {
                        //打开通知操作成功
                        BleLogUtils.d("","监听onNotifySuccess=");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        //打开通知操作失败
                        BleLogUtils.d("","onNotifyFailure=" + exception.toString());
                    }
                }
        );
    }

    /**
     * Shared empty array whose identity marks the terminating write. write() compares against this
     * exact instance.
     */
    byte[] bytesEnd=new byte[]{};
    /**
     * Disconnects the current device, then every device the library tracks. It clears mBleDevice,
     * so getWifiList and getCurrentBleDevice see no device afterwards.
     */
    private void stopBleConfig(){
        try {

            if(mBleDevice!=null){
                BleManager.getInstance().disconnect(mBleDevice);
                mBleDevice=null;
            }
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().disconnectAllDevice();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //协议部分
    private String wifiName="";
    /**
     * Holds the escaped form produced by moreExp, not the raw password.
     */
    private String wifiPasswd="";
    private String MAC="";
    private String mUserid="";

    public void setWifiResultBack(WifiResultBack wifiResultBack) {
        this.wifiResultBack = wifiResultBack;
    }

    /**
     * 设置超时的时间 long 类型的
     * @param mTimeout
     */
    public void setTimeout(long mTimeout) {
        // Only read when startScan arms the timeout, so a change applies to the next scan, not to
        // one already running.
        this.mTimeout = mTimeout;
    }

    /**
     * Only stores the values; nothing is sent until sendWifiConfig. The password is escaped here,
     * so both the frames and the QR text carry the escaped form.
     */
    public void setWifiCoinfig(final String wifiName, final String wifiPasswd,final String MAC,final String mUserid) {
        BleLogUtils.w(wifiName+"=ssid="+ mUserid+"=uid=");
        this.wifiName=wifiName;
        String password = moreExp(wifiPasswd);
        this.wifiPasswd=password;
        this.mUserid= mUserid;
        this.MAC=MAC;
        BleLogUtils.w("=moreExp=");
    }


    /**
     * Doubles each backslash, then puts a backslash before each double quote. Doing backslashes
     * first keeps the ones added for quotes from being doubled again. Example: a"b\c becomes
     * a\"b\\c, growing from 5 to 7 characters.
     */
    private String moreExp(String str) {
        return str.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\\\"");
    }


    /**
     * 延迟发送配网数据
     */
    public void sendWifiConfig(){
        inputfireData();

    }


    /**
     * 构造带校验和的报文（前19字节累加和取负）
     */
    private void getCheckSun() {
        // The frame is A0 03 00 01 01 followed by zeros up to byte 18, and byte 19 is set so all
        // 20 bytes sum to 0 mod 256. As signed bytes the sum is -96+3+0+1+1 = -91, negated to 91 =
        // 0x5B; unsigned, 160+3+1+1+91 = 256. The array stays local to this method.
        byte[] bytesCheck =new byte[20];
        bytesCheck[0]= (byte) 0xA0;
        bytesCheck[1]= (byte) 0x03;
        bytesCheck[2]= (byte) 0;
        bytesCheck[3]= (byte) 0x01;

        bytesCheck[4]= (byte) 0x01;
        int cl=0;
        for (int i=0;i<bytesCheck.length-1;i++){
            cl+=bytesCheck[i];
        }
        cl=0-cl;
        bytesCheck[19]= (byte) cl;
    }

    /**
     * Field values are copied into finals first, so the chain sends what was set at call time even
     * if setWifiCoinfig runs again. Labels go out in order: 1 ssid, 2 password, 3 user id, 4 MAC.
     * Each next step is posted only after the previous sendBleData returns, including its
     * per-frame sleeps, and then waits another 100 ms.
     */
    private void inputfireData() {
        BleLogUtils.d("","开始发送数据");
        final String wifiName=this.wifiName;
        final String wifiPasswd =this.wifiPasswd;
        final String mUserid = this.mUserid;
        final String MAC = this.MAC;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleLogUtils.d("","开始发送数据 1");
                sendBleData(wifiName,1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleLogUtils.d("","开始发送数据 2");
                        sendBleData(wifiPasswd,2);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleLogUtils.d("","开始发送数据 3");
                                sendBleData(mUserid,3);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("","开始发送数据 4");
                                        sendBleData(MAC,4);
                                    }
                                },100);
                            }
                        },100);
                    }
                },100);
            }
        },100);
    }


    /**
     * str 发送的数据
     * whichLabel  发送的标签  类型0x01，0x02,0x03,0x04
     */
    final void sendBleData(String str,int whichLabel) {
        //数据
        int dataLength=str.getBytes().length;
        // dataLength counts bytes in the platform default charset, not characters, so multibyte
        // names need more packets.
        byte[] data = str.getBytes();

        final int labelLength = 14  ; //除去帧头、包的序号和数据长度、校验和后剩下的每帧的数据长度
        double  PackageNumber = 0 ;  //最后一包的序号，只有一包时为0
        // PackageNumber is the zero-based index of the last packet. The division is integer before
        // Math.ceil, so ceil changes nothing. Example: 30 bytes gives 30/14 = 2, so packets 0 to
        // 2; 28 bytes gives 2 - 1 = 1, so packets 0 and 1; 14 bytes or fewer stays 0.
        if (dataLength> labelLength) {
            if ((dataLength % labelLength) == 0) {
                //如果数据长度是 14的整数倍，-1 等于（余0的包数量）
                PackageNumber = Math.ceil(dataLength / labelLength) - 1;
            } else {
                PackageNumber = Math.ceil(dataLength / labelLength);
            }
        }
        int PackageCount = 0; //当前包的序号
        // The PackageCount == 0 check guarantees at least one frame, so an empty string still
        // sends one frame with length 0.
        while (PackageCount == 0 || !(PackageCount > PackageNumber)) {

            byte[] sendBytes = new byte[labelLength]; //剩下的数据包
            byte[] WaitBytes = new byte[labelLength];  //接收截取出来的数据
            BleLogUtils.e("",PackageCount + "${PackageNumber}" + dataLength + ""+PackageNumber);
            // The last packet copies only the remaining bytes and the rest of WaitBytes stays
            // zero. For 30 bytes the third packet copies 30 - 28 = 2 bytes.
            if (PackageCount == PackageNumber) {
                //最后一包，复制剩下的数据
                System.arraycopy(data, PackageCount * labelLength, WaitBytes, 0, dataLength - PackageCount * labelLength);
            } else {
                //每帧截取14个
                System.arraycopy(data, PackageCount * labelLength, WaitBytes, 0, labelLength);
            }
            System.arraycopy(WaitBytes, 0, sendBytes, 0, labelLength);

            byte[] bytes =new byte[20];
            bytes[0] =  (byte)0xA0;
            bytes[1] =  (byte)whichLabel;
            PackageCount = PackageCount + 1;
            // Multi-packet frames carry the packet total in byte 2 and the 1-based index in byte
            // 3; a single packet puts 0 in both. For 30 bytes the pairs are 03 01, 03 02 and 03
            // 03. Values above 255 keep only their low 8 bits.
            if (PackageNumber > 0) {
                bytes[2] = (byte) (int) (PackageNumber + 1);
                bytes[3] = (byte) PackageCount;
            } else {
                bytes[2] =(byte)0;
                bytes[3] =(byte)0;
            }
            // Byte 4 is the payload length: 14 for every packet but the last, which gets the
            // remainder. That is 2 for a 30-byte value and 14 for a 28-byte one.
            bytes[4] = (byte) (PackageCount > PackageNumber ? dataLength - (PackageCount - 1) * labelLength : labelLength);
            System.arraycopy(sendBytes, 0, bytes, 5, labelLength);

            // Byte 19 is the negated signed sum of bytes 0 to 18, so the 20 bytes add to 0 mod
            // 256.
            int cl=0;
            for (int i=0;i<bytes.length-1;i++){
                cl+=bytes[i];
            }
            bytes[19] = (byte) (0-cl);

            write(mBleDevice, UUID_SERVICE, UUID_WRITE, bytes);
            BleLogUtils.d("",""+HexUtil.formatHexString(bytes, true));
            try {
                // The sleep spaces frames 100 ms apart and blocks the calling thread, which for
                // the scheduled sends is the Handler's thread.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds one frame with zero packet fields. data must fit in 14 bytes: a 15th byte lands in
     * byte 19 and is replaced by the checksum, and more than 15 makes arraycopy throw. Labels
     * other than 1 to 3 leave byte 1 as 0.
     */
    private byte[] setSendData(int whichLabel,byte[] data) {
        byte[] bytes =new byte[20];

        bytes[0] =  (byte)0xA0;
        if(whichLabel==1){
            bytes[1] =  (byte)0x01;
        }else if(whichLabel==2){
            bytes[1] =  (byte)0x02;
        }else if(whichLabel==3){
            bytes[1] =  (byte)0x03;
        }
        bytes[2] =(byte)0;
        bytes[3] =(byte)0;
        bytes[4] = (byte)data.length;

        System.arraycopy(data, 0, bytes, 5, data.length);

        int cl=0;
        for (int i=0;i<bytes.length-1;i++){
            cl+=bytes[i];
        }
        bytes[19] = (byte) (0-cl);
        return bytes;
    }

    /**
     * Collects SSIDs across frames. startScan clears it, getWifiList replaces it, and the same
     * object is passed to the listener on every call.
     */
    ArrayList<String> mWifilist =new ArrayList<>();
    byte[] currentSend;
    //解析WiFi列表
    private void parseWifiList(byte[] data) {
        // Frames shorter than 20 bytes, or whose length byte is negative or runs past the array,
        // are dropped without calling the listener.
        if (data == null || data.length < 20) {
            return;
        }
        if (data[5] < 0 || 6 + data[5] > data.length) {
            return;
        }

        // Layout of a reply: byte 1 list size, 2 index of the current entry, 3 packet total for
        // this entry, 4 packet index, 5 payload length, payload from byte 6, byte 19 checksum.
        byte listSize=data[1];
        BleLogUtils.w("parseWifiList","list size="+listSize);
        byte currentCount=data[2];
        BleLogUtils.w("parseWifiList","current count ="+currentCount);
        byte packageSum=data[3];
        BleLogUtils.w("parseWifiList","packageSum ="+packageSum);
        byte packageCount=data[4];
        BleLogUtils.w("parseWifiList","packagecount ="+packageCount);
        //后面的内容长度
        byte dataLength=data[5];
        BleLogUtils.w("parseWifiList","dataLength ="+dataLength);

        byte checksum =data[19];
        int cl=0;
        for (int i=0;i<19;i++){
            cl+=data[i];
        }
        // The received checksum is only logged next to the low byte of the sum of bytes 0 to 18.
        // Frames are accepted either way.
        int sun= (cl & 0xff);
        BleLogUtils.w("parseWifiList",sun+"=checksum ="+checksum);
        // A packet total of 0 means the whole SSID fits in this frame. It is decoded with the
        // platform default charset and appended at once.
        if(packageSum == 0x00){
            byte[] bytes=new byte[dataLength];
            System.arraycopy(data,6,bytes, 0, dataLength);
            String sh= new String(bytes);
            BleLogUtils.w("parseWifiList","=wifi=all="+sh);
            //把字符串的wifi 添加到列表
            mWifilist.add(sh);
        }else {
            //拼接数据
            if(packageCount == 0x01 || mTemplist == null){
                // Packet index 1, or no buffer yet, starts a new entry and discards any earlier
                // partial bytes. Fragments are then joined in arrival order.
                mTemplist=new ArrayList<>();
                mTempLength=0;
            }
            //计算组成完整数据的总长度
            mTempLength+=dataLength;
            byte[] bytes=new byte[dataLength];
            System.arraycopy(data,6,bytes, 0, dataLength);
            mTemplist.add(bytes);
            String sh= HexUtil.formatHexString(bytes);
            BleLogUtils.w("parseWifiList",packageCount+"=wifi="+sh);

            //最后一包时拼接完整数据
            if(packageSum == packageCount){
                // Once the packet index equals the total, the buffered fragments are joined.
                // Fragments of 14 and 5 bytes give a 19-byte array that is decoded into one name.
                byte[] allbyte= new byte[mTempLength];
                int startIndex=0;

                for (byte[] bytelist:mTemplist) {

                    System.arraycopy(bytelist, 0, allbyte, startIndex, bytelist.length);
                    startIndex=startIndex+bytelist.length;
                }
                String s=new String( allbyte );
                BleLogUtils.w("parseWifiList","=wifi=all=s="+s);
                //把字符串的wifi 添加到列表
                mWifilist.add(s);
            }
        }
        boolean isEndTranslate =false;
        // The transfer counts as finished only on the last packet of the entry whose index equals
        // the list size. A single-packet entry has total and index both 0, so it matches.
        if(listSize == currentCount && packageSum == packageCount){
            //传输完成了
            isEndTranslate=true;
        }else {
            isEndTranslate=false;
        }
        BleLogUtils.w("parseWifiList", isEndTranslate ?"":"传输中。。。");
        // onWifiListing fires for every accepted frame, even a middle fragment that added no name.
        // onWifilist follows only on the finishing frame.
        if(mOnWifilist!=null){
            mOnWifilist.onWifiListing(mWifilist,isEndTranslate);
            if(isEndTranslate){
                mOnWifilist.onWifilist(mWifilist);
            }
        }

    }
    /**
     * Total payload bytes of the entry being reassembled. It is reset together with mTemplist at
     * fragment 1 and sizes the joined array.
     */
    int mTempLength;
    /**
     * Fragments of the current multi-packet entry, in arrival order.
     */
    ArrayList<byte[]> mTemplist;

    /**
     * onWifiListing is called with the growing list and a completion flag; onWifilist is called
     * once more when the flag is true.
     */
    public interface  onWifilist{
         void onWifiListing(ArrayList<String> mWifilist,boolean endTranslate);
         //一次解析完成的数据
         void onWifilist(ArrayList<String> mWifilist);
    }

    public void setWifiListBack(onWifilist listener){
        this.mOnWifilist=listener;
    }

    public BleDevice getCurrentBleDevice() {
        return mBleDevice;
    }


    /**
     * 获取配网信息的二维码
     * @param widthAndHeight
     * @return
     */
    public Bitmap getQR(int widthAndHeight) {
        // Returns null unless all four stored values are non-empty. The text then embeds the
        // stored values in a quoted, JSON-like string, with the password already escaped by
        // moreExp.
        if (TextUtils.isEmpty(wifiName)||TextUtils.isEmpty(mUserid)||TextUtils.isEmpty(MAC)||TextUtils.isEmpty(wifiPasswd)) {
            return null;
        }
        String text="{\"ssid\":\""+wifiName+"\",\"uid\":\""+mUserid+"\",\"mac\":\""+MAC+""+wifiPasswd+"\"}";
        return a.b(text,widthAndHeight);
    }
}
