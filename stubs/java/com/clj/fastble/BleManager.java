package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * FastBle replacement (the library is not served): scanning, connecting, writing, notifying and
 * reading over Android's Bluetooth LE API. Every callback reaches the caller on the main thread.
 */
@SuppressLint("MissingPermission")
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private Scan scan;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * The argument is ignored and nothing is logged, unlike FastBle, where this switches the
     * library's logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        if (time > 0) connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        if (timeout > 0) operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to turn Bluetooth on. */
    public void enableBluetooth() {
        if (context == null) return;
        // Asks the user through the system's enable request, unlike FastBle, which turns the
        // adapter on directly.
        context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scan != null) {
            callback.onScanStarted(false);
            return;
        }
        scan = new Scan(scanner, callback);
        callback.onScanStarted(true);
        // Scans with no filters and uses only the rule's timeout, unlike FastBle, which also
        // filters results by the rule's service UUIDs, names and MAC.
        scanner.startScan(null, new ScanSettings.Builder().build(), scan);
        if (scanRule.getScanTimeOut() > 0) handler.postDelayed(this::cancelScan, scan, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        Scan current = scan;
        if (current == null) return;
        scan = null;
        handler.removeCallbacksAndMessages(current);
        try {
            current.scanner.stopScan(current);
        } catch (RuntimeException ignored) {
            // the adapter was turned off under the scan
        }
        current.callback.onScanFinished(current.found);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            return null;
        }
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) old.close();
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        connection.connect();
        return connection.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection == null ? null : connection.gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection != null) connection.disconnect();
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) connection.disconnect();
    }

    public boolean requestConnectionPriority(BleDevice bleDevice, int priority) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        return gatt != null && gatt.requestConnectionPriority(priority);
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        if (characteristic == null || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            fail(callback, BleException.ERROR_CODE_OTHER, "this characteristic not support notify!");
            return;
        }
        if (!connection.gatt.setCharacteristicNotification(characteristic, true)) {
            fail(callback, BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail");
            return;
        }
        connection.notifies.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            handler.post(callback::onNotifySuccess);
            return;
        }
        connection.pendingDescriptor = callback;
        int status = connection.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (status != BluetoothGatt.GATT_SUCCESS && connection.pendingDescriptor == callback) {
            connection.pendingDescriptor = null;
            connection.notifies.remove(characteristic.getUuid());
            fail(callback, BleException.ERROR_CODE_GATT, "gatt writeDescriptor fail");
        }
    }

    public void read(BleDevice bleDevice, String serviceUuid, String readUuid, BleReadCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, readUuid);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            handler.post(() -> callback.onReadFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support read!")));
            return;
        }
        connection.reads.put(characteristic.getUuid(), callback);
        Runnable timeout = () -> {
            if (connection.reads.remove(characteristic.getUuid()) == callback) {
                callback.onReadFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        };
        handler.postDelayed(timeout, callback, operateTimeout);
        if (!connection.gatt.readCharacteristic(characteristic) && connection.reads.get(characteristic.getUuid()) == callback) {
            connection.reads.remove(characteristic.getUuid());
            handler.removeCallbacksAndMessages(callback);
            handler.post(() -> callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt readCharacteristic fail")));
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        write(bleDevice, serviceUuid, writeUuid, data, true, callback);
    }

    /** With split set, data longer than the split size goes out in packets of that size, one after another. */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, boolean split, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        if (data == null || data.length == 0) {
            writeFailed(callback, BleException.ERROR_CODE_OTHER, "the data to be written is empty");
        } else if (characteristic == null || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            writeFailed(callback, BleException.ERROR_CODE_OTHER, "this characteristic not support write!");
        } else {
            List<byte[]> packets = new ArrayList<>();
            int size = split ? splitWriteNum : data.length;
            for (int i = 0; i < data.length; i += size) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
            }
            new Write(connection, characteristic, packets, callback).next();
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    private void fail(BleNotifyCallback callback, int code, String description) {
        handler.post(() -> callback.onNotifyFailure(new BleException(code, description)));
    }

    private void writeFailed(BleWriteCallback callback, int code, String description) {
        if (callback != null) handler.post(() -> callback.onWriteFailure(new BleException(code, description)));
    }

    private final class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
            handler.post(() -> {
                if (scan != this) return;
                callback.onLeScan(device);
                if (!found.contains(device)) {
                    found.add(device);
                    callback.onScanning(device);
                }
            });
        }
    }

    /** One packet in flight at a time; the next goes when the last is confirmed. */
    private final class Write {
        final Connection connection;
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int current = 0;

        Write(Connection connection, BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.connection = connection;
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        void next() {
            byte[] packet = packets.get(current);
            connection.writes.put(characteristic.getUuid(), this);
            handler.postDelayed(() -> done(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"), this, operateTimeout);
            int type = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            if (connection.gatt.writeCharacteristic(characteristic, packet, type) != BluetoothGatt.GATT_SUCCESS) {
                done(BleException.ERROR_CODE_GATT, "gatt writeCharacteristic fail");
            }
        }

        void written(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                done(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status=" + status);
                return;
            }
            handler.removeCallbacksAndMessages(this);
            connection.writes.remove(characteristic.getUuid());
            byte[] packet = packets.get(current++);
            int number = current;
            handler.post(() -> {
                if (callback != null) callback.onWriteSuccess(number, packets.size(), packet);
                if (number < packets.size() && connection.connected) next();
            });
        }

        void done(int code, String description) {
            handler.removeCallbacksAndMessages(this);
            if (connection.writes.get(characteristic.getUuid()) == this) connection.writes.remove(characteristic.getUuid());
            writeFailed(callback, code, description);
        }
    }

    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final Map<UUID, BleReadCallback> reads = new HashMap<>();
        final Map<UUID, Write> writes = new HashMap<>();
        BleNotifyCallback pendingDescriptor;
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(() -> failed(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")), this, connectOverTime);
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String uuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        }

        void disconnect() {
            activeDisconnect = true;
            handler.removeCallbacksAndMessages(this);
            if (connected) {
                gatt.disconnect();
            } else {
                connections.remove(device.getMac(), this);
                close();
            }
        }

        void close() {
            connected = false;
            handler.removeCallbacksAndMessages(this);
            if (gatt != null) gatt.close();
        }

        /** Connecting failed or timed out: try again while retries are left, else report it. */
        void failed(BleException exception) {
            if (connections.get(device.getMac()) != this) return;
            close();
            if (!activeDisconnect && retries < reConnectCount) {
                retries++;
                handler.postDelayed(this::connect, this, reConnectInterval);
            } else {
                connections.remove(device.getMac(), this);
                callback.onConnectFail(device, exception);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) failed(new BleException(BleException.ERROR_CODE_GATT, "GATT discover services exception occurred!"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasConnected = connected;
                    if (!wasConnected) {
                        failed(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status=" + status));
                        return;
                    }
                    connections.remove(device.getMac(), this);
                    close();
                    callback.onDisConnected(activeDisconnect, device, gatt, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed(new BleException(BleException.ERROR_CODE_GATT, "GATT discover services exception occurred!"));
                    return;
                }
                handler.removeCallbacksAndMessages(this);
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Write write = writes.get(characteristic.getUuid());
            if (write != null) write.written(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            BleReadCallback read = reads.remove(characteristic.getUuid());
            if (read == null) return;
            handler.removeCallbacksAndMessages(read);
            byte[] data = value == null ? new byte[0] : value.clone();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    read.onReadSuccess(data);
                } else {
                    read.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status=" + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notify = notifies.get(characteristic.getUuid());
            byte[] data = value.clone();
            if (notify != null) handler.post(() -> notify.onCharacteristicChanged(data));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = pendingDescriptor;
            pendingDescriptor = null;
            if (notify == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(notify::onNotifySuccess);
            } else {
                notifies.remove(descriptor.getCharacteristic().getUuid());
                fail(notify, BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status=" + status);
            }
        }
    }
}
