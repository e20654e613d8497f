/*
 * Receives a batch of FFmpeg command strings over the "brimeria_ffmpeg" method channel, runs them
 * one after another through mobile-ffmpeg, and replies with "success" or a "fail" string carrying
 * error text. The call handler and the per-command runner share two fields. The first is a success
 * flag that the handler resets before each batch and the runner clears and sets for each command.
 * The second is an error text that the runner fills on cancel or failure. The channel and the
 * activity are lateinit, so both must be attached before a call arrives.
 */
package com.brimeria.ffmepg.brimeria_ffmpeg

import android.app.Activity
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Runs lists of FFmpeg commands sent over "brimeria_ffmpeg" and replies with a single status
 * string.
 */
class BrimeriaFfmpegPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Set only in onAttachedToActivity. onMethodCall reads it, so a call arriving before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    private var isCommandRunSuccess: Boolean = true
    private var errorLog: String = ""

    private fun commandFFmpeg(command: String) {
        // Cleared first, so the flag stays false unless the return code matches success.
        isCommandRunSuccess = false
        // FFmpeg.execute blocks until the command ends and returns its return code.
        val rc = FFmpeg.execute(command)
        when (rc) {
            Config.RETURN_CODE_SUCCESS -> {
                isCommandRunSuccess = true
            }
            Config.RETURN_CODE_CANCEL -> {
                isCommandRunSuccess = false
                errorLog = "Command execution cancelled."
            }
            else -> {
                errorLog = String.format("Command execution failed with rc=%d and the output below.", rc)
                // Appends the library's last captured output under the rc line, giving for example
                // "fail, Command execution failed with rc=1 and the output below.\n<output>" in
                // the reply.
                errorLog = "$errorLog\n${Config.getLastCommandOutput()}"
                Config.printLastCommandOutput(Log.INFO)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "dubbingSynthesis" -> {
                val commandList = call.argument<List<String>>("commandList")
                // Reset for each batch so that a failure from an earlier call does not block this
                // call's commands.
                isCommandRunSuccess = true
                // The whole batch runs inside this runnable, so the reply is sent only after every
                // command has finished or been passed over.
                activity.runOnUiThread {
                    // A missing or null "commandList" argument yields the plain string "fail".
                    result.success(commandList?.let {
                        // Stop running further commands once one has failed
                        commandList.forEach { command ->
                            if (!isCommandRunSuccess) {
                                // This only moves on to the next element, so the loop still visits
                                // the rest of the list without running them.
                                return@forEach
                            }
                            commandFFmpeg(command)
                        }
                        if (isCommandRunSuccess) {
                            "success"
                        } else {
                            "fail, $errorLog"
                        }
                    } ?: "fail")
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "brimeria_ffmpeg")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
