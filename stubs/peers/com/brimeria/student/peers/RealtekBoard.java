package com.brimeria.student.peers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.rtk.libbtconfigutil.BTConfigUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A Realtek board (service 0000ff01, characteristic 00002a0d, read and write). It answers each
 * command of the BTConfigUtil protocol; the value read after a write is the reply to it. The AP
 * profile carries band, encryption, name (32 bytes), BSSID (6) and the password with "uid" and the
 * user id behind it; the repeater status then reports connect status 4 (joined), 15 (wrong
 * password) or 2 (network not seen), with configure status 1.
 */
public class RealtekBoard extends Board {
    public static final String SERVICE = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC = "00002a0d-0000-1000-8000-00805f9b34fb";

    private final boolean has5G;
    private byte[] profile;

    public RealtekBoard(String name, String mac, int rssi, boolean has5G) {
        super(name, mac, rssi);
        this.has5G = has5G;
    }

    @Override
    protected BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new Characteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        return service;
    }

    @Override
    protected byte[] onWrite(BluetoothGattCharacteristic characteristic, byte[] command) {
        if (command.length < 2 || command[0] != BTConfigUtil.COMMAND) return new byte[0];
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(BTConfigUtil.REPLY);
        reply.write(command[1]);
        switch (command[1]) {
            case BTConfigUtil.BAND:
                reply.write(1);
                reply.write(has5G ? 1 : 0);
                break;
            case BTConfigUtil.SURVEY_2G:
            case BTConfigUtil.SURVEY_5G:
                boolean band5G = command[1] == BTConfigUtil.SURVEY_5G;
                List<Wifi> seen = networks.stream().filter(w -> w.band5G == band5G && (has5G || !band5G)).collect(Collectors.toList());
                reply.write(seen.size());
                for (Wifi wifi : seen) writeAP(reply, wifi.ssid, wifi.bssid, wifi);
                break;
            case BTConfigUtil.AP_PROFILE:
                profile = Arrays.copyOfRange(command, 2, command.length);
                reply.write(1);
                break;
            case BTConfigUtil.REPEATER_STATUS:
                reply.write(1);
                String ssid = text(2, 34);
                Wifi wifi = network(ssid);
                String password = text(40, profile.length);
                int uid = password.lastIndexOf("uid");
                password = uid < 0 ? password : password.substring(0, uid);
                writeAP(reply, ssid, wifi == null ? "00:00:00:00:00:00" : wifi.bssid, wifi);
                reply.write(wifi == null ? 2 : wifi.password.equals(password) ? 4 : 15);
                reply.write(1);
                break;
            default:
                return new byte[0];
        }
        return reply.toByteArray();
    }

    private String text(int from, int to) {
        int end = from;
        while (end < to && profile[end] != 0) end++;
        return new String(profile, from, end - from, StandardCharsets.UTF_8);
    }

    private static void writeAP(ByteArrayOutputStream out, String ssid, String bssid, Wifi wifi) {
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        out.write(name.length);
        out.write(name, 0, name.length);
        for (String part : bssid.split(":")) out.write(Integer.parseInt(part, 16));
        out.write(wifi == null ? 0 : wifi.signal + 100);
        out.write(wifi == null || wifi.password.isEmpty() ? 0 : 1);
    }
}
