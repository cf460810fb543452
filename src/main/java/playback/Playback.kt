/*
 * Message-delivery types: a MessageTarget handles a typed payload and may throw DeliveryException,
 * and PendingMessage records whether it was processed and delivered.
 */
package playback

import analytics.AnalyticsCollector
import android.content.Context
import media.AudioSessionState

class PlayerController(@JvmField val analyticsCollector: AnalyticsCollector) {
    @JvmField var renderer: Any? = null
}

class DeliveryException(message: String) : Exception(message)

fun interface MessageTarget {
    @Throws(DeliveryException::class)
    fun handleMessage(messageType: Int, payload: Any?)
}

class PendingMessage(@JvmField val target: MessageTarget, @JvmField val messageType: Int, @JvmField val payload: Any?) {
    @JvmField var isProcessed = false
    @JvmField var isDelivered = false

    @Synchronized fun markAsProcessed(delivered: Boolean) {
        // Once delivered is true it stays true, so a later false call keeps it. Every call sets
        // processed.
        isDelivered = isDelivered || delivered
        isProcessed = true
    }
}

class AudioSessionOwner(@JvmField val context: Context, @JvmField val sessionState: AudioSessionState)
