package channels

import java.nio.ByteBuffer
import messaging.MessageCodec
import messaging.Messenger

// A named channel over a binary messenger: encodes each message with its codec and decodes the reply.
class MessageChannel(private val messenger: Messenger, private val name: String, private val codec: MessageCodec, taskQueue: Any?) {
    fun interface Reply {
        fun reply(reply: Any?)
    }

    fun send(message: Any?, reply: Reply?) =
        messenger.send(name, codec.encode(message), reply?.let { r -> { bytes: ByteBuffer? -> r.reply(codec.decode(bytes)) } })
}
typealias ReplyChannel = MessageChannel
