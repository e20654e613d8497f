/*
 * Broadcasts Wi-Fi credentials and a uid as repeating sound waves through a WifiConfigure
 * instance. init must run first to create it and store the context, then setConfig stores the
 * values and registers a player listener before startSoundWave plays. Each time playback ends
 * while playStart is set, the listener advances order and posts playSound after 600 ms, which
 * plays again, until stopSoundWave clears the flag and pending callbacks.
 */
package com.dramevik.flutter_plugin_blue_tooth.core

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenbetia.softaplibrary.WifiConfigure
import voice.encoder.VoicePlayer
import voice.encoder.VoicePlayerListener

object SoundWaveHelper {
    private val msgHandler = object :Handler(Looper.getMainLooper()){

    }

    private lateinit var wifiConfigure: WifiConfigure

    private var wifiName: String? = null
    private var wifiPasswd: String? = null
    private var uid: String? = null
    /**
     * Passed to start_soundwave and cycled 0, 1, 2, 0 by onPlayEnd, so after a play with order 2
     * the next one uses 0.
     */
    private var order = 0
    /**
     * Checked both in onPlayEnd and in playSound, so a stop that falls inside the 600 ms gap still
     * ends the loop.
     */
    private var playStart = false
    private lateinit var context: Context
    private val looperHandler: Handler = Handler(Looper.getMainLooper())


    private fun autoSetAudioVolume() {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Half the maximum, truncated: a maximum of 15 gives 7.
        val volume = (max * 0.5).toInt()
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    private fun initSoundWave() {
        autoSetAudioVolume()
        wifiConfigure.init_soundwave(object : VoicePlayerListener {
            override fun onPlayStart(player: VoicePlayer) {
                Log.d("SoundWaveHelper", "onPlayStart")
            }

            override fun onPlayEnd(player: VoicePlayer) {
                Log.d("SoundWaveHelper", "onPlayEnd")
                if (playStart) {
                    // cycle through orders 0..2 and replay after a short pause
                    order++
                    if (order > 2)
                        order = 0
                    looperHandler.postDelayed(playSound, 600)

                }

            }


        })
    }

    fun init(app: Application) {
        wifiConfigure = WifiConfigure(app.applicationContext, msgHandler)
        context = app
    }

    fun release() {
        stopSoundWave()
        wifiConfigure.release_soundwave()

    }

    fun setConfig(wifiName: String?, wifiPasswd: String?, uid: String?): SoundWaveHelper {
        this@SoundWaveHelper.wifiName = wifiName
        this@SoundWaveHelper.wifiPasswd = wifiPasswd
        this@SoundWaveHelper.uid = uid
        // Every call registers a new listener and resets the volume.
        initSoundWave()
        return SoundWaveHelper
    }

    fun startSoundWave() {
        playStart = true
        wifiConfigure.start_soundwave(wifiName, wifiPasswd, uid, order)
    }

    fun stopSoundWave() {
        playStart = false
        // Removes any pending playSound so a queued replay cannot fire after stopping.
        looperHandler.removeCallbacksAndMessages(null)
        wifiConfigure.stop_soundwave()
    }

    private val playSound: Runnable = object : Runnable {
        override fun run() {
            Log.d("SoundWaveHelper", "playSound-Runnable")

            if (playStart)
                startSoundWave()
        }
    }
}
