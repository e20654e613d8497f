/*
 * Tests the flutter_plugin_blue_tooth channel end to end. Each test gets a new Host, so it starts
 * with fresh Bluetooth singletons, an app, an engine and an empty message list. Tests put
 * simulated boards in range, invoke methods as Dart would, and check both the replies and the JSON
 * messages the plug-in sends towards Dart. host.pass advances phone time so scans, connections and
 * timeouts can run.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.brimeria.student.peers.JieliBoard;
import com.brimeria.student.peers.RealtekBoard;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.fenbetia.blewifilib.Ble;
import com.fenbetia.tlble.ChompBleWifiLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The Bluetooth plug-in's scan, connection, adapter state and release. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String CHANNEL = "flutter_plugin_blue_tooth";
    /**
     * A method that replies success(null) gives this list; singletonList is used because List.of
     * rejects a null element.
     */
    private static final List<Object> DONE = Collections.singletonList(null);
    private final Host host = new Host();

    private List<Object> call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void scanConnectsTheMatchingBoardUntilReleased() throws Exception {
        new JieliBoard("JL_WL_A1", "11:22:33:44:55:66", -50).putInRange();
        // Two boards are in range, but only JL_WL_A1 may reach Dart; the assertFalse below checks
        // that Speaker_X never appears in any message.
        new JieliBoard("Speaker_X", "33:44:55:66:77:88", -40).putInRange();
        assertEquals(DONE, call("startScanBLE", null));
        host.pass(5000);
        // Both messages must be among those sent; the RSSI arrives as a string.
        assertTrue(host.messages.contains("{\"type\":1,\"name\":\"JL_WL_A1\",\"rssi\":\"-50\"}"));
        assertTrue(host.messages.contains("{\"type\":4,\"state\":0,\"name\":\"JL_WL_A1\"}"));
        assertFalse(host.messages.toString().contains("Speaker_X"));
        assertEquals(List.of(true), call("isConnectBLE", null));
        // While connected, getWiFiSSID and getWifiMac answer with the board's name and MAC rather
        // than the empty strings they give before any connection.
        assertEquals(List.of("JL_WL_A1"), call("getWiFiSSID", null));
        assertEquals(List.of("11:22:33:44:55:66"), call("getWifiMac", null));

        assertEquals(DONE, call("releaseBLE", null));
        host.pass(500);
        assertEquals(List.of(false), call("isConnectBLE", null));
        // connectPeripheral reconnects by name without a new startScanBLE.
        assertEquals(DONE, call("connectPeripheral", java.util.Map.of("name", "JL_WL_A1")));
        host.pass(2000);
        assertEquals(List.of(true), call("isConnectBLE", null));
        // with no listener left, the board's type is still found and its notifications turned on
        BluetoothGattDescriptor config = BleManager.getInstance().getBluetoothGatt(ChompBleWifiLib.getInstanceSDK().mBleDevice)
                .getService(UUID.fromString(JieliBoard.SERVICE)).getCharacteristic(UUID.fromString(JieliBoard.NOTIFY))
                .getDescriptor(JieliBoard.CLIENT_CONFIG);
        // The board's client-configuration descriptor holds the notification-enable value, so the
        // plug-in wrote it during this second connection.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        // deallocBluetooth also ends the connection, as releaseBLE did above.
        assertEquals(DONE, call("deallocBluetooth", null));
        host.pass(500);
        assertEquals(List.of(false), call("isConnectBLE", null));
    }

    @Test
    public void aFailedConnectionScansAgainAndReconnects() throws Exception {
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HomeNet");
        ScanResult homeNet = new ScanResult();
        homeNet.SSID = "HomeNet";
        // 2412 MHz puts HomeNet in the 2.4 GHz band, and the phone reports being connected to it.
        homeNet.frequency = 2412;
        homeNet.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(home);
        shadowOf(host.app.getSystemService(WifiManager.class)).setScanResults(List.of(homeNet));
        JieliBoard board = new JieliBoard("JL_WL_A1", "11:22:33:44:55:66", -50);
        board.putInRange();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(board.mac);
        // The interceptor does nothing with the board's GATT connection.
        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        call("startScanBLE", null);
        host.pass(44000);
        // After 44 s, only the discovery message has been sent.
        assertEquals(List.of("{\"type\":1,\"name\":\"JL_WL_A1\",\"rssi\":\"-50\"}"), host.messages);
        // Putting the board in range again lets a later scan find it, and within 4 s the board is
        // connected.
        board.putInRange();
        host.pass(4000);
        assertTrue(host.messages.contains("{\"type\":4,\"state\":0,\"name\":\"JL_WL_A1\"}"));
        assertEquals(List.of(true), call("isConnectBLE", null));
    }

    @Test
    public void aListenerMayRemoveItselfWhileBeingCalled() throws Exception {
        List<String> finished = new ArrayList<>();
        class Listener extends BleScanCallback {
            final String name;

            Listener(String name) {
                this.name = name;
            }

            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                finished.add(name);
                // The once listener removes itself from inside its own onScanFinished.
                if (name.equals("once")) Ble.getInstance().removeBleScanCallBack(this);
            }
        }
        // A 1000 ms scan timeout lets the scan finish well within the 3000 ms passed.
        Ble.getInstance().initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(1000).build());
        Ble.getInstance().scan(new Listener("once"));
        Ble.getInstance().scan(new Listener("always"));
        host.pass(3000);
        // Both listeners were called exactly once, in the order they were added, so removal during
        // the callback neither skipped nor repeated anyone.
        assertEquals(List.of("once", "always"), finished);
    }

    @Test
    public void adapterStateReachesDart() throws Exception {
        assertEquals(List.of(true), call("isEnableBLE", null));
        host.bluetooth(false);
        assertEquals(List.of(false), call("isEnableBLE", null));
        host.bluetooth(true);
        host.pass(50);
        // One message per broadcast, in the order the adapter went off and on.
        assertEquals(List.of("{\"type\":0,\"state\":4}", "{\"type\":0,\"state\":5}"), host.messages);
    }

    @Test
    public void scanWithAdapterOffAsksToEnableAndDoesNotScan() throws Exception {
        new RealtekBoard("Ameba_1", "22:33:44:55:66:77", -60, false).putInRange();
        // The adapter is switched off directly, with no broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        call("startScanBLE", null);
        host.pass(1000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.app).getNextStartedActivity().getAction());
        // The plug-in asks the system to enable Bluetooth and sends nothing to Dart, although a
        // board is in range.
        assertEquals(List.of(), host.messages);
    }

    @Test
    public void scanNeedsBleAndLocation() {
        shadowOf(host.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        call("startScanBLE", null);
        assertEquals("请打开定位服务", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        call("startScanBLE", null);
        assertEquals("设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
        // Location is still off here, yet the toast is the BLE one and no settings activity
        // starts, so the BLE check comes before the location check.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void scanThatFindsNoBoardTimesOutAfter90Seconds() throws Exception {
        call("startScanBLE", null);
        host.pass(89000);
        assertEquals(List.of(), host.messages);
        host.pass(1500);
        // Nothing arrives by 89 s; by 90.5 s, exactly one timeout message with success false has
        // arrived.
        assertEquals(List.of("{\"type\":6,\"success\":false,\"message\":\"配网超时\"}"), host.messages);
    }

    @Test
    public void fixedAnswersAndUnknownMethods() {
        assertEquals(List.of("1.0"), call("getPlatformVersion", null));
        assertEquals(List.of("android无法获取"), call("getConnectedUUID", null));
        assertEquals(List.of(""), call("getWiFiSSID", null));
        assertEquals(List.of(""), call("getWifiMac", null));
        // Any unknown method replies notImplemented.
        assertEquals(List.of(Host.NOT_IMPLEMENTED), call("nope", null));
    }
}
