/*
 * Wraps the FastBle BleManager in a lazily created singleton and fans each library callback out to
 * lists of registered listeners. scan, connect, startNotify and write add the caller's listener to
 * the matching list, then hand BleManager one internal relay callback, so every registered
 * listener of that kind receives every event, not only the caller's own. The relays loop over a
 * copy of their list, so a listener may remove itself while being notified. The connection relay
 * also tracks the connected device in mBleDevice and stores timestamps in BleDataUtils for
 * duration logs. Reads bypass the relays, and release empties all four lists.
 */
package com.fenbetia.blewifilib;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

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

import java.util.ArrayList;
import java.util.List;

public class Ble {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private  static volatile Ble  sinstance;

    /**
     * Set by the connection relay on success and cleared only when that same device disconnects.
     */
    public BleDevice mBleDevice;

    ArrayList<BleScanCallback> mBleScanCallBackList = new ArrayList<>();
    /**
     * Relay handed to BleManager.scan; each event is forwarded to every listener in
     * mBleScanCallBackList.
     */
    private BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {

            isScaning = true;

            // Looping over a copy lets a listener call removeBleScanCallBack from inside its
            // callback without a ConcurrentModificationException.
            for (BleScanCallback bleScanCallback : new ArrayList<>(mBleScanCallBackList)) {

                bleScanCallback.onScanStarted(success);

            }

        }

        @Override
        public void onScanning(BleDevice result) {

            for (BleScanCallback bleScanCallback : new ArrayList<>(mBleScanCallBackList)) {

                bleScanCallback.onScanning(result);

            }

        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {

            isScaning = false;

            for (BleScanCallback bleScanCallback : new ArrayList<>(mBleScanCallBackList)) {

                bleScanCallback.onScanFinished(scanResultList);

            }

        }

        @Override
        public void onLeScan(BleDevice bleDevice) {

            // Runs the library's default handling before forwarding.
            super.onLeScan(bleDevice);

            for (BleScanCallback bleScanCallback : new ArrayList<>(mBleScanCallBackList)) {

                bleScanCallback.onLeScan(bleDevice);

            }

        }
    };

    /**
     * Entries come from addBleWriteCallBack, which skips null and duplicate callbacks.
     */
    ArrayList<BleWriteCallback> mBleWriteCallbackList = new ArrayList<>();
    /**
     * Relay passed to every BleManager.write call, so each write's progress and failures reach all
     * registered write listeners.
     */
    private BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {

            for (BleWriteCallback bleWriteCallback : new ArrayList<>(mBleWriteCallbackList)) {

                bleWriteCallback.onWriteSuccess(current, total, justWrite);

            }

        }

        @Override
        public void onWriteFailure(BleException exception) {

            // The failure is logged before it is forwarded.
            BleLogUtils.e("okmin", exception.toString());

            for (BleWriteCallback bleWriteCallback : new ArrayList<>(mBleWriteCallbackList)) {

                bleWriteCallback.onWriteFailure(exception);

            }

        }
    };

    /**
     * Filled by startNotify; entries stay until removed or released.
     */
    ArrayList<BleNotifyCallback> mBleNotifyCallbackList = new ArrayList<>();
    /**
     * Relay for notifications on the fixed characteristic; every incoming packet goes to all
     * registered listeners.
     */
    private BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {

            BleLogUtils.e("okmin", "onNotifySuccess");

            for (BleNotifyCallback bleNotifyCallback : new ArrayList<>(mBleNotifyCallbackList)) {

                bleNotifyCallback.onNotifySuccess();

            }

        }

        @Override
        public void onNotifyFailure(BleException exception) {

            BleLogUtils.e("okmin", "onNotifyFailure");

            for (BleNotifyCallback bleNotifyCallback : new ArrayList<>(mBleNotifyCallbackList)) {

                bleNotifyCallback.onNotifyFailure(exception);

            }

        }

        @Override
        public void onCharacteristicChanged(byte[] data) {

            // Logs each packet as spaced hex before dispatch.
            BleLogUtils.e("okmin", "onCharacteristicChanged=" + HexUtil.formatHexString(data, true));

            for (BleNotifyCallback bleNotifyCallback : new ArrayList<>(mBleNotifyCallbackList)) {
                bleNotifyCallback.onCharacteristicChanged(data);
            }

        }
    };

    ArrayList<BleGattCallback> mBleGattCallbackList = new ArrayList<>();
    /**
     * Relay given to BleManager.connect; it updates mBleDevice and the BleDataUtils timestamps
     * before forwarding.
     */
    BleGattCallback mBleGattCallback = new BleGattCallback() {

        @Override
        public void onStartConnect() {

            BleLogUtils.e("开始连接");

            for (BleGattCallback bleGattCallback : new ArrayList<>(mBleGattCallbackList)) {
                bleGattCallback.onStartConnect();
            }

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

            BleLogUtils.e("蓝牙时长", "连接失败");

            for (BleGattCallback bleGattCallback : new ArrayList<>(mBleGattCallbackList)) {
                bleGattCallback.onConnectFail(bleDevice,exception);
            }

        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

            // Kept so later callers can reach the connected device through mBleDevice.
            mBleDevice = bleDevice;

            // The logged duration is (test_2 - test_1) / 1000.0F seconds, e.g. stamps 1500 ms
            // apart log 1.5.
            BleDataUtils.test_2 = System.currentTimeMillis();

            BleLogUtils.e("蓝牙时长","连接成功--蓝牙连接成功时长=" + (BleDataUtils.test_2 - BleDataUtils.test_1) / 1000.0F);

            for (BleGattCallback bleGattCallback : new ArrayList<>(mBleGattCallbackList)) {
                bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
            }

        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            // Only a disconnect of the stored device clears it; a disconnect of another device
            // leaves mBleDevice unchanged.
            if (device.equals(mBleDevice)) {
                mBleDevice = null;
            }

            // test_4 is compared with test_3 for the disconnect log and with test_0 for the
            // total-time log.
            BleDataUtils.test_4 = System.currentTimeMillis();

            BleLogUtils.e("蓝牙时长", isActiveDisConnected+"断开连接"+"--断开连接="+(BleDataUtils.test_4 - BleDataUtils.test_3) / 1000.0F);
            BleLogUtils.e("蓝牙时长", "总时长=" + (BleDataUtils.test_4 - BleDataUtils.test_0) / 1000.0F);
            for (BleGattCallback bleGattCallback : new ArrayList<>(mBleGattCallbackList)) {
                bleGattCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
            }

        }


    };



    private Ble(){}


    public void init(Application app)
    {

        BleManager.getInstance().init(app);

    }


    /**
     * The unlocked check skips locking once created; the check inside the lock stops two threads
     * that both saw null from building two instances.
     */
    public static Ble getInstance(){

        if (sinstance == null) {
            synchronized (Ble.class){
                if (sinstance == null) {
                    sinstance = new Ble();
                }
            }
        }

        return sinstance;

    }

    public BleManager getBleManager(){
        return BleManager.getInstance();
    }

    /**
     * 初始化蓝牙配置
     */
    public void initScanRule(BleScanRuleConfig ruleConfig)
    {

        BleManager.getInstance().initScanRule(ruleConfig);

    }

    /**
     * Duplicates are ignored by equals; null is not rejected.
     */
    public void addBleGattCallback(BleGattCallback bleGattCallback){

        if (!mBleGattCallbackList.contains(bleGattCallback)) {
            mBleGattCallbackList.add(bleGattCallback);
        }

    }

    /**
     * Returns false in every case, whether or not the callback was added.
     */
    public boolean addBleNotifyCallback(BleNotifyCallback bleNotifyCallback){

        if (!mBleNotifyCallbackList.contains(bleNotifyCallback)) {
            mBleNotifyCallbackList.add(bleNotifyCallback);
        }

        return false;

    }

    /**
     * 添加蓝牙扫描回调
     * @return 回调为空时返回 true
     */
    public boolean addBleScanCallback(BleScanCallback mBleScanCallback){

        // A true result makes scan return without starting a scan.
        if (null == mBleScanCallback) {
            return true;
        }

        if (!mBleScanCallBackList.contains(mBleScanCallback)) {
            mBleScanCallBackList.add(mBleScanCallback);
        }

        return false;

    }

    /**
     * 添加蓝牙写回调
     * @return 设备为空时返回 true
     */
    public boolean addBleWriteCallBack(BleDevice bleDevice, BleWriteCallback bleWriteCallback){

        // A null device returns true so both write overloads return before calling BleManager; the
        // callback is not registered then.
        if (null == bleDevice) {
            return true;
        }

        // A null callback is skipped, yet the write still proceeds and reports through the relay.
        if (null != bleWriteCallback && !mBleWriteCallbackList.contains(bleWriteCallback)) {
            mBleWriteCallbackList.add(bleWriteCallback);
        }

        return false;

    }

    /**
     * 释放所有回调
     */
    public void release() {
        // Only the listener lists are emptied; BleManager's scan, connection and notify state are
        // left as they are.
        mBleScanCallBackList.clear();
        mBleWriteCallbackList.clear();
        mBleNotifyCallbackList.clear();
        mBleGattCallbackList.clear();
    }


    /**
     * Removal uses equals and does nothing when the callback is absent.
     */
    public void removeConnectCallBack(BleGattCallback bleGattCallback){

        mBleGattCallbackList.remove(bleGattCallback);

    }

    public void removeBleScanCallBack(BleScanCallback bleScanCallback){

        mBleScanCallBackList.remove(bleScanCallback);

    }

    public void removeBleWriteCallback(BleWriteCallback bleWriteCallBack){

        mBleWriteCallbackList.remove(bleWriteCallBack);

    }

    public void removeBleNotifyCallback(BleNotifyCallback bleNotifyCallback){

        // The removal result and remaining list size are logged together.
        boolean  remove = mBleNotifyCallbackList.remove(bleNotifyCallback);

        BleLogUtils.e(mBleNotifyCallbackList.size()+"接受监听移除失败"+remove);

    }

    public void startNotify(BleDevice bleDevice,BleNotifyCallback mBleNotifyCallback) {

        // The listener is added before the null check, so it stays registered even when no notify
        // is started.
        addBleNotifyCallback(mBleNotifyCallback);

        if (bleDevice == null) {
            return;
        }

        // Passes the relay, not the caller's callback, for the fixed service and characteristic
        // UUIDs.
        BleManager.getInstance().notify(
                bleDevice,
                "0000ff01-0000-1000-8000-00805f9b34fb",
                "00002a0d-0000-1000-8000-00805f9b34fb",
                this.mBleNotifyCallback);

    }


    /**
     * The caller's callback goes straight to BleManager and is not stored in any list.
     */
    public void startRead(BleDevice bleDevice, BleReadCallback mBleReadCallback) {
        if (bleDevice == null) {
            return;
        }

        BleManager.getInstance().read(
                bleDevice,
                "0000ff01-0000-1000-8000-00805f9b34fb",
                "00002a0d-0000-1000-8000-00805f9b34fb",
                mBleReadCallback);

    }


    /**
     * The hex string is converted by HexUtil.hexStringToBytes, e.g. "0A1B" becomes the two bytes
     * 0x0A and 0x1B.
     */
    public void write(String hexString, BleDevice bleDevice, BleWriteCallback bleWriteCallback) {

        if (addBleWriteCallBack(bleDevice, bleWriteCallback)) {
            return;
        }

        BleManager.getInstance().write(
                bleDevice,
                "0000ff01-0000-1000-8000-00805f9b34fb",
                "00002a0d-0000-1000-8000-00805f9b34fb",
                HexUtil.hexStringToBytes(hexString),
                this.mBleWriteCallback);

    }

    public void write(byte[]  bytes, BleDevice bleDevice, BleWriteCallback bleWriteCallback) {

        if (addBleWriteCallBack(bleDevice, bleWriteCallback)) {
            return;
        }

        // false turns off FastBle's packet splitting, so the bytes are sent as given, unlike the
        // hex overload, which uses the library default.
        BleManager.getInstance().write(
                bleDevice,
                "0000ff01-0000-1000-8000-00805f9b34fb",
                "00002a0d-0000-1000-8000-00805f9b34fb",
                bytes,false,
                this.mBleWriteCallback);

    }






    /**
     * Written only by the scan relay: true on scan start, false on scan finish.
     */
    private boolean  isScaning = false;

    /**
     * Each call with a non-null callback starts a new BleManager scan; a null callback starts
     * nothing.
     */
    public void scan(BleScanCallback mBleScanCallback) {

        if (addBleScanCallback(mBleScanCallback)) {
            return;
        }

        BleLogUtils.e("真正开始蓝牙扫描");

        BleManager.getInstance().scan(this.mBleScanCallback);

    }

    /**
     * The device is not null-checked here; the callback is registered before connecting.
     */
    public void connect(BleDevice device, BleGattCallback mBleGattCallback){
        addBleGattCallback(mBleGattCallback);
        BleManager.getInstance().connect(device,this.mBleGattCallback);
    }


}
