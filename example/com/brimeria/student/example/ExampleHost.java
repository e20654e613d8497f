package com.brimeria.student.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's part: starts the app as Flutter's engine would (IReadApplication, the engine with
 * every plug-in attached through GeneratedPluginRegistrant, an activity attached), then plays Dart,
 * the phone and the world from the calls file named by -Dcalls (format in README.md), printing
 * every reply, every messageChannel message, each toast and each activity the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private Application app;
    private FlutterEngine engine;
    private HostActivity activity;
    private int toasts;

    /** The Flutter activity's part: it hands activity results to the engine. */
    public static class HostActivity extends Activity {
        FlutterEngine engine;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("give the calls file with -Dcalls=<file>");
        app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        engine = new FlutterEngine(app);
        engine.getDartExecutor().setMessageListener((channel, message) -> System.out.println("message on " + channel + ": " + message));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.engine = engine;
        engine.attachToActivity(activity);
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            perform(line.split("\\s+", 4));
            pass(100);
        }
    }

    private void perform(String[] words) throws Exception {
        switch (words[0]) {
            case "call":
                call(words[1], words[2], words.length > 3 ? toJava(JsonParser.parseString(words[3])) : null);
                break;
            case "wait":
                pass(Long.parseLong(words[1]));
                break;
            case "grant":
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
                break;
            case "location":
                shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(words[1].equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + String.join(" ", words));
        }
    }

    private void call(String channel, String method, Object arguments) {
        engine.getDartExecutor().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + channel + "." + method + ": " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("error " + channel + "." + method + ": " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("notImplemented " + channel + "." + method);
            }
        });
    }

    /** Lets ms of the phone's time pass, giving the app's own threads real time to run as well. */
    private void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            report();
        }
        report();
    }

    private void report() {
        while (ShadowToast.shownToastCount() > toasts) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
    }

    private static Object toJava(JsonElement json) {
        if (json.isJsonNull()) return null;
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toJava(e)));
            return list;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
            return map;
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            double d = json.getAsDouble();
            return d == Math.rint(d) ? (Object) (int) d : (Object) d;
        }
        return json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean() : json.getAsString();
    }
}
