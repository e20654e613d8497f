package io.flutter.embedding.engine.plugins;

/** Stand-in for the Flutter engine's plug-in registry. */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
