package com.brimeria.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** Starts the app as the engine does and plays Dart for a test. */
public class Host {
    public static final Object NOT_IMPLEMENTED = new Object();

    public final Application app = RuntimeEnvironment.getApplication();
    public final FlutterEngine engine = new FlutterEngine(app);
    public final List<Object> messages = new ArrayList<>();
    public final ResultActivity activity;

    public static class ResultActivity extends Activity {
        FlutterEngine engine;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Host() {
        engine.getDartExecutor().setMessageListener((channel, message) -> messages.add(message));
        activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        activity.engine = engine;
        engine.attachToActivity(activity);
    }

    /** The replies of one call, in order: a value, "error:code" or NOT_IMPLEMENTED. */
    public List<Object> call(String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        engine.getDartExecutor().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add("error:" + code);
            }

            @Override
            public void notImplemented() {
                replies.add(NOT_IMPLEMENTED);
            }
        });
        return replies;
    }

    /** Lets ms of the phone's time pass, with real time for the app's own threads. */
    public void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
        }
    }
}
