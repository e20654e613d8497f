/*
 * Bridges a Flutter MethodChannel named "flutter_plugin_blue_tooth" to native BLE Wi-Fi
 * provisioning and sound-wave configuration. onAttachedToEngine must run first: it creates the
 * channel, stores the application context and initialises NativeToFlutterHandler, BlueHelper and
 * SoundWaveHelper, which the call handlers rely on. onMethodCall matches the method name against
 * the companion constants and reads the arguments. It delegates to BlueHelper, SoundWaveHelper,
 * BleManager or the ChompBleWifiLib singleton, and unknown names fall through to notImplemented.
 * Scanning is gated on BLE support, location service and runtime permissions.
 */
package com.dramevik.flutter_plugin_blue_tooth

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Build
import android.widget.Toast

import com.blankj.utilcode.util.PermissionUtils
import com.fenbetia.tlble.ChompBleWifiLib
import com.clj.fastble.BleManager
import com.dramevik.flutter_plugin_blue_tooth.core.BlueHelper
import com.dramevik.flutter_plugin_blue_tooth.core.SoundWaveHelper
import com.dramevik.flutter_plugin_blue_tooth.message.NativeToFlutterHandler
import com.dramevik.flutter_plugin_blue_tooth.message.toJson

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterPluginBlueToothPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Method names Flutter sends over the channel; each must match the Dart side's string exactly,
     * or the call ends in notImplemented.
     */
    companion object{

        const val METHOD_GET_WIFI_SSID  = "getWiFiSSID"
        const val METHOD_GET_WIFI_MAC = "getWifiMac"
        const val METHOD_GET_CONNECTED_UUID = "getConnectedUUID"
        const val METHOD_RELEASE_BLE = "releaseBLE"
        const val METHOD_DEALLOC_BLUETOOTH = "deallocBluetooth"
        const val METHOD_IS_CONNECT_BLE = "isConnectBLE"
        const val METHOD_RELEASE_WAVE = "releaseWave"
        const val METHOD_IS_ENABLE_BLE = "isEnableBLE"
        const val METHOD_CONNECT_PERIPHERAL = "connectPeripheral"
        const val METHOD_SEND_TRANSPORT_WIFI_LIST = "sendTransportWiFiList"
        const val METHOD_SEND_WIFI_INFO = "sendWifiInfo"
        const val METHOD_STOP_SCAN_BLE = "stopScanBLE"
        const val METHOD_START_SCAN_BLE = "startScanBLE"
        const val METHOD_PLATFORM_VERSION = "getPlatformVersion"
        const val METHOD_SEND_WAVE_INFO = "sendWaveInfo"
    }


    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel

    /**
     * Application context from the binding, used for Toasts and the location-service check;
     * reading it before onAttachedToEngine throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_blue_tooth")
        channel.setMethodCallHandler(this)
        this.context = flutterPluginBinding.applicationContext
        NativeToFlutterHandler.init(flutterPluginBinding.binaryMessenger)
        // Both casts assume the binding's applicationContext is an Application instance; any other
        // type throws ClassCastException here.
        BlueHelper.init(flutterPluginBinding.applicationContext as Application)
        SoundWaveHelper.init(flutterPluginBinding.applicationContext as Application)
    }


    override fun onMethodCall(call: MethodCall, result: Result) {
        // The message string, including toJson of the arguments, is built on every call before
        // BlueLog.d receives it.
        BlueLog.d("method=${call.method}  data=${call.arguments?.toJson()}")
        // Every matched branch replies and returns, so only unmatched names reach notImplemented
        // below; dropping a return would send a second reply for the same call.
        when (call.method) {
            METHOD_PLATFORM_VERSION -> {
                result.success("1.0")
                return
            }

            METHOD_IS_CONNECT_BLE -> {
                // Replies false without asking BleManager when the SDK holds no device; otherwise
                // it reports whether that stored device is currently connected.
                result.success(if(ChompBleWifiLib.getInstanceSDK().mBleDevice!=null)BleManager.getInstance().isConnected(
                    ChompBleWifiLib.getInstanceSDK().mBleDevice
                ) else false)
                return
            }

            METHOD_IS_ENABLE_BLE -> {
                result.success(BleManager.getInstance().isBlueEnable)
                return
            }

            METHOD_GET_WIFI_SSID -> {
                // Replies with an empty string when no device is connected or its name is null.
                result.success(ChompBleWifiLib.getInstanceSDK().mBleDevice?.name ?: "")
                return
            }

            METHOD_GET_WIFI_MAC -> {
                // As with the SSID, an empty string comes back when no device is stored or its mac
                // is null.
                result.success(ChompBleWifiLib.getInstanceSDK().mBleDevice?.mac ?: "")
                return
            }

            METHOD_GET_CONNECTED_UUID -> {
                // Fixed text reply; nothing is queried.
                result.success("android无法获取")
                return
            }

            METHOD_SEND_WAVE_INFO -> {
                // The network is played as sound until releaseWave stops it.
                val wifiName = call.argument<String?>("wifiName")
                val wifiPwd = call.argument<String?>("wifiPwd")
                val userId = call.argument<String?>("userId")
                // Null arguments are passed through unchanged, and startSoundWave runs on whatever
                // setConfig returns.
                SoundWaveHelper.setConfig(wifiName, wifiPwd, userId).startSoundWave()
                result.success(null)
                return
            }

            METHOD_CONNECT_PERIPHERAL -> {
                // The "name" argument is treated as the MAC and may be null.
                val mac = call.argument<String?>("name")
                BlueHelper.connectPeripheral(mac)
                result.success(null)
                return
            }

            METHOD_SEND_TRANSPORT_WIFI_LIST -> {
                // Replies success at once; the Wi-Fi list itself is not part of this reply.
                BlueHelper.getWifiList()
                result.success(null)
                return
            }

            METHOD_SEND_WIFI_INFO -> {
                // Argument keys differ from the Kotlin names: "ssid", "password", and "userId",
                // which is passed on as mqttId.
                val wifiName = call.argument<String?>("ssid")
                val wifiPwd = call.argument<String?>("password")
                val wifiMac = call.argument<String?>("wifiMac")
                val mqttId = call.argument<String?>("userId")
                BlueHelper.sendWifiConfig(wifiName, wifiPwd,wifiMac,mqttId)
                result.success(null)
                return
            }


            METHOD_START_SCAN_BLE -> {
                // Unsupported hardware still gets a success reply, so the Dart side sees no error.
                if (!BleManager.getInstance().isSupportBle) {
                    Toast.makeText(context, "设备不支持蓝牙", Toast.LENGTH_LONG).show()
                    result.success(null)
                    return
                }

                // Scanning goes ahead only when openLocationService returns true; false leads to a
                // Toast and no scan.
                if (BlueHelper.openLocationService(context)) {
                    if (PermissionUtils.isGranted(*permissions)) {
                        startScan()
                    } else {
                        // The permission request completes asynchronously, and the reply below is
                        // sent before the user answers, so success does not mean a scan started.
                        PermissionUtils.permission(*permissions)
                            .callback(object : PermissionUtils.SimpleCallback {
                                override fun onGranted() {
                                    // Checks again that every entry in permissions is granted
                                    // before scanning.
                                    if (PermissionUtils.isGranted(*permissions)) {
                                        startScan()
                                    }
                                }

                                override fun onDenied() {
                                    Toast.makeText(context, "申请权限失败", Toast.LENGTH_SHORT).show()
                                }
                            })
                            .request()
                    }
                } else {
                    Toast.makeText(context, "请打开定位服务", Toast.LENGTH_LONG).show()
                }

                // Sent on every path through this branch, whether scanning started, is waiting on
                // permissions, or was refused.
                result.success(null)
                return
            }

            METHOD_STOP_SCAN_BLE -> {
                BlueHelper.stopScan()
                result.success(null)
                return
            }

            METHOD_RELEASE_BLE -> {
                BlueHelper.releaseBle()
                result.success(null)
                return
            }
            METHOD_RELEASE_WAVE -> {
                BlueHelper.releaseWave()
                result.success(null)
                return
            }
            METHOD_DEALLOC_BLUETOOTH -> {
                BlueHelper.deallocBluetooth()
                result.success(null)
                return
            }
        }
        result.notImplemented()
    }



    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only detaches the handler; the helpers initialised in onAttachedToEngine are not
        // released here.
        channel.setMethodCallHandler(null)
    }

    /**
     * If Bluetooth is off, BlueHelper is asked to enable it instead, and no scan starts from this
     * call.
     */
    fun startScan() {
        if (!BleManager.getInstance().isBlueEnable) {
            BlueHelper.enableBluetooth()
        } else {
            BlueHelper.startScan()
        }
    }

    /**
     * Chosen once per instance: on API 31 (S) and later, fine location plus Bluetooth connect,
     * scan and advertise; on earlier versions, fine and coarse location.
     */
    private var permissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }

}
