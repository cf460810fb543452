// Stand-in for the Dart side of the Flutter engine: hands each message to the handler set for its channel
// and passes the reply back (no handler: a null reply).
package io.flutter.embedding.engine.dart

import java.nio.ByteBuffer

class DartMessenger : messaging.Messenger {
    fun interface Handler {
        fun onMessage(message: ByteBuffer?, reply: (ByteBuffer?) -> Unit)
    }

    private val handlers = HashMap<String, Handler>()

    fun setMessageHandler(channel: String, handler: Handler) {
        handlers[channel] = handler
    }

    override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
        val handler = handlers[channel]
        if (handler == null) reply?.invoke(null) else handler.onMessage(message) { reply?.invoke(it) }
    }
}
