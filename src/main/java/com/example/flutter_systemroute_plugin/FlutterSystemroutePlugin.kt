/*
 * Answers "getPlatformVersion" on the "flutter_systemroute_plugin" channel with "Android "
 * followed by the OS release string, and replies notImplemented to every other method. It can be
 * registered through the FlutterPlugin attach/detach pair or through the static registerWith for
 * the Registrar embedding.
 */
package com.example.flutter_systemroute_plugin

import android.os.Build

import app.text.TextHelper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class FlutterSystemroutePlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "flutter_systemroute_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      // A release of "13" gives "Android 13".
      result.success(TextHelper.builderOf("Android ").append(Build.VERSION.RELEASE).toString())
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      // Creates a separate channel and plugin instance; that instance's channel field is never
      // assigned on this path.
      val channel = MethodChannel(registrar.messenger(), "flutter_systemroute_plugin")
      channel.setMethodCallHandler(FlutterSystemroutePlugin())
    }
  }
}
