/*
 * Checks that the launcher starts MainActivity, whose engine uses the IReadApplication instance as
 * its context. It then checks the small channels, each called through the engine: version name,
 * platform version on two channels, analytics calls replying true, .nomedia marker files, system
 * settings screens, and Host.NOT_IMPLEMENTED for an unknown method on every channel.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's start, and the small plug-ins: version name, media ignore, system route and settings, analytics. */
@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    private final Host host = new Host();

    @Test
    public void theLauncherStartsMainActivity() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(IReadApplication.getInstance(), host.activity.getFlutterEngine().getApplicationContext());
    }

    @Test
    public void eachSmallPluginAnswersThroughTheEngine() {
        assertEquals(List.of("1.0.0"), host.call("itech/plugin_upgrade", "getVersionName", null));
        // The expected platform version is "Android " followed by the release string of the device
        // Robolectric simulates.
        String android = "Android " + Build.VERSION.RELEASE;
        assertEquals(List.of(android), host.call("flutter_systemroute_plugin", "getPlatformVersion", null));
        assertEquals(List.of(android), host.call("system_setting_objc", "getPlatformVersion", null));

        // A mutable map, because onEventObject removes "event_id" from the map it is given, as the
        // next assertion checks.
        Map<String, Object> event = new HashMap<>(Map.of("event_id", "share_click", "page", "home"));
        assertEquals(List.of(true), host.call("plugin_umeng", "onEventObject", event));
        assertEquals(Map.of("page", "home"), event);
        assertEquals(List.of(true), host.call("plugin_umeng", "reportError", "boom"));
        assertEquals(List.of(true), host.call("plugin_umeng", "umengInit", null));
    }

    @Test
    public void mediaIgnoreMarksFilesOrCacheDirectory() {
        File files = new File(host.app.getExternalFilesDir(null), ".nomedia");
        File cache = new File(host.app.getExternalCacheDir(), ".nomedia");
        // The reply is null, and singletonList is used because List.of rejects null. Only the word
        // "files" marks the external files directory.
        assertEquals(Collections.singletonList(null), host.call("media_ignore", "ignore", "files"));
        assertTrue(files.exists());
        assertFalse(cache.exists());
        // Any other word marks the external cache directory.
        host.call("media_ignore", "ignore", "anything");
        assertTrue(cache.exists());
    }

    @Test
    public void gotoSettingOpensTheScreenForEachWord() {
        // Each word maps to the settings action it must open. "other" stands for an unknown word
        // and expects the general settings screen.
        Map<String, String> screens = Map.of("bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS,
                "location", Settings.ACTION_LOCATION_SOURCE_SETTINGS, "notification", Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                "wifi", Settings.ACTION_WIFI_SETTINGS, "other", Settings.ACTION_SETTINGS);
        screens.forEach((word, action) -> {
            // Each call replies null and starts exactly one activity, which is checked right
            // after.
            assertEquals(Collections.singletonList(null), host.call("system_setting_objc", "gotoSetting", word));
            assertEquals(action, shadowOf(host.app).getNextStartedActivity().getAction());
        });
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : List.of("itech/plugin_upgrade", "media_ignore", "flutter_systemroute_plugin",
                "system_setting_objc", "plugin_umeng")) {
            assertEquals(channel, List.of(Host.NOT_IMPLEMENTED), host.call(channel, "unknown", null));
        }
    }
}
