package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's messenger: messages stay Java objects instead of being encoded,
 * and method calls go straight to the handler registered for their channel.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, Object message);
}
