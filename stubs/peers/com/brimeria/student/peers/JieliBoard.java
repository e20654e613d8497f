package com.brimeria.student.peers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A JIELI board (service 0000ffff, write ff01, notify ff02). Frames end with a checksum byte that
 * makes the sum of all their bytes 0.
 * <ul>
 * <li>0xC0 request: per network one 0xC0 frame series {@code c0 listSize entry packageSum package
 * length data(13) checksum} carrying "name|BSSID|signal"; packageSum is 0 when one frame holds it.</li>
 * <li>0xA0 frames {@code a0 field total index length data(14) checksum} carry name (1), password (2),
 * uid (3) and MAC (4); a bad checksum gets {@code a0 00 field}, the resend request. With all four in
 * the board answers 0xB0 01 (joined), 02 (wrong password) or 03 (network not seen).</li>
 * </ul>
 * It notifies only once the app has enabled notifications on ff02.
 */
public class JieliBoard extends Board {
    public static final String SERVICE = "0000ffff-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int FRAME_DATA = 13;

    private final Map<Integer, ByteArrayOutputStream> fields = new HashMap<>();
    private BluetoothGattCharacteristic notify;

    public JieliBoard(String name, String mac, int rssi) {
        super(name, mac, rssi);
    }

    @Override
    protected BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new Characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        fields.clear();
        return service;
    }

    @Override
    protected byte[] onWrite(BluetoothGattCharacteristic characteristic, byte[] frame) {
        if ((frame[0] & 0xff) == 0xc0) {
            sendWifiList();
        } else if ((frame[0] & 0xff) == 0xa0 && frame.length == 20) {
            receiveField(frame);
        }
        return frame;
    }

    private void sendWifiList() {
        for (int entry = 1; entry <= networks.size(); entry++) {
            Wifi wifi = networks.get(entry - 1);
            byte[] text = (wifi.ssid + "|" + wifi.bssid + "|" + wifi.signal).getBytes(StandardCharsets.UTF_8);
            int packages = (text.length + FRAME_DATA - 1) / FRAME_DATA;
            for (int p = 1; p <= packages; p++) {
                byte[] frame = new byte[20];
                frame[0] = (byte) 0xc0;
                frame[1] = (byte) networks.size();
                frame[2] = (byte) entry;
                frame[3] = (byte) (packages == 1 ? 0 : packages);
                frame[4] = (byte) (packages == 1 ? 0 : p);
                int length = Math.min(FRAME_DATA, text.length - (p - 1) * FRAME_DATA);
                frame[5] = (byte) length;
                System.arraycopy(text, (p - 1) * FRAME_DATA, frame, 6, length);
                send(withChecksum(frame));
            }
        }
    }

    private void receiveField(byte[] frame) {
        int field = frame[1];
        if (checksum(frame) != 0) {
            send(withChecksum(new byte[]{(byte) 0xa0, 0, (byte) field, 0, 0}));
            return;
        }
        int total = frame[2], index = frame[3];
        if (index <= 1) fields.put(field, new ByteArrayOutputStream());
        ByteArrayOutputStream data = fields.get(field);
        if (data == null) return;
        data.write(frame, 5, frame[4]);
        if (index == total && fields.keySet().containsAll(Arrays.asList(1, 2, 3, 4))) {
            Wifi wifi = network(text(1));
            int result = wifi == null ? 3 : wifi.password.equals(text(2)) ? 1 : 2;
            send(withChecksum(new byte[]{(byte) 0xb0, (byte) result, 0, 0, 0}));
            fields.clear();
        }
    }

    /** A field's text: the data bytes that its frames' lengths give. */
    private String text(int field) {
        return new String(fields.get(field).toByteArray(), StandardCharsets.UTF_8);
    }

    static int checksum(byte[] frame) {
        int sum = 0;
        for (byte b : frame) sum += b;
        return sum & 0xff;
    }

    static byte[] withChecksum(byte[] frame) {
        frame[frame.length - 1] = 0;
        frame[frame.length - 1] = (byte) -checksum(frame);
        return frame;
    }

    /** Notifies the frame on ff02, after what the app is doing now, while notifications are on. */
    private void send(byte[] frame) {
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        handler.post(() -> {
            if (shadowOf(gatt).isConnected()) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
        });
    }
}
