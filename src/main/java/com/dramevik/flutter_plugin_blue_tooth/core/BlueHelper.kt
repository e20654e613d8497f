/*
 * Bridges a Bluetooth Wi-Fi provisioning SDK to the Flutter side. Calls from Flutter start scans,
 * connect to a scanned device by name and send Wi-Fi credentials, while SDK callbacks and a
 * Bluetooth state receiver push JSON messages back through NativeToFlutterHandler. init must run
 * first, since it stores the context, configures the SDK, installs the callbacks and registers the
 * receiver. Scanned devices collect in bleDevicesList, which connectPeripheral searches, and the
 * connect callback records the device's vendor type in currentDeviceType, which later picks the
 * Wi-Fi config calls. Each outgoing message starts with a numeric type code that marks its kind.
 */
package com.dramevik.flutter_plugin_blue_tooth.core

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.provider.Settings
import com.fenbetia.blewifilib.BleLogUtils
import com.fenbetia.blewifilib.ConnectEnum
import com.fenbetia.blewifilib.NSEnum
import com.fenbetia.blewifilib.ScanObj
import com.fenbetia.tlble.ChompBleWifiLib
import com.fenbetia.tlble.WifiResult
import com.fenbetia.tlble.WifiResultBack
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.dramevik.flutter_plugin_blue_tooth.BlueLog
import com.dramevik.flutter_plugin_blue_tooth.message.BluetoothDevice
import com.dramevik.flutter_plugin_blue_tooth.message.BluetoothDeviceConnect
import com.dramevik.flutter_plugin_blue_tooth.message.BluetoothState
import com.dramevik.flutter_plugin_blue_tooth.message.NativeToFlutterHandler
import com.dramevik.flutter_plugin_blue_tooth.message.WiFiConfigResult
import com.dramevik.flutter_plugin_blue_tooth.message.WifiData
import com.dramevik.flutter_plugin_blue_tooth.message.WifiInfo
import com.dramevik.flutter_plugin_blue_tooth.message.toJson
import java.util.ArrayList

object BlueHelper {
    /**
     * Application context kept from init; registering and unregistering the receiver do nothing
     * while it is null.
     */
    private var mContext: Context? = null
    /**
     * Lazy, so one receiver instance is created and the same object is later passed to
     * unregisterReceiver.
     */
    private val mReceive by lazy { BluetoothStateBroadcastReceive() }
    var mWifilist = ArrayList<String>()
    /**
     * Filled by the scan callback and emptied at the start of each scan; connectPeripheral looks
     * devices up here by name, so a device is only found if it was seen since the last startScan.
     */
    var bleDevicesList: ArrayList<BleDevice> = ArrayList()
    /**
     * Starts as unknown and is overwritten on every connect result; while it is unknown,
     * sendWifiConfig sends nothing.
     */
    var currentDeviceType: NSEnum = NSEnum.ChompBLECHIPVENDOR_UNKNOWN


    @SuppressLint("StaticFieldLeak")
    private fun initListener(application: Application) {

        // Each connect result becomes a type-4 message whose code is 0 unless the result is a
        // failure or a disconnect, which set 1; for example CONNECT_FAIL yields
        // BluetoothDeviceConnect(4, 1, name). Both success kinds request the Wi-Fi list with the
        // call that matches the vendor type, so the list arrives through the list callback below.
        ChompBleWifiLib.getInstanceSDK().setIConnectResult { connectResult, deviceType ->
            BlueLog.d("xyz onConnectResult=$connectResult")
            BlueLog.d("chomp 当前设备连接平台类型：$deviceType")
            // Stored before the when so that a later sendWifiConfig picks the config calls that
            // match this device.
            currentDeviceType = deviceType
            var sendCode = 0
            when (connectResult) {
                ConnectEnum.SUPPORT_ERROR -> {
                    BlueLog.d("chomp MTU设置失败 当前手机不支持")
                    sendCode = 1
                }
                ConnectEnum.WRITE_ERROR -> {
                    BlueLog.d("chomp 蓝牙发送失败")
                    sendCode = 1
                }
                ConnectEnum.CONNECT_FAIL -> {
                    BlueLog.d("chomp 蓝牙连接失败")
                    sendCode = 1
                }
                ConnectEnum.CONNECT_SUCCESS -> {
                    BlueLog.d("chomp 蓝牙连接成功")
                    if (deviceType == NSEnum.ChompBLECHIPVENDOR_JIELI) {
                        ChompBleWifiLib.getInstanceSDK().getWifiList()
                    } else if (deviceType == NSEnum.ChompBLECHIPVENDOR_REALTEK) {
                        ChompBleWifiLib.getInstanceSDK().getWifiList8711()
                    }
                }
                ConnectEnum.CONNECT_NOTIY_SUCCESS -> {
                    BlueLog.d("app与笔端蓝牙数据通信通道已设置成功，可以进行通信了")
                    if (deviceType == NSEnum.ChompBLECHIPVENDOR_JIELI) {
                        ChompBleWifiLib.getInstanceSDK().getWifiList()
                    } else if (deviceType == NSEnum.ChompBLECHIPVENDOR_REALTEK) {
                        ChompBleWifiLib.getInstanceSDK().getWifiList8711()
                    }
                }
                ConnectEnum.DISCONNECTED -> {
                    BlueLog.d("chomp 蓝牙断开")
                    sendCode = 1
                }
                else -> {}
            }
            // The name is read from the SDK's current device, not from the scan list.
            NativeToFlutterHandler.sendMessage(toJson(BluetoothDeviceConnect(4, sendCode, ChompBleWifiLib.getInstanceSDK().mBleDevice.name)))
        }


        ChompBleWifiLib.getInstanceSDK().setWifiResultBack(object : WifiResultBack {
            override fun resultData(bs: ByteArray?) {
                BlueLog.d("chomp resultData received but not yet implemented")
            }

            // Maps each WifiResult to a type-6 message; only SUCCESS sets the success flag, and in
            // that case the text stays the generic default.
            override fun result(result: WifiResult) {
                var sendMsg = "配网结果"
                var sendSuccess = false
                when (result) {
                    WifiResult.TIMEOUT -> {
                        BlueLog.d("chomp配网超时")
                        sendMsg = "配网超时"
                    }
                    WifiResult.SUCCESS -> {
                        BlueLog.d("chomp配网成功")
                        sendSuccess = true
                    }
                    WifiResult.FAIL -> {
                        BlueLog.d("chomp配网失败")
                        sendMsg = "配网失败: 错误码1"
                    }
                    WifiResult.PASSWORD_ERROR -> {
                        BlueLog.d("chomp密码错误")
                        sendMsg = "配网失败: 密码错误"
                    }
                    WifiResult.WIFI_TIMEOUT -> {
                        BlueLog.d("chomp79平台 网络配置失败未搜索到wiFi")
                        sendMsg = "配网失败：79平台 网络配置失败未搜索到wiFi"
                    }
                    WifiResult.WIFI_connect_FailNoSearchwiFi -> {
                        BlueLog.d("chomp8711平台 网络配置失败未搜索到wiFi")
                        sendMsg = "配网失败：8711平台 网络配置失败未搜索到wiFi"
                    }
                    WifiResult.FAIL_ERR -> {
                        BlueLog.d("chomp8711 配网失败")
                        sendMsg = "8711 配网失败"
                    }
                }
                NativeToFlutterHandler.sendMessage(toJson(WiFiConfigResult(6, sendSuccess, sendMsg)))
            }
        })

        // Turns each scan result into a JSON string of ssid, mac and rssi and sends them all
        // together as one type-5 message, in the order the SDK gave them.
        ChompBleWifiLib.getInstanceSDK().setWifiListBack(object : ChompBleWifiLib.onWifilist {
            override fun onWifilist(list: MutableList<ScanObj>) {
                val wifiInfoList: MutableList<String> = ArrayList()
                var listMsg: String? = null
                for (i in list.indices) {
                    val info = list[i]
                    listMsg = listMsg + info.ssid
                    wifiInfoList.add(toJson(WifiInfo(info.ssid, info.mac, info.rssi.toString())))
                }
                BleLogUtils.e("==list=$listMsg")
                NativeToFlutterHandler.sendMessage(toJson(WifiData(5, true, wifiInfoList)))
            }
        })

    }

    /**
     * Needs mContext from init, which calls this last, after the SDK listeners are installed.
     */
    private fun registerBluetoothReceiver() {

        if (mContext != null) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            intentFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
            intentFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
            mContext?.registerReceiver(mReceive, intentFilter)
        }
    }

    private fun unRegisterBluetoothReceiver() {
        if (mContext != null) {
            mContext?.unregisterReceiver(mReceive)
        }
    }

    /**
     * Takes the first scanned device whose name equals the given one; if none matches, or the list
     * is empty, null is handed to the SDK.
     */
    fun connectPeripheral(name: String?) {
        var device: BleDevice? = null
        for (i in bleDevicesList.indices) {
            if (bleDevicesList[i].name == name) {
                device = bleDevicesList[i]
                break
            }
        }
        ChompBleWifiLib.getInstanceSDK().ClickConnect(device)
    }

    fun deallocBluetooth() {
        ChompBleWifiLib.getInstanceSDK().stopBle()
    }

    fun enableBluetooth() {
        ChompBleWifiLib.getInstanceSDK().enableBluetooth()
    }

    /**
     * Requests the list for both vendor types, whatever currentDeviceType holds.
     */
    fun getWifiList() {
        ChompBleWifiLib.getInstanceSDK().getWifiList()
        ChompBleWifiLib.getInstanceSDK().getWifiList8711()
    }

    /**
     * Order matters: the context must be stored before registerBluetoothReceiver runs, and the SDK
     * is initialised before its filters and listeners are set.
     */
    fun init(app: Application) {
        mContext = app
        mWifilist.clear()
        ChompBleWifiLib.getInstanceSDK().init(app)
        // Three device name filters handed to the SDK.
        ChompBleWifiLib.getInstanceSDK().setBleName("Ameba", "LittleBean-SY01", "JL_WL")
        ChompBleWifiLib.getInstanceSDK().setTimeout(600000)
        ChompBleWifiLib.getInstanceSDK().filterEmptySSID(true)
        ChompBleWifiLib.getInstanceSDK().setFilterWifiRepeatName(true)
        BleLogUtils.sLogSwitch = true
        initListener(app)
        registerBluetoothReceiver()
    }

    /**
     * Returns true if either GPS or network location is on; otherwise it opens the system location
     * settings screen and returns false, so the caller only learns the new state on a later check.
     * The NEW_TASK flag lets the activity start from a non-activity context such as the
     * Application.
     */
    fun openLocationService(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (isNetWorkProvider || isGpsProvider) {
            return true
        }
        val intent = Intent()
        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return false
    }

    /**
     * Releases the SDK, then removes the state receiver that init registered.
     */
    fun releaseBle() {
        ChompBleWifiLib.getInstanceSDK().releaseALLBLE()
        if (mContext != null) {
            unRegisterBluetoothReceiver()
        }
    }

    fun releaseWave() {
        SoundWaveHelper.release()
    }

    /**
     * Builds a ScanObj from ssid and mac with fixed remaining fields, then sets and sends the
     * config with the call pair that matches currentDeviceType. For any other type, including the
     * initial unknown, nothing is sent. The outcome comes back through the WifiResultBack set in
     * initListener.
     */
    fun sendWifiConfig(ssid: String?, password: String?, mac: String?, key: String?) {
        val scanObj =
            ScanObj(ssid, mac, 0, 0.toByte(), 5, 0.toByte())
        if (currentDeviceType == NSEnum.ChompBLECHIPVENDOR_JIELI) {
            ChompBleWifiLib.getInstanceSDK().setWifi79Coinfig(scanObj, password, key, "")
            ChompBleWifiLib.getInstanceSDK().sendWifiConfig()
        } else if (currentDeviceType == NSEnum.ChompBLECHIPVENDOR_REALTEK) {
            ChompBleWifiLib.getInstanceSDK().setWifi8711Coinfig(scanObj, password, key)

            ChompBleWifiLib.getInstanceSDK().sendWifiConfig8711()
        }
    }

    fun startScan() {
        BlueLog.d("chomp: startScan")
        // Cleared before scanning so that connectPeripheral cannot match devices from an earlier
        // scan.
        bleDevicesList.clear()
        ChompBleWifiLib.getInstanceSDK().startScan()
        // Each reported device is appended and forwarded as a type-1 message with its name and its
        // rssi as a string.
        ChompBleWifiLib.getInstanceSDK().setScanning { bleDevice ->
            BlueLog.d("chomp扫描到的蓝牙展示到UI界面名称：${bleDevice.name}")
            bleDevicesList.add(bleDevice)
            NativeToFlutterHandler.sendMessage(toJson(BluetoothDevice(1, bleDevice.name, bleDevice.rssi.toString())))
        }
    }

    fun stopScan() {
        BleManager.getInstance().cancelScan()
    }

    /**
     * Turns adapter state changes into type-0 messages: STATE_ON becomes 5, STATE_OFF becomes 4,
     * and any other state, such as turning on or turning off, becomes 0.
     */
    class BluetoothStateBroadcastReceive : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            BlueLog.d("BluetoothStateBroadcastReceive：action:${intent.action}")
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // If the extra is missing the default 0 matches no adapter state, so it falls
                    // into the else branch and sends 0.
                    val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    val sendState = when (blueState) {
                        BluetoothAdapter.STATE_ON -> {
                            5
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            4
                        }
                        else -> 0
                    }
                    BlueLog.d("蓝牙状态：$sendState")
                    NativeToFlutterHandler.sendMessage(toJson(BluetoothState(0, sendState)))
                }
            }
        }
    }
}
