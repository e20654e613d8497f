/*
 * Opens Android settings screens at Flutter's request over the "system_setting_objc" channel and
 * reports the platform version. onMethodCall routes "gotoSetting", with a string argument, to
 * handleJump. handleJump maps that argument to a settings action or passes notification requests
 * to handleNotificationJump. Both jump paths start the activity from the application context and
 * then answer the call with null. onAttachedToEngine must run first, since it sets the channel and
 * the context the handlers use.
 */
package com.ixnedex.systemsettingobjc

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SystemSettingObjcPlugin : MethodCallHandler, FlutterPlugin {
    private lateinit var channel: MethodChannel

    /**
     * Holds the application context rather than an activity, which is why every intent started
     * here carries the new-task flag.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "system_setting_objc")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success(
                    buildString {
                        append("Android ")
                        append(Build.VERSION.RELEASE)
                    }
                )
            }
            "gotoSetting" -> {
                // A null or non-String argument makes this cast throw before any reply is sent.
                val arguments = call.arguments as String
                handleJump(arguments, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }


    private fun handleJump(term: String, result: Result) {
        // Any unrecognised term, including an empty one, falls back to the main settings screen.
        val action = when (term) {
            "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            "notification" -> return handleNotificationJump(result)
            "wifi" -> Settings.ACTION_WIFI_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        context.startActivity(Intent(action).addFlags(FLAG_ACTIVITY_NEW_TASK))
        result.success(null)
    }


    private fun handleNotificationJump(result: Result) {
        // From API 26 (Android O), the app's own notification page is opened through the package
        // extra. Older versions get the app-details page, addressed by a "package:" URI.
        context.startActivity(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        } else{
            Intent(ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse(buildString {
                append("package:")
                append(context.packageName)
            }))
        }.addFlags(FLAG_ACTIVITY_NEW_TASK))
        result.success(null)
    }
}
