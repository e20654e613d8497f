package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.brimeria.student.peers.JieliBoard;
import com.brimeria.student.peers.RealtekBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 1: the Bluetooth plug-in's scan, connection, adapter state and release. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String CHANNEL = "flutter_plugin_blue_tooth";
    private final Host host = new Host();

    private List<Object> call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void scanConnectsTheMatchingBoardUntilReleased() throws Exception {
        new JieliBoard("JL_WL_A1", "11:22:33:44:55:66", -50).putInRange();
        new JieliBoard("Speaker_X", "33:44:55:66:77:88", -40).putInRange();
        call("startScanBLE", null);
        host.pass(5000);
        assertTrue(host.messages.contains("{\"type\":1,\"name\":\"JL_WL_A1\",\"rssi\":\"-50\"}"));
        assertTrue(host.messages.contains("{\"type\":4,\"state\":0,\"name\":\"JL_WL_A1\"}"));
        assertFalse(host.messages.toString().contains("Speaker_X"));
        assertEquals(List.of(true), call("isConnectBLE", null));
        assertEquals(List.of("JL_WL_A1"), call("getWiFiSSID", null));
        assertEquals(List.of("11:22:33:44:55:66"), call("getWifiMac", null));

        call("releaseBLE", null);
        host.pass(500);
        assertEquals(List.of(false), call("isConnectBLE", null));
        call("connectPeripheral", java.util.Map.of("name", "JL_WL_A1"));
        host.pass(2000);
        assertEquals(List.of(true), call("isConnectBLE", null));
        call("deallocBluetooth", null);
        host.pass(500);
        assertEquals(List.of(false), call("isConnectBLE", null));
    }

    @Test
    public void adapterStateReachesDart() throws Exception {
        assertEquals(List.of(true), call("isEnableBLE", null));
        host.bluetooth(false);
        assertEquals(List.of(false), call("isEnableBLE", null));
        host.bluetooth(true);
        host.pass(50);
        assertEquals(List.of("{\"type\":0,\"state\":4}", "{\"type\":0,\"state\":5}"), host.messages);
    }

    @Test
    public void scanWithAdapterOffAsksToEnableAndDoesNotScan() throws Exception {
        new RealtekBoard("Ameba_1", "22:33:44:55:66:77", -60, false).putInRange();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        call("startScanBLE", null);
        host.pass(1000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.app).getNextStartedActivity().getAction());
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
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void scanThatFindsNoBoardTimesOutAfter90Seconds() throws Exception {
        call("startScanBLE", null);
        host.pass(89000);
        assertEquals(List.of(), host.messages);
        host.pass(1500);
        assertEquals(List.of("{\"type\":6,\"success\":false,\"message\":\"配网超时\"}"), host.messages);
    }

    @Test
    public void fixedAnswersAndUnknownMethods() {
        assertEquals(List.of("1.0"), call("getPlatformVersion", null));
        assertEquals(List.of("android无法获取"), call("getConnectedUUID", null));
        assertEquals(List.of(Host.NOT_IMPLEMENTED), call("nope", null));
    }
}
