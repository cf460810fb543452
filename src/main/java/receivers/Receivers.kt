package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import app.dispatch.DispatchRunnable2
import player.ComponentListener
import support.EventReceiver

/** The audio-becoming-noisy registration: its [receiver] tells [listener] while [enabled]. */
class ReceiverRegistration(@JvmField val context: Context, listener: ComponentListener, handler: Handler) {
    @JvmField var enabled = false
    @JvmField val receiver = EventReceiver(this, listener, handler)
}

/** Connectivity changes for [owner] (a media.NetworkTypeWatcher): each one runs DispatchRunnable2 kind 20. */
class ConnectivityReceiver(@JvmField val owner: Any, kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = DispatchRunnable2(20, this, context).run()
}
