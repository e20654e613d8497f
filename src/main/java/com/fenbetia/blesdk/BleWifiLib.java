/*
 * Provisions a BLE device with Wi-Fi settings through the BleManager singleton. init must run
 * first, because it configures BleManager and creates the Handler that sendWifiConfig relies on.
 * startScan filters by advertised name and connects to a reported device; on connection,
 * notifications are enabled on UUID_NOT. sendWifiConfig then posts four delayed writes (ssid,
 * password, user id, mac), each cut into 20-byte frames by sendBleData. getWifiList writes a 0xC0
 * request, and parseWifiList gathers the notification replies into mWifilist; every outcome
 * reaches the listener stored in mBleConfigResult.
 */
package com.fenbetia.blesdk;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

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
import java.util.Arrays;
import java.util.List;

public class BleWifiLib
{


    /**
     * The four values below are set by setWifiCoinfig; while any of them is still empty, getQR
     * returns null.
     */
    private String wifiName="";
    private String wifiPasswd="";
    private BleConfigResult mBleConfigResult;
    private String MAC="";
    private String Userid="";
    /**
     * GATT service, notify characteristic and write characteristic used for every exchange with
     * the device.
     */
    private String UUID_SERVICE="0000ffff-0000-1000-8000-00805f9b34fb";
    private String UUID_NOT="0000ff02-0000-1000-8000-00805f9b34fb";
    private String UUID_WRITE="0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * Only devices advertising this name are scanned; setScanName replaces it before the next
     * startScan.
     */
    private String DEVICENAME="JL_WL";
    private static BleWifiLib sinstance;
    /**
     * Set only in onConnectSuccess; getWifiList and sendBleData write to this device.
     */
    private BleDevice mBleDevice = null;
    private Application mApplication;
    /**
     * Created fresh by each getWifiList call; parseWifiList ignores replies while it is null.
     */
    ArrayList<String> mWifilist;
    /**
     * Created in init; inputfireData posts to it, so sendWifiConfig before init fails on a null
     * handler.
     */
    Handler mHandler;

    private BleWifiLib()
    {
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check, made under the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static BleWifiLib getInstance(){

        if (sinstance == null)
        {
            synchronized (BleWifiLib.class)
            {
                if (sinstance == null)
                {
                    sinstance = new BleWifiLib();
                }
            }
        }
        return sinstance;
    }

    public void getWifiList()
    {
        // Does nothing unless a device is connected; the replies come back through the notify
        // callback.
        if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice))
        {
            mWifilist = new ArrayList<>();
            // The request is this fixed 5-byte frame starting with 0xc0, the same leading byte
            // that parseWifiList's replies carry.
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, new byte[]{(byte) 0xc0, 1, 0, 0, 0x3f});
        }
    }

    /**
     * 全局初始化
     */
    public void init(Application application)
    {
        enableBluetooth();
        mApplication=application;
        BleManager.getInstance().init(mApplication);
        // Split writes of 20 bytes match the 20-byte frames built by sendBleData, so each frame
        // goes out as one write; connect and operation timeouts are 10 s and 5 s, with one
        // reconnect after 5 s.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1,5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000).setOperateTimeout(5000);

        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one, normally the main thread.
        mHandler=new Handler ();
    }

    public void setBleConfigResult(BleConfigResult bleConfigResult)
    {
        mBleConfigResult = bleConfigResult;
    }

    private void enableBluetooth()
    {
        BleManager.getInstance().enableBluetooth();
    }

    /**
     * 设置配网参数
     * @param userid 用户id
     */
    public void setWifiCoinfig(String ssid,String pwd,String mac,String userid){
       // Values are only stored here; nothing is sent until sendWifiConfig or getQR.
       wifiName=ssid;
       wifiPasswd=pwd;
       MAC=mac;
       Userid=userid;
    }

    public void setScanName(String name){
        DEVICENAME=name;
    }

    /**
     * 生成二维码图片
     */
    public Bitmap getQR(int w){
        String ssid=wifiName;
        String uid=Userid;
        String mac=MAC;
        String pwd=wifiPasswd;
        // A null or empty value in any of the four fields yields null instead of a bitmap.
        if(TextUtils.isEmpty(ssid)||TextUtils.isEmpty(uid)||TextUtils.isEmpty(mac)||TextUtils.isEmpty(pwd))return null;
        // Builds a JSON object with keys ssid, uid, mac and pwd, each value escaped by moreExp,
        // and passes it with w to a.b.
        Bitmap bitmap = a.b("{\"ssid\":\"" + moreExp(ssid) + "\",\"uid\":\"" + moreExp(uid) + "\",\"mac\":\"" +
                moreExp(mac) + "\",\"pwd\":\"" + moreExp(pwd) + "\"}", w);
        return bitmap;
    }

    // Escapes backslashes and quotes so that the QR code's JSON stays whole
    private String moreExp(String str){
        // Backslashes must be doubled before quotes are escaped: for input a"b this gives a\"b,
        // while the reverse order would turn the added backslash into a\\"b and close the string
        // early.
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }




    /**
     * 蓝牙扫描
     */
    public void startScan(){
        //配置扫描规则
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true,DEVICENAME)         // 只扫描指定广播名的设备
                .setScanTimeOut(0)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback()
        {
            @Override
            public void onScanStarted(boolean success)
            {

            }

            @Override
            public void onScanning(BleDevice result)
            {
                Log.d("wzg","已扫描到蓝牙,开始连接bleDevice=="+result.getName());
                // Connection starts from inside the scan callback, for each device the scan
                // reports.
                ClickConnect(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList)
            {

            }
        });
    }

    private void ClickConnect(BleDevice bleDevice){
        // Already-connected devices are skipped; the scan is cancelled first so that no further
        // devices trigger more connects.
        if (!BleManager.getInstance().isConnected(bleDevice))
        {
           BleManager.getInstance().cancelScan();
           connect(bleDevice);
        }
    }

    private void connect(final BleDevice bleDevice)
    {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback()
        {
            @Override
            public void onStartConnect()
            {
                Log.d("wzg","开始连接bleDevice");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception)
            {
                Log.d("wzg","exception="+exception.toString());
                // The failed device is disconnected to release it before the listener hears
                // CONNECT_FAIL.
                BleManager.getInstance().disconnect(bleDevice);
                if (mBleConfigResult != null)
                {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.CONNECT_FAIL);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status)
            {

                // Stored before anything else so that writes issued from the listener's
                // CONNECT_SUCCESS handler already have a target.
                mBleDevice = bleDevice;
                BleManager.getInstance().cancelScan();

                Log.d("wzg","连接成功");
                if (mBleConfigResult != null)
                {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.CONNECT_SUCCESS);
                }

                // Without this subscription neither the 0xB0 success report nor the Wi-Fi list
                // replies would ever reach onCharacteristicChanged.
                zcnotify(bleDevice, UUID_SERVICE, UUID_NOT);


            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status)
            {

                // Only reported to the listener; mBleDevice is left as it was.
                if (mBleConfigResult != null)
                {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.DISCONNECTED);
                }
            }
        });
    }


    public void sendWifiConfig(){
        inputfireData();
    }

    /**
     * 蓝牙写wifi名称，密码等
     */
    private void inputfireData()
    {
        Log.d("wzg","开始发送数据");
        // The fields are copied now, so a later setWifiCoinfig call cannot alter a sequence
        // already under way.
        final String wifiName1 = wifiName;
        final String pwd = wifiPasswd;
        final String mac = MAC;
        final String userid = Userid;
        // Each send is posted 100 ms after the previous runnable ends, keeping the order ssid(1),
        // password(2), user id(3), mac(4); the index tells the device which field the frames
        // carry.
        mHandler .postDelayed(new Runnable()
        {
            public void run()
            {
                Log.d("wzg","开始发送数据 1");
                sendBleData(wifiName1, 1);
                mHandler .postDelayed(new Runnable()
                {
                    public void run()
                    {
                        Log.d("wzg","开始发送数据 2");
                        sendBleData(pwd, 2);
                        mHandler .postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                Log.d("wzg","开始发送数据 3");
                                sendBleData(userid, 3);
                                mHandler .postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        Log.d("wzg","开始发送数据 4");
                                        sendBleData(mac, 4);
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
     * Reassembly state for multi-package list replies, kept across notifications.
     */
    int mTempLength;
    ArrayList<byte[]> mTemplist;
    /**
     * wifilist
     */
    private void parseWifiList(byte[] data){
        // Each reply is at least 20 bytes: [3] holds the package total, [4] the package number,
        // [5] the payload length, the payload starts at 6 and [19] holds the checksum.
        if (data == null || data.length < 20 || mWifilist == null) {
            return;
        }
        Log.w("parseWifiList", "list size="+data[1]);
        Log.w("parseWifiList", "current count ="+data[2]);
        byte packageSum = data[3];
        Log.w("parseWifiList", "packageSum ="+packageSum);
        byte packageCount = data[4];
        Log.w("parseWifiList", "packagecount ="+packageCount);
        byte dataLength = data[5];
        Log.w("parseWifiList", "dataLength ="+dataLength);
        // A byte above 127 reads as negative, and a payload must fit in the frame: with 20 bytes,
        // a length of 14 passes (6+14=20) but 15 is rejected.
        if (dataLength < 0 || 6 + dataLength > data.length) {
            return;
        }
        byte checksum = data[19];
        int wifiCounter = 0;
        // The sum of the first 19 bytes is only logged beside the checksum byte; a mismatch does
        // not reject the frame.
        for (int loops = 0; loops < 19; loops ++){
            wifiCounter  = wifiCounter + data[loops];
        }
        Log.w("parseWifiList", (wifiCounter & 0xff)+"=checksum ="+checksum);

        // 只有一包
        if(packageSum == 0){
            // A package total of 0 means the whole payload is in this frame, so it is stored at
            // once as a hex string.
            byte[] rest_bt = new byte[(int) dataLength];
            System.arraycopy(data, 6+0, rest_bt, 0, dataLength);
            String rest_str = HexUtil.formatHexString(rest_bt);
            Log.w("parseWifiList", "=wifi=all="+rest_str);
            mWifilist.add(rest_str);
            return;
        }
        // Package 1 starts a new assembly and drops any unfinished one; a later package with no
        // package 1 before it is ignored below.
        if(packageCount == 01){
            mTemplist = new ArrayList<byte[]>();
            mTempLength = 0;
        }
        if (mTemplist == null) {
            return;
        }
        mTempLength += dataLength;
        byte[] rest_bt = new byte[(int) dataLength];
        System.arraycopy(data, 6+0, rest_bt, 0, dataLength);
        mTemplist.add(rest_bt);

        Log.w("parseWifiList", packageCount+"=wifi="+HexUtil.formatHexString(rest_bt));
        // The assembly completes when the package number reaches the total: with a total of 3,
        // packages 1 and 2 are stored and package 3 triggers the join.
        if(packageSum != packageCount){
            return;
        }
        // 组成一包
        byte[] all = new byte[mTempLength];
        int start = 0;
        for(byte[] temp:mTemplist){
            System.arraycopy(temp, 0, all, start, temp.length);
            start += temp.length;
        }
        // Decoded with the platform charset for logging only; the list receives the hex form
        // below.
        String aString = new String(all);;
        Log.w("parseWifiList", "=wifi=all=s="+aString);
        String rest_str2 = HexUtil.formatHexString(all);
        Log.w("parseWifiList", "=wifi=all="+rest_str2);
        mWifilist.add(rest_str2);
    }

    /**
     * 讲指定字符串全部发送到蓝牙
     */
    final void sendBleData(String configStr, int index)
    {
        // The platform default charset decides the bytes, and so the frame count, for non-ASCII
        // text.
        byte[] configBytes = configStr.getBytes();
        int counter = configBytes.length;
        // Integer division happens before ceil, so dis is floor(length/14), the number of the last
        // frame; 20 bytes give dis 1 and frames of 14 and 6 bytes.
        double dis = Math.ceil(counter/14);  // 需要分发的包数
        // The loop runs dis+1 times: a 28-byte value sends 14, 14 and then a frame with length 0,
        // and an empty string sends one frame with length 0.
        for(int j = 0; j <= dis; j++){  // 逐包发送
            int start = j*14;
           
            byte[] sendData = new byte[14]; // 真实数据
            byte[] bytes;
            if(j != dis){
                bytes = Arrays.copyOfRange(configBytes, start, start+14);
            }else{
                bytes = Arrays.copyOfRange(configBytes, start, counter);
            }
                System.arraycopy(bytes, 0, sendData, 0, bytes.length);

            // Frame layout: 0xa0, field index, last frame number, this frame number, payload
            // length, 14 payload bytes padded with zeros, checksum.
            byte[] real = new byte[20];
            real[0] = (byte) 0xa0;
            real[1] = (byte) index;
            real[2] = (byte) dis;
            real[3] = (byte) j;
            real[4] = (byte) bytes.length;   // 每包长度



            System.arraycopy(sendData, 0, real, 5, 14);

            int sum = 0;
            for (int counters = 0; counters < 19; counters++)
            {
                sum = sum + (int) real[counters];
            }
            // The checksum is the negated sum of the signed bytes 0 to 18, so all 20 bytes add up
            // to 0 mod 256: a sum of 0x1A3 gives 0x5D, and 0xA3+0x5D=0x100.
            int checksum = 0 - sum;
            real[19] = (byte) checksum;

            write(mBleDevice, UUID_SERVICE, UUID_WRITE, real);
            Log.d("wzg", "发送的数据:" + HexUtil.formatHexString(real, true));
            try
            {
                // Sleeps 100 ms between frames on the handler's thread, which holds back the next
                // posted field until this one is fully sent.
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }



    private void write(BleDevice bleDevice, String service, String characteristic, byte[] sendData)
    {


        // Each frame that fails triggers its own WRITE_ERROR, so one value can report several; a
        // successful write is only logged.
        BleManager.getInstance().write(bleDevice, service, characteristic, sendData, new BleWriteCallback()
        {
            @Override
            public void onWriteFailure(BleException exception)
            {
                Log.d("wzg","发送数据BleException =" +exception.toString());
                if (mBleConfigResult != null)
                {
                    mBleConfigResult.onBleConfigResult(BleConfigResultEnum.WRITE_ERROR);
                }
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                Log.d("wzg","发送数据 current=" +current);
            }
        });
    }
    /**
     * 打开通知操作
     */
    private void zcnotify(final BleDevice bleDevice, final String service, final String characteristic)
    {

        BleManager.getInstance().notify(
                bleDevice,
                service,
                characteristic,
                new BleNotifyCallback()
                {

                    @Override
                    public void onNotifySuccess()
                    {
                        Log.d("wzg","监听onNotifyFailure=");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception)
                    {
                      Log.d("wzg","onNotifyFailure=" +exception.toString());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data)
                    {
                        // Empty notifications are dropped before data[0] is read.
                        if (data == null || data.length == 0) {
                            return;
                        }
                        // Masking makes the byte unsigned, so 0xb0 compares as 176 rather than as
                        // a negative value.
                        int start=0xff&data[0];
                        // 0xB0 01 is the board's report that it joined the network
                        if (mBleConfigResult != null && start == 0xb0 && data.length > 1 && data[1] == 1)
                        {
                            mBleConfigResult.onBleConfigResult(BleConfigResultEnum.SUCCESS);
                        }
                        // Frames starting with 0xc0 are replies to the getWifiList request.
                        if(start==0xc0){
                            parseWifiList(data);
                        }


                    }

                });




    }



    /**
     * 停止使用
     */
    public void stopBleWifiLib()
    {

        // Clears pending posts so that a send sequence in progress stops at the next field.
        if(mHandler!=null)mHandler.removeCallbacksAndMessages(null);
        try
        {
            // Exceptions from BleManager are printed, not thrown; mBleDevice and the listener stay
            // set.
            if(mBleDevice!=null)BleManager.getInstance().disconnect(mBleDevice);
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().disconnectAllDevice();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }





}
