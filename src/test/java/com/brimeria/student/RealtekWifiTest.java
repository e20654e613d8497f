/*
 * Tests Wi-Fi setup over the "flutter_plugin_blue_tooth" channel against a simulated Realtek
 * board. connect builds a board that knows a 2.4 GHz and a 5 GHz network, puts it in range and
 * starts a BLE scan. The last message after that lists the networks as type 5. setUp then sends
 * credentials and returns the first message that follows, which is the type 6 result. Networks on
 * the 5 GHz band may only be listed when the board supports that band.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;

import com.brimeria.student.peers.RealtekBoard;
import com.brimeria.student.peers.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Wi-Fi on a Realtek board: band, site surveys, AP profile and repeater status. */
@RunWith(RobolectricTestRunner.class)
public class RealtekWifiTest {
    private static final String CHANNEL = "flutter_plugin_blue_tooth";
    /**
     * One entry of the wifis array: a JSON object sent as a quoted string, so its inner quotes are
     * escaped inside the outer message.
     */
    private static final String OFFICE = "\"{\\\"wifi_ssid\\\":\\\"Office\\\",\\\"wifi_mac\\\":\\\"aa:bb:cc:dd:ee:11\\\",\\\"wifi_rssi\\\":\\\"-45\\\"}\"";
    private static final String OFFICE_5G = "\"{\\\"wifi_ssid\\\":\\\"Office_5G\\\",\\\"wifi_mac\\\":\\\"aa:bb:cc:dd:ee:12\\\",\\\"wifi_rssi\\\":\\\"-55\\\"}\"";
    private final Host host = new Host();

    private RealtekBoard connect(boolean has5G) throws Exception {
        RealtekBoard board = new RealtekBoard("Ameba_8711", "22:33:44:55:66:77", -60, has5G);
        board.networks.add(new Wifi("Office", "aa:bb:cc:dd:ee:11", -45, "office-pw", false));
        board.networks.add(new Wifi("Office_5G", "aa:bb:cc:dd:ee:12", -55, "office-pw", true));
        board.putInRange();
        host.call(CHANNEL, "startScanBLE", null);
        // Four seconds of host time are passed so the scan can find the board and report its
        // networks.
        host.pass(4000);
        return board;
    }

    private Object setUp(String ssid, String password) throws Exception {
        // Cleared first so that get(0) is the first message produced by this call.
        host.messages.clear();
        host.call(CHANNEL, "sendWifiInfo", Map.of("ssid", ssid, "password", password, "wifiMac", "aa:bb:cc:dd:ee:11", "userId", "42"));
        host.pass(4000);
        return host.messages.get(0);
    }

    @Test
    public void listBothBandsAndSetUpThroughThePlugin() throws Exception {
        connect(true);
        assertEquals("{\"type\":5,\"isOver\":true,\"wifis\":[" + OFFICE + "," + OFFICE_5G + "]}", host.messages.get(host.messages.size() - 1));
        assertEquals("{\"type\":6,\"success\":true,\"message\":\"配网结果\"}", setUp("Office", "office-pw"));
    }

    @Test
    public void boardWithout5GListsOnlyItsOwnBandAndFailuresAreReported() throws Exception {
        connect(false);
        assertEquals("{\"type\":5,\"isOver\":true,\"wifis\":[" + OFFICE + "]}", host.messages.get(host.messages.size() - 1));
        // A wrong password gives the board's failure message.
        assertEquals("{\"type\":6,\"success\":false,\"message\":\"8711 配网失败\"}", setUp("Office", "bad"));
        // Connects to the board by name again before the next attempt.
        host.call(CHANNEL, "connectPeripheral", Map.of("name", "Ameba_8711"));
        host.pass(4000);
        // A network the board does not know also fails.
        assertEquals("{\"type\":6,\"success\":false,\"message\":\"8711 配网失败\"}", setUp("Elsewhere", "office-pw"));
    }

    @Test
    public void aPasswordThatFillsItsSlotWithTheUserIdIsCutToTheSlot() throws Exception {
        // 61 characters. The board stores this same password for "Lab", and setup must still
        // succeed after the password and user id are fitted into their slot.
        String password = "p".repeat(61);
        connect(false).networks.add(new Wifi("Lab", "aa:bb:cc:dd:ee:21", -45, password, false));
        assertEquals("{\"type\":6,\"success\":true,\"message\":\"配网结果\"}", setUp("Lab", password));
    }
}
