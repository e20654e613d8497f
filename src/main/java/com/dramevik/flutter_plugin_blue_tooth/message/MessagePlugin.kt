/*
 * Holds one BasicMessageChannel named "messageChannel" that uses StandardMessageCodec and passes
 * strings from native code to Flutter. init must run with a non-null messenger before sending;
 * until then the channel stays null and sendMessage does nothing.
 */
package com.dramevik.flutter_plugin_blue_tooth.message

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/**
 *    Desc    : Flutter BasicMessageChannel的消息传递工具
 *              使用BasicMessageChannel(native <-> flutter)
 */
open class MessagePlugin {
    private var messageChannel: BasicMessageChannel<Any>? = null
    
    /**
     * 必须先调用init初始化BasicMessageChannel
     */
    fun init(messenger: BinaryMessenger?) {
        // A null messenger leaves any earlier channel unchanged.
        messenger?.let {
            // Calling init again replaces the current channel with a new one.
            messageChannel = BasicMessageChannel(it, "messageChannel",
                StandardMessageCodec.INSTANCE)
        }
    }
    
    //发送消息
    fun sendMessage(message: String) {
        // Sent without a reply handler, so any answer from Flutter is not observed.
        messageChannel?.send(message)
    }
}
