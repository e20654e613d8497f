package com.dramevik.flutter_plugin_blue_tooth.message

/**
 * The one BasicMessageChannel through which the Bluetooth plug-in talks to Flutter.
 */
object NativeToFlutterHandler : MessagePlugin()

fun toJson(message: Any): String = message.toJson()
