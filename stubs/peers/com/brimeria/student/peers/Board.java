package com.brimeria.student.peers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The other end of the app's Bluetooth link: a Wi-Fi board with a name, MAC and signal. In range,
 * it shows up in scans (the scanner shadow) and accepts connections (the device shadow's gatt
 * connection interceptor), offering its service; subclasses speak its Wi-Fi protocol.
 */
public abstract class Board {
    public final String name;
    public final String mac;
    public final int rssi;
    public final List<Wifi> networks = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected BluetoothGatt gatt;
    private ScanResult advertisement;

    protected Board(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    /** The service the board offers on a new connection. */
    protected abstract BluetoothGattService service();

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void putInRange() {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            BluetoothGattService service = service();
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
            handler.post(() -> shadowOf(newGatt).notifyConnection(mac));
        });
        advertisement = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(advertisement);
    }

    /** Out of range: later scans no longer see the board (the scanner shadow has no call for it). */
    public void leaveRange() throws ReflectiveOperationException {
        Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
        results.setAccessible(true);
        ((Set<?>) results.get(shadowOf(adapter().getBluetoothLeScanner()))).remove(advertisement);
    }

    protected Wifi network(String ssid) {
        for (Wifi wifi : networks) {
            if (wifi.ssid.equals(ssid)) return wifi;
        }
        return null;
    }

    /** A characteristic whose writes reach the board. */
    protected class Characteristic extends BluetoothGattCharacteristic {
        public Characteristic(String uuid, int properties) {
            super(UUID.fromString(uuid), properties, PERMISSION_READ | PERMISSION_WRITE);
            super.setValue(new byte[0]);
        }

        @Override
        public boolean setValue(byte[] value) {
            return super.setValue(onWrite(this, value));
        }
    }

    /** Handles what the app wrote; returns the characteristic's new value. */
    protected abstract byte[] onWrite(BluetoothGattCharacteristic characteristic, byte[] value);
}
