package io.flutter.plugin.common;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the Flutter engine's registry of old-style (Registrar) plug-ins. */
public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
