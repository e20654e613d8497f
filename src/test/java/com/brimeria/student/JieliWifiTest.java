/*
 * Tests Wi-Fi set-up through a simulated JieliBoard. connect gives the board two networks, puts it
 * in range, scans, and waits 3 s, so the plug-in connects and receives the board's Wi-Fi list.
 * setUp clears the messages, sends sendWifiInfo, and returns the first message that arrives within
 * 3 s. Each test checks that message for one outcome.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brimeria.student.peers.JieliBoard;
import com.brimeria.student.peers.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Wi-Fi on a JIELI board: the Wi-Fi list (0xC0 frames) and the set-up (0xA0 fields, 0xB0 result). */
@RunWith(RobolectricTestRunner.class)
public class JieliWifiTest {
    private static final String CHANNEL = "flutter_plugin_blue_tooth";
    /**
     * The wifis array holds each network as a JSON string, so its quotes are escaped twice; RSSI
     * values are strings.
     */
    private static final String BOTH = "{\"type\":5,\"isOver\":true,\"wifis\":["
            + "\"{\\\"wifi_ssid\\\":\\\"HomeNet\\\",\\\"wifi_mac\\\":\\\"aa:bb:cc:dd:ee:01\\\",\\\"wifi_rssi\\\":\\\"-40\\\"}\","
            + "\"{\\\"wifi_ssid\\\":\\\"A_Very_Long_Network_Name_5G\\\",\\\"wifi_mac\\\":\\\"aa:bb:cc:dd:ee:02\\\",\\\"wifi_rssi\\\":\\\"-70\\\"}\"]}";
    private final Host host = new Host();

    private void connect(JieliBoard board) throws Exception {
        board.networks.add(new Wifi("HomeNet", "aa:bb:cc:dd:ee:01", -40, "secret123", false));
        // A 27-character SSID and a 20-character password, the long case used by
        // fieldsOverOneFrameAndEachResult.
        board.networks.add(new Wifi("A_Very_Long_Network_Name_5G", "aa:bb:cc:dd:ee:02", -70, "a-password-of-20-chr", false));
        board.putInRange();
        host.call(CHANNEL, "startScanBLE", null);
        host.pass(3000);
    }

    private String setUp(String ssid, String password) throws Exception {
        host.messages.clear();
        // wifiMac is always HomeNet's MAC and userId is always 42, whichever SSID is sent.
        host.call(CHANNEL, "sendWifiInfo", Map.of("ssid", ssid, "password", password, "wifiMac", "aa:bb:cc:dd:ee:01", "userId", "42"));
        host.pass(3000);
        // At least one message must arrive within the 3 s, or get(0) throws.
        return host.messages.get(0).toString();
    }

    @Test
    public void listAndSetUpThroughThePlugin() throws Exception {
        connect(new JieliBoard("JL_WL_A1", "11:22:33:44:55:66", -50));
        // After connecting, the last message is the full list of both networks.
        assertEquals(BOTH, host.messages.get(host.messages.size() - 1));
        host.messages.clear();
        // Asking again sends the same list, and nothing else.
        host.call(CHANNEL, "sendTransportWiFiList", null);
        host.pass(1000);
        assertEquals(List.of(BOTH), host.messages);
        assertEquals("{\"type\":6,\"success\":true,\"message\":\"配网结果\"}", setUp("HomeNet", "secret123"));
    }

    @Test
    public void fieldsOverOneFrameAndEachResult() throws Exception {
        connect(new JieliBoard("JL_WL_A1", "11:22:33:44:55:66", -50));
        // A wrong password for a known network gives a failure message.
        assertEquals("{\"type\":6,\"success\":false,\"message\":\"配网失败: 密码错误\"}", setUp("HomeNet", "wrong"));
        // Each next set-up starts from a new connectPeripheral by name.
        host.call(CHANNEL, "connectPeripheral", Map.of("name", "JL_WL_A1"));
        host.pass(2000);
        // Cafe is not among the board's networks, so this set-up fails as well.
        assertEquals("{\"type\":6,\"success\":false,\"message\":\"配网失败：8711平台 网络配置失败未搜索到wiFi\"}", setUp("Cafe", "x"));
        host.call(CHANNEL, "connectPeripheral", Map.of("name", "JL_WL_A1"));
        host.pass(2000);
        assertTrue(setUp("A_Very_Long_Network_Name_5G", "a-password-of-20-chr").contains("\"success\":true"));
    }

    @Test
    public void aFrameWithABadChecksumIsSentAgain() throws Exception {
        connect(new JieliBoard("JL_WL_A1", "11:22:33:44:55:66", -50) {
            boolean spoiled;

            @Override
            protected byte[] onWrite(BluetoothGattCharacteristic characteristic, byte[] frame) {
                // Spoils only the first write whose first byte is 0xa0 and second byte is 2, by
                // raising its byte 19; the flag keeps every later write intact.
                if (!spoiled && frame[0] == (byte) 0xa0 && frame[1] == 2) {
                    spoiled = true;
                    // The board gets the spoiled copy, while the array the plug-in passed stays as
                    // it was.
                    frame = frame.clone();
                    frame[19]++;
                }
                return super.onWrite(characteristic, frame);
            }
        });
        // The set-up still succeeds, so the spoiled frame was sent again intact.
        assertEquals("{\"type\":6,\"success\":true,\"message\":\"配网结果\"}", setUp("HomeNet", "secret123"));
    }
}
