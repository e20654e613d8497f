package io.flutter.plugin.common;

/** Stand-in for the Flutter engine's standard codec; the stand-in messenger does not encode. */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
