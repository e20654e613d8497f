/*
 * Tests that "sendWaveInfo" plays a network name and password as tones that repeat until
 * "releaseWave". A ShadowAudioTrack listener adds up the bytes written to each AudioTrack, and
 * each track counts as one play. Dividing a play's bytes by SYMBOL_BYTES gives its symbol count.
 * Invalid input must play nothing, and credentials that are too long go out as separate fields.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The network played as tones, repeated until releaseWave. */
@RunWith(RobolectricTestRunner.class)
public class SoundWaveTest {
    /** 50 ms of 16-bit mono audio at 44.1 kHz: one symbol. */
    private static final int SYMBOL_BYTES = 4410;
    private final Host host = new Host();
    /**
     * Insertion order keeps plays in the order their tracks first wrote data. The map is read and
     * written only under its own lock.
     */
    private final Map<AudioTrack, Integer> plays = new LinkedHashMap<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (plays) {
            plays.merge(track, data.length, Integer::sum);
        }
    };

    {
        // Runs for each test instance. The listener registry is static, so release() removes the
        // listener again to keep it from counting in later tests.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void release() {
        // Stops the repeating playback so it does not continue past the test.
        host.call("flutter_plugin_blue_tooth", "releaseWave", null);
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** The symbols of each play so far. */
    private List<Integer> symbolsPlayed() {
        synchronized (plays) {
            List<Integer> symbols = new ArrayList<>();
            plays.values().forEach(bytes -> symbols.add(bytes / SYMBOL_BYTES));
            return symbols;
        }
    }

    private void sendWave(String name, String password) throws Exception {
        host.call("flutter_plugin_blue_tooth", "sendWaveInfo", Map.of("wifiName", name, "wifiPwd", password, "userId", "42"));
        host.pass(2500);
    }

    @Test
    public void playsAndRepeatsUntilReleased() throws Exception {
        // start, cipher (2), "HomeNet" (14), separator, "secret123uid42" (28), end
        sendWave("HomeNet", "secret123");
        List<Integer> played = symbolsPlayed();
        assertTrue(played.toString(), played.size() >= 2);
        // 1 + 2 + 14 + 1 + 28 + 1 = 47 symbols per play, which is two symbols per character of
        // each field.
        played.forEach(symbols -> assertEquals(47, (int) symbols));
        host.call("flutter_plugin_blue_tooth", "releaseWave", null);
        // Once released, the number of plays must stay the same even after 2 s more of host time.
        int stopped = symbolsPlayed().size();
        host.pass(2000);
        assertEquals(stopped, symbolsPlayed().size());
    }

    @Test
    public void invalidNetworksPlayNothing() throws Exception {
        // A name of more than 20 characters and a password that contains "uid" are both rejected,
        // so no track is written.
        sendWave("A_Name_Longer_Than_20_Chars", "pw");
        sendWave("HomeNet", "has-uid-inside");
        assertEquals(List.of(), symbolsPlayed());
    }

    @Test
    public void longNetworksPlayOneFieldAfterAnother() throws Exception {
        // over 38 characters with "uid42": "ssid:" + name, then "pass:" + password, then "uid42"
        sendWave("Network_Nineteen_19", "password_of_twenty_");
        host.pass(2500);
        List<Integer> played = symbolsPlayed();
        assertTrue(played.toString(), played.size() >= 3);
        // Name, password and "uid42" come to 19 + 19 + 5 = 43 characters, which is over 38.
        // "ssid:" plus the name is 24 characters, or 48 symbols, and the same holds for "pass:"
        // plus the password. "uid42" gives 10 symbols. Each play adds start, cipher (2), separator
        // and end.
        assertEquals(List.of(1 + 2 + 48 + 1 + 1, 1 + 2 + 48 + 1 + 1, 1 + 2 + 10 + 1 + 1), played.subList(0, 3));
    }
}
