/*
 * Publishes the application object through a static getter once onCreate runs.
 */
package com.brimeria.student;

import io.flutter.app.FlutterApplication;

public class IReadApplication extends FlutterApplication {

    private static IReadApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static IReadApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }
}
