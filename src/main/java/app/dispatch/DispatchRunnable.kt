package app.dispatch

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.AudioManager
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import java.nio.MappedByteBuffer
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import playback.PendingMessage

/**
 * Runs one of several deferred actions on [target], selected by [kind].
 */
class DispatchRunnable : Runnable {
    /**
     * Selects the branch taken by run. Values 0 through 28 each have their own branch, and any
     * other value falls through to the watchdog branch.
     */
    @JvmField
    val kind: Int
    /**
     * Each branch casts this to a different type, so a target that doesn't match its kind fails
     * with ClassCastException when run is called, not at construction.
     */
    @JvmField
    val target: Any

    constructor(kind: Int, target: Any, extra: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(target: Any, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Always yields kind 24, which reports event 1034 through the controller's analytics
     * collector.
     */
    constructor(target: playback.PlayerController, unused: Int) {
        this.kind = 24
        this.target = target
    }

    /**
     * Always yields kind 25 with the message itself as target.
     */
    constructor(owner: playback.PlayerController, target: PendingMessage) {
        this.kind = 25
        this.target = target
    }

    override fun run() {
        when (kind) {
            0 -> {
                val target = target as MessagingTaskHolder
                // The join runs while holding the deque's monitor, so code that locks the same
                // deque can't change it mid-iteration. Example: items "a" and "b" with separator
                // "," store "a,b,", because every item, the last one included, is followed by the
                // separator.
                synchronized(target.fourth as ArrayDeque<*>) {
                    val editor = (target.first as SharedPreferences).edit()
                    val key = target.second as String
                    val builder = StringBuilder()
                    for (item in target.fourth as ArrayDeque<String>) {
                        builder.append(item)
                        builder.append(target.third as String)
                    }
                    editor.putString(key, builder.toString()).apply()
                }
            }
            1 -> {
                val pending = target as ServiceIntentRequest
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + pending.intent.action + " finishing.")
                // trySetResult leaves an already-completed task unchanged, so this timeout path
                // can't clash with a normal completion.
                pending.taskSource.trySetResult(null)
            }
            2 -> {
                val target = target as triggers.DeferredTrigger
                // Clearing pending and setting running before fire means a repeat dispatch does
                // nothing until running is reset and pending is set again.
                if (!target.running && target.pending) {
                    target.pending = false
                    target.running = true
                    target.fire()
                }
            }
            3 -> {
                val target = target as video.FrameRenderer
                target.releaseListener.onRelease()
            }
            4 -> {
                (target as video.FrameQueue).let {
                    it.pendingCount--
                }
            }
            5 -> {
                (target as video.VsyncSampler).let {
                    // Posts the sampler itself as the next vsync callback.
                    it.choreographer.postVsyncCallback(it)
                }
            }
            6 -> releaseFinalizedInstances()
            7 -> {
                messageHandler().sendEmptyMessage(1)
            }
            8 -> {
                messageHandler().sendEmptyMessage(1)
            }
            9 -> loadMetadata()
            10 -> {
                val runner = target as work.OperationRunner
                runner.execute(null)
            }
            11 -> {
                val bridge = (target as plugins.PluginHost).delegate
                if (bridge.isActive()) {
                    bridge.finish()
                }
            }
            12 -> {
                val target = target as deferral.DeferredQueue
                val tasks = target.pending
                // Drains from the head in order. The blocker is checked before each task, so
                // setting it stops the drain after the current task. Each task is removed only
                // after its run returns, so a task that throws stays at the head.
                while (!tasks.isEmpty() && target.blocker == null) {
                    (tasks[0] as deferred.QueuedTask).runnable.run()
                    tasks.removeAt(0)
                }
            }
            13 -> dispatchPauseAndStop()
            14 -> {
                val holder = target as activityui.ActionHolder
                val action = holder.pendingAction
                // The action runs before the field is cleared, so if it throws, the field stays
                // set.
                if (action != null) {
                    action.run()
                    holder.pendingAction = null
                }
            }
            15 -> activityui.DrawReporter.report(target as activityui.DrawReporter)
            16 -> {
                val registration = target as receivers.ReceiverRegistration
                registration.context.unregisterReceiver(registration.receiver)
            }
            17 -> {
                val receiver = target as support.EventReceiver
                if (receiver.state.enabled) {
                    receiver.listener.player.setState(3, false)
                }
            }
            18 -> {
                val job = target as sync.SyncJob
                // Wraps the job in a CallbackTask of kind 23 and hands it to the job's own
                // executor, so the work leaves this thread.
                val task = webview.CallbackTask(job, 23)
                job.executor.submit(task)
            }
            19 -> updateNetworkType()
            20 -> {
                val autoInit = ((target as Map.Entry<*, *>).key as AutoInitSubscriber).autoInit
                if (autoInit.isEnabled()) {
                    autoInit.messaging.l()
                }
            }
            21 -> {
                val serialQueue = target as serial.SerialQueue
                val executor: Executor = serialQueue.executor
                val queue: ConcurrentLinkedQueue<*> = serialQueue.queue
                val running: AtomicBoolean = serialQueue.running
                // compareAndSet lets only one caller run a task at a time. A caller that loses the
                // race returns without running anything, and the winner's finally block
                // reschedules.
                if (running.compareAndSet(false, true)) {
                    try {
                        // poll returns null if another caller emptied the queue first, and then
                        // nothing runs.
                        val runnable = queue.poll() as Runnable?
                        runnable?.run()
                    } finally {
                        // Each invocation runs at most one task. Example: with three queued tasks,
                        // the first invocation runs one and posts a new kind 21 runnable, which
                        // runs the second and posts again, and so on until the queue is empty.
                        running.set(false)
                        if (!queue.isEmpty()) {
                            executor.execute(DispatchRunnable(serialQueue, 21))
                        }
                    }
                }
            }
            22 -> (target as io.flutter.plugin.platform.s_2).e(false)
            23 -> updateAudioSessionId()
            24 -> {
                val collector = (target as playback.PlayerController).analyticsCollector
                collector.sendEvent(collector.currentEventTime(), 1034, analytics.EventInvoker(14))
            }
            25 -> deliverMessage()
            26 -> (target as flutterembed.EngineConnection).engine.jni.prefetchDefaultFontManager()
            27 -> {
                val collector = target as analytics.AnalyticsCollector
                collector.sendEvent(collector.currentEventTime(), 1028, analytics.EventInvoker(25))
                collector.listeners.release()
            }
            28 -> (target as media.ListenerRegistry).queueEvent(-1, analytics.ListenerEvent(18))
            else -> {
                val watchdog = target as audio.PlaybackWatchdog
                // The threshold is 300000 ms. Once it is reached, the renderer is flagged for
                // reset and the counter restarts from zero, so the flag is set again only after
                // another full interval builds up.
                if (watchdog.elapsedMs >= 300000L) {
                    (watchdog.owner.renderer as audio.AudioRendererState).resetRequested = true
                    watchdog.elapsedMs = 0L
                }
            }
        }
    }

    private fun releaseFinalizedInstances() {
        val manager = target as webview.InstanceManager
        // Returning here without posting releaseRunnable ends the periodic cycle that the
        // postDelayed at the end of this method keeps alive.
        if (manager.stopped) {
            return
        }
        // Drains, in one pass, every reference the queue currently holds, mapping each back to its
        // identifier.
        var ref = manager.referenceQueue.poll() as webview.IdentifiedReference?
        while (ref != null) {
            val identifier = manager.referenceIdentifiers.remove(ref)
            // A reference with no recorded identifier is skipped and sends no message.
            if (identifier != null) {
                manager.weakInstances.remove(identifier)
                manager.strongInstances.remove(identifier)
                val api = manager.releaseListener.api
                val removal = webview.RemovalCallback(0, identifier)
                val channel = channels.ReplyChannel(
                    api.binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                    webview.InstanceManagerApi.codec(),
                    null
                )
                // Sends the identifier over the removeStrongReference channel, with the reply
                // handled by a RemovalCallback wrapped in a ReplyHandler of kind 10.
                channel.send(utils.Utils.listOfOne(identifier), ReplyHandler(removal, 10))
            }
            ref = manager.referenceQueue.poll() as webview.IdentifiedReference?
        }
        // Reschedules this check after releaseInterval.
        manager.handler.postDelayed(manager.releaseRunnable, manager.releaseInterval)
    }

    private fun dispatchPauseAndStop() {
        val observer = target as androidx.lifecycle.G_2
        val registry = observer.f
        // ON_PAUSE is dispatched only when b is zero, and c records it. ON_STOP also needs a to be
        // zero and c to be set, so a stop is never dispatched without a pause from this run or an
        // earlier one, and d records it.
        if (observer.b == 0) {
            observer.c = true
            registry.e(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
        }
        if (observer.a == 0 && observer.c) {
            registry.e(androidx.lifecycle.Lifecycle.Event.ON_STOP)
            observer.d = true
        }
    }

    private fun updateNetworkType() {
        val holder = target as media.NetworkCallbackRef
        val listener = holder.listenerRef.get()
        if (listener != null) {
            val newConnectionType = holder.monitor.networkType()
            val state = listener.meter
            synchronized(state) {
                val connectionType = state.networkType
                // Returns early in two cases: a type is already recorded and resetOnNetworkChange
                // is off, or the type is unchanged and the country is known. Example: a stored
                // type of 2 with resetOnNetworkChange false returns at once, whatever the new
                // type.
                if (connectionType != 0 && !state.resetOnNetworkChange || connectionType == newConnectionType && state.countryCode != null) {
                    return
                }
                state.networkType = newConnectionType
                // For types 1, 0 and 8 the new type is recorded, but the estimate and counters are
                // left as they are.
                if (newConnectionType == 1 || newConnectionType == 0 || newConnectionType == 8) {
                    return
                }
                // The country is resolved once. It comes from the telephony network ISO when that
                // is available and non-empty, otherwise from the default locale, and is
                // upper-cased either way.
                if (state.countryCode == null) {
                    val context = state.context
                    val telephonyManager = if (context != null) {
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                    } else {
                        null
                    }
                    val country = telephonyManager?.networkCountryIso
                    val countryCode = if (telephonyManager != null && !TextUtils.isEmpty(country)) {
                        utils.Utils.toUpperInvariant(country)
                    } else {
                        utils.Utils.toUpperInvariant(Locale.getDefault().getCountry())
                    }
                    state.countryCode = countryCode
                }
                // Restarts from the initial estimate for the new type, then reports the partial
                // sample. Elapsed time counts only when streamCount is positive, so with no active
                // stream the report carries 0 ms.
                state.bitrateEstimate = state.initialBitrateEstimate(newConnectionType)
                val elapsedTime = SystemClock.elapsedRealtime()
                val costTimeMs = if (state.streamCount > 0) (elapsedTime - state.sampleStartMs).toInt() else 0
                state.notifyBandwidthSample(costTimeMs, state.sampleBytes, state.bitrateEstimate)
                // A new sample window starts now, and the byte totals, time totals and percentile
                // samples are cleared, so later estimates use only traffic after the change.
                state.sampleStartMs = elapsedTime
                state.sampleBytes = 0L
                state.totalBytes = 0L
                state.totalElapsedMs = 0L
                val est = state.percentile
                est.samples.clear()
                est.currentSortOrder = -1
                est.nextSampleIndex = 0
                est.totalWeight = 0
            }
        }
    }

    private fun updateAudioSessionId() {
        val owner = target as playback.AudioSessionOwner
        val sessionState = owner.sessionState
        val context = owner.context
        val generated = support.LoadCallback.audioManager(context).generateAudioSessionId()
        // When AudioManager.ERROR comes back, 0 is stored instead.
        val audioSessionId: Int = if (generated == AudioManager.ERROR) 0 else generated
        sessionState.audioSessionId = audioSessionId
        val update = media.StateUpdate(sessionState, audioSessionId, 0)
        val handler = sessionState.handler
        // The id is always stored, but the update is posted only while the handler's looper thread
        // is alive.
        if (handler.looperHandler.looper.thread.isAlive) {
            handler.post(update)
        }
    }

    private fun deliverMessage() {
        val message = target as PendingMessage
        try {
            synchronized(message) {}
            try {
                message.target.handleMessage(message.messageType, message.payload)
            } finally {
                // Marking happens in a finally, so the message is marked processed even when
                // handleMessage throws.
                message.markAsProcessed(true)
            }
        } catch (error: playback.DeliveryException) {
            media.Logging.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error)
            // A DeliveryException is logged and rethrown wrapped, so it still reaches the thread
            // running this runnable.
            throw RuntimeException(error)
        }
    }

    // Builds the emoji typeface from the fetched font and reports the result to the registered callback.
    private fun loadMetadata() {
        val loader = target as emoji.FontLoader
        synchronized(loader.lock) {
            // With no callback registered, nothing is fetched.
            if (loader.callback == null) {
                return
            }
        }
        try {
            val result = loader.fetchFonts()
            val resultCode = result.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {
                }
            }
            // Any non-zero result code becomes an exception, and the outer catch turns it into
            // onFailed.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. (" + resultCode + ")")
            }
            val emojiMetadata = try {
                // Each beginSection is paired with an endSection in a finally, so the sections
                // stay balanced even when typeface creation, mapping or parsing throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = loader.context
                val fonts = arrayOf(result)
                Trace.beginSection(tracing.TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                val typeface: Typeface? = try {
                    typefaces.TypefaceFactory.impl.createFromFontInfo(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                val buffer: MappedByteBuffer? = utils.Utils.mapFile(loader.context, result.uri)
                // A missing buffer or typeface throws, which ends in onFailed.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    EmojiMetadata(typeface, metadata.MetadataParser.read(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.lock) {
                // The callback is read again under the lock. It may have become null since the
                // first check, and then the result is dropped.
                loader.callback?.onLoaded(emojiMetadata)
            }
            // cleanUp runs on both the success path and the failure path.
            loader.cleanUp()
        } catch (t: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(t)
            }
            loader.cleanUp()
        }
    }

    /**
     * Kinds 7 and 8 go through this cast, so they need a MessageHandler target.
     */
    private fun messageHandler(): handlers.MessageHandler {
        return target as handlers.MessageHandler
    }
}
