/*
 * Moves each received broadcast onto the handler's thread by posting a dispatch task, so onReceive
 * only posts and returns.
 */
package support

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import app.dispatch.DispatchRunnable
import player.ComponentListener
import receivers.ReceiverRegistration

/** Audio-becoming-noisy receiver: each broadcast posts DispatchRunnable kind 17 on [handler]. */
class EventReceiver(@JvmField val state: ReceiverRegistration, @JvmField val listener: ComponentListener, private val handler: Handler) : BroadcastReceiver() {
    /**
     * The posted runnable gets this receiver, so the registration state and listener it holds
     * travel with the task.
     */
    override fun onReceive(context: Context, intent: Intent) { handler.post(DispatchRunnable(this, 17)) }
}
