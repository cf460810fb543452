/*
 * A Handler on the given looper that runs the callback only for messages whose what is 1 and
 * ignores all others.
 */
package handlers

import android.os.Handler
import android.os.Looper
import android.os.Message

// Runs onMessage for each message 1.
class MessageHandler(looper: Looper, private val onMessage: Runnable) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) onMessage.run()
    }
}
