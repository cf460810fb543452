/*
 * Bundles many small deferred actions into one Runnable, where the kind code picks what run() does
 * with the target and payload given at construction. Each branch casts target and payload to the
 * types that kind expects, so a mismatched pair fails with ClassCastException only when run()
 * executes, not when the instance is built. The branches forward to listeners, complete tasks and
 * futures, send channel messages and update player state, and kinds 21 and 23 start threads that
 * run kinds 22 and 24. The instance holds no state beyond its three constructor values; shared
 * state lives in the targets, and some branches guard it by synchronizing on them.
 */
package app.dispatch

import activity.BackCallback
import activity.CallbackEntry

import analytics.CollectorEvent

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.StrictMode
import android.support.v4.media.session.b_2
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup

import audio.AudioManagerHolder

import channel.MessageChannel

import codecs.CodecProvider

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.firebase_auth_api.t0_2
import com.google.android.gms.tasks.TaskCompletionSource

import common.MediaTimeline
import common.TrackFormat
import common.VideoDimensions

import coordination.VideoEventRelay

import events.EventProcessor

import executors.ThreadConfig

import futures.FutureBase

import handlers.DeferredHandler

import helpers.Dispatch

import inject.DeferredProvider
import inject.DeferredSet

import java.util.Arrays
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

import lifecycle.LifecycleBinding

import loading.LoadEvent

import media.DisplayInfoCallback
import media.LockController
import media.NetworkTypeWatcher
import media.Signal
import media.StateMirror
import media.ValueConsumer
import media.ValueUpdate

import messaging.MessageSender

import pigeon.CallbackStub
import pigeon.PigeonUtils
import pigeon.TilePoint
import pigeon.TileRequest
import pigeon.TileResultCallback

import player.CounterEvent
import player.CounterSnapshot
import player.OutputUpdate
import player.PlaybackSnapshot
import player.PlaybackUpdate
import player.PlayerImpl
import player.PlaylistTimeline
import player.ReuseEvaluation
import player.VideoSizeEvent

import providers.ValueProvider

import receivers.ConnectivityReceiver

import records.EventRecord

import source.PeriodId
import source.SourceTarget

import video.VideoListenerAdapter

import webview.InstanceRegistry
import webview.JsChannel
import webview.ValueTransform

import work.WorkItem
import work.WorkRequest
import work.WorkTracker

/**
 * kind selects the branch in run(); any value outside 0 to 28 falls to the else branch, which
 * treats target as PlayerImpl and payload as PlaybackUpdate.
 */
@Suppress("EmptyRunBlock", "LongMethod")
class DispatchRunnable2(val kind: Int, val target: Any?, val payload: Any?) : Runnable {

    /**
     * Builds a kind 8 instance with the adapter as target and the format as payload, so running it
     * records the format on the adapter's player.
     */
    constructor(adapter: VideoListenerAdapter, format: TrackFormat, reuseEvaluation: ReuseEvaluation) :
        this(8, adapter, format)

    /**
     * Installs the payload provider as the delegate of a DeferredProvider. Taking the handler,
     * clearing it and setting the delegate all happen under the provider's monitor, so code that
     * also locks on the provider sees these three changes as one step.
     */
    private fun provideOnce() {
        val deferredProvider = target as DeferredProvider
        val provider = payload as ValueProvider
        // The comparison is by identity, so a second call finds a delegate other than EMPTY and
        // throws.
        if (deferredProvider.delegate !== DeferredProvider.EMPTY) {
            throw IllegalStateException("provide() can be called only once.")
        }
        var handler: DeferredHandler? = null
        synchronized(deferredProvider) {
            handler = deferredProvider.handler
            deferredProvider.handler = null
            deferredProvider.delegate = provider
        }
        // Runs after the monitor is released, so the handler's own code never runs while the lock
        // is held; when no handler was pending, nothing is notified.
        handler?.handle(provider)
    }

    /**
     * While values is null, the provider is queued unresolved in pendingProviders; otherwise get()
     * resolves it at once and its value is appended. Both paths run under the set's monitor.
     */
    private fun addProvider() {
        val deferredSet = target as DeferredSet
        val provider = payload as ValueProvider
        synchronized(deferredSet) {
            val values = deferredSet.values
            if (values == null) {
                deferredSet.pendingProviders.add(provider)
            } else {
                values.add(provider.get())
            }
        }
    }

    /**
     * Every branch casts its inputs without checking, so the caller must pair each kind with the
     * matching target and payload types.
     */
    override fun run() {
        when (kind) {
            0 -> (target as IntentHandler).handleIntent(payload as Intent)
            // Runs the supplier on the current thread and settles the task source with its value,
            // or with the exception if compute() throws; only Exception is caught, so Errors
            // propagate out of run().
            1 -> {
                val supplier = target as ResultSupplier
                val completionSource = payload as TaskCompletionSource<Any?>
                try {
                    completionSource.setResult(supplier.compute())
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            // Asks the Flutter side for a map tile over a message channel, sending the overlay id,
            // point and zoom in that order; the reply goes to a TileResultCallback that wraps
            // another callback, which in turn wraps the request.
            2 -> {
                val request = target as TileRequest
                val point = payload as TilePoint
                val controller = request.controller
                val callbackChannel = controller.callbackChannel
                val tileOverlayId = controller.tileOverlayId
                val zoom = request.zoom
                val resultCallback = TileResultCallback(request, 1)
                val wrappedCallback = TileResultCallback(resultCallback, 0)
                val suffix = callbackChannel.channelSuffix
                // A non-empty suffix is appended after a dot, so suffix "a" yields the base name
                // followed by ".a"; an empty suffix leaves the base name unchanged.
                val channelName = text.Strings.concat(
                    "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile",
                    if (suffix.length > 0) "." + suffix else ""
                )
                val messenger = callbackChannel.messenger
                val codec = CodecProvider.defaultCodec()
                // A new channel is built for each send with the default codec, and the reply
                // handler also receives the channel name.
                MessageChannel(messenger, channelName, codec, null).send(
                    listOf(tileOverlayId, point, zoom),
                    ChannelReply(2, wrappedCallback, channelName)
                )
            }

            3 -> (target as ValueConsumer).accept(payload)
            4 -> {
                val sourceTarget = target as SourceTarget
                val loadEvent = payload as LoadEvent
                sourceTarget.onLoadEvent(loadEvent)
            }
            // Forwards the new dimensions to the size listener held in the relay's renderer state.
            5 -> {
                val relay = target as VideoEventRelay
                val videoSize = payload as VideoDimensions
                relay.rendererState.sizeListener.onVideoSizeChanged(videoSize)
            }
            // Hands the output update to the player's output sink through Dispatch.deliver.
            6 -> {
                val adapter = target as VideoListenerAdapter
                val outputUpdate = payload as OutputUpdate
                val playerListener = adapter.playerListener
                Dispatch.deliver(playerListener.player.outputSink, outputUpdate)
            }

            // The size is stored on the player before event 25 is sent, so a listener that reads
            // player.videoSize during the event finds the new value.
            7 -> {
                val adapter = target as VideoListenerAdapter
                val videoSize = payload as VideoDimensions
                val playerListener = adapter.playerListener
                val player = playerListener.player
                player.videoSize = videoSize
                player.listeners.sendEvent(25, VideoSizeEvent(videoSize))
            }

            // Records the format on the player first, then reports event 1017 to analytics,
            // stamped with the analytics' current event time.
            8 -> {
                val adapter = target as VideoListenerAdapter
                val format = payload as TrackFormat
                val playerListener = adapter.playerListener
                val player = playerListener.player
                player.videoFormat = format
                val analytics = player.analytics
                analytics.sendEvent(
                    analytics.currentEventTime(),
                    1017,
                    CollectorEvent(2)
                )
            }

            // Reports the counters as event 1020, stamped for the period the period queue is
            // reading, and only afterwards clears the player's video format.
            9 -> {
                val adapter = target as VideoListenerAdapter
                val counters = payload as CounterSnapshot
                synchronized(counters) {
                }
                val playerListener = adapter.playerListener
                val player = playerListener.player
                val analytics = player.analytics
                // The stamp is computed once and used both as the event time and inside the
                // CounterEvent.
                val eventStamp = analytics.eventStampFor(analytics.periodQueue.readingPeriodId as PeriodId?)
                analytics.sendEvent(eventStamp, 1020, CounterEvent(eventStamp, counters, 5))
                player.videoFormat = null
            }

            // Sends a JavaScript channel message to Flutter only when the channel is registered in
            // the instance registry held in the registrar's second slot; otherwise a failure is
            // built and nothing is sent.
            10 -> {
                val channel = target as JsChannel
                val messageArg = payload as String
                val api = channel.api
                val callback = CallbackStub(1)
                val registrar = api.registrar
                if (!(registrar.second as InstanceRegistry).contains(channel)) {
                    PigeonUtils.createFailure(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    // The messenger and codec come from the registrar, the arguments go as channel
                    // then message, and the reply reaches the CallbackStub through ReplyRelay.
                    val messenger = registrar.first as MessageSender
                    val codec = registrar.helper
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null
                    ).send(listOf(channel, messageArg), ReplyRelay(callback, 18))
                }
            }

            // Ends a pending view transition on the ViewGroup; the payload view may be null.
            11 -> {
                (target as ViewGroup).endViewTransition(payload as View?)
            }

            // The request's prepare step runs before the request is attached to the item, and
            // onStarted fires only once the item holds the request.
            12 -> {
                val item = target as WorkItem
                val request = payload as WorkRequest
                request.prepare.run()
                item.request = request
                item.onStarted.run()
            }
            // Moves the item from pending to running, then re-evaluates it and every item that was
            // already running, all under the tracker's monitor.
            13 -> {
                val tracker = target as WorkTracker
                val item = payload as WorkItem
                synchronized(tracker) {
                    // The copy is taken before the item is added, so it holds only items that were
                    // already running; iterating over the copy also lets evaluate() change running
                    // without disturbing the loop.
                    val runningSnapshot = HashSet(tracker.running)
                    tracker.pending.remove(item)
                    tracker.running.add(item)
                    val request = item.request
                    val stateHolder = request?.stateHolder
                    // Unless the request's state reports done, its key entry is removed, and a
                    // null request or state counts as not done. For example, a request with key k
                    // whose state is not done loses its entry for k, while a done one keeps it.
                    if (request == null || stateHolder == null || !stateHolder.state.isDone()) {
                        if (item.request?.key() != null) {
                            tracker.requestsByKey.remove(
                                item.request?.key()
                            )
                        }
                    }
                    // The moved item is evaluated first, then each earlier running item in the
                    // copy's iteration order.
                    tracker.evaluate(item)
                    val iterator = runningSnapshot.iterator()
                    while (iterator.hasNext()) {
                        tracker.evaluate(iterator.next())
                    }
                }
            }
            // Posts a CallbackEntry that pairs the back callback with this binding to the
            // binding's dispatcher, rather than calling the callback directly.
            14 -> {
                val binding = target as LifecycleBinding
                val backCallback = payload as BackCallback
                binding.dispatcher.post(
                    CallbackEntry(
                        backCallback,
                        binding
                    )
                )
            }
            // The audio service, which may be null, is cached in AudioManagerHolder, and open() is
            // called only after that field is assigned.
            15 -> {
                val context = target as Context
                val signal = payload as Signal
                AudioManagerHolder.audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                signal.open()
            }
            // Reports the job as finished; false asks the scheduler not to reschedule it.
            16 -> {
                val jobInfoSchedulerService: JobService = target as JobInfoSchedulerService
                val jobParameters = payload as JobParameters
                jobInfoSchedulerService.jobFinished(jobParameters, false)
            }
            17 -> (target as EventProcessor).process(payload as EventRecord)
            // Applies the transform to the current value and stores the result. A ValueUpdate
            // carrying the result is posted only while the handler's looper thread is alive; if
            // that thread has died, the value still changes but no update is posted.
            18 -> {
                val mirror = target as StateMirror
                val transform = payload as ValueTransform
                val newValue = transform.apply(mirror.value)
                mirror.value = newValue
                val update = ValueUpdate(mirror, newValue, 1)
                val handlerHandle = mirror.handlerHandle
                if (handlerHandle.handler.looper.thread.isAlive) {
                    handlerHandle.post(update)
                }
            }
            // Registers a new ConnectivityReceiver, owned by this watcher, for connectivity change
            // broadcasts on the given context.
            19 -> {
                val watcher = target as NetworkTypeWatcher
                val context = payload as Context
                val intentFilter = IntentFilter()
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                context.registerReceiver(
                    ConnectivityReceiver(
                        watcher,
                        1
                    ), intentFilter
                )
            }
            // Works out a network type code from the active network and reports it to the watcher.
            20 -> {
                val receiver = target as ConnectivityReceiver
                val context = payload as Context
                val watcher = receiver.owner as NetworkTypeWatcher
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val networkType: Int = run {
                    // A missing connectivity service yields 0, and so does a SecurityException
                    // thrown while reading the active network.
                    if (connectivityManager == null) {
                        return@run 0
                    }
                    val activeNetworkInfo: NetworkInfo?
                    try {
                        activeNetworkInfo = connectivityManager.activeNetworkInfo
                    } catch (e: SecurityException) {
                        return@run 0
                    }
                    // No active network, or one that is not connected, yields 1.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                        return@run 1
                    }
                    // The outer match is on the NetworkInfo type and the inner one on its subtype.
                    // For example, type 0 with subtype 13 gives 5, type 1 gives 2, and an unlisted
                    // type gives 8. Subtype 20 gives 9 on Android Q and later, and 0 below it.
                    when (activeNetworkInfo.type) {
                        0, 4, 5 -> when (activeNetworkInfo.subtype) {
                            1, 2 -> 3
                            3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                            13 -> 5
                            18 -> 2
                            20 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 9 else 0
                            else -> 6
                        }
                        1 -> 2
                        6 -> 5
                        9 -> 7
                        else -> 8
                    }
                }
                // On Android S and later, a code of 5 is not reported directly. A
                // DisplayInfoCallback for the watcher is registered on the watcher's executor and
                // then unregistered, and 5 is reported only if either call throws a
                // RuntimeException. Below S, or for any other code, the computed value goes
                // straight to the watcher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == 5) {
                    try {
                        val telephonyManager =
                            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        val displayInfoCallback = DisplayInfoCallback(watcher)
                        telephonyManager.registerTelephonyCallback(
                            watcher.executor,
                            displayInfoCallback
                        )
                        telephonyManager.unregisterTelephonyCallback(displayInfoCallback)
                    } catch (e: RuntimeException) {
                        watcher.updateNetworkType(5)
                    }
                } else {
                    watcher.updateNetworkType(networkType)
                }
            }
            // When the flag is set, starts a named thread that runs kind 22 on the controller's
            // lock holder, sharing the same flag object.
            21 -> {
                val controller = target as LockController
                val atomicBooleanRequested = payload as AtomicBoolean
                val lockHolder = controller.lockHolder as t0_2
                if (atomicBooleanRequested.get()) {
                    Thread(
                        DispatchRunnable2(22, lockHolder, atomicBooleanRequested),
                        "ExoPlayer:WakeLockManager"
                    ).start()
                }
            }
            // Under the holder's monitor, the flag is checked again and the held object, cast to a
            // wake lock, is released if present. Because of this recheck, clearing the flag after
            // the thread has started prevents the release.
            22 -> {
                val lockHolder = target as t0_2
                val atomicBooleanRequested = payload as AtomicBoolean
                synchronized(lockHolder) {
                    if (atomicBooleanRequested.get()) {
                        val wakeLock: PowerManager.WakeLock? = lockHolder.c as PowerManager.WakeLock?
                        if (wakeLock != null) {
                            wakeLock.release()
                        }
                    }
                }
            }
            // Same pattern as kind 21, but the thread runs kind 24 and carries the Wi-Fi lock
            // thread name.
            23 -> {
                val controller = target as LockController
                val atomicBooleanRequested = payload as AtomicBoolean
                val lockHolder = controller.lockHolder as t0_2
                if (atomicBooleanRequested.get()) {
                    Thread(DispatchRunnable2(24, lockHolder, atomicBooleanRequested)
                    , "ExoPlayer:WifiLockManager").start()
                }
            }
            // Same as kind 22, except that the held object is cast to a Wi-Fi lock.
            24 -> {
                val lockHolder = target as t0_2
                val atomicBooleanRequested = payload as AtomicBoolean
                synchronized(lockHolder) {
                    if (atomicBooleanRequested.get()) {
                        val wifiLock: WifiManager.WifiLock? = lockHolder.c as WifiManager.WifiLock?
                        if (wifiLock != null) {
                            wifiLock.release()
                        }
                    }
                }
            }

            // Each helper does its own casts of target and payload.
            25 -> provideOnce()

            26 -> addProvider()

            // The config's priority, and its StrictMode thread policy when present, are applied to
            // the current thread before the runnable runs; both settings remain on the thread
            // after it returns.
            27 -> {
                val config = target as ThreadConfig
                val runnable = payload as Runnable
                Process.setThreadPriority(config.priority)
                val threadPolicy = config.threadPolicy
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(
                        threadPolicy
                    )
                }
                runnable.run()
            }
            // Runs the callable on the current thread and completes the completer's future with
            // its result.
            28 -> {
                val callable = target as Callable<*>
                val completer = payload as FutureCompleter
                try {
                    val result = callable.call()
                    val future = completer.future
                    // A null result is stored as FutureBase.NULL, because the CAS below treats
                    // null as the not-yet-set value.
                    val value = if (result == null) FutureBase.NULL else result
                    // Completion runs only if this CAS wins; if the future already holds a value,
                    // the result is dropped.
                    if (FutureBase.ATOMIC_HELPER.casValue(future, null, value)) {
                        FutureBase.complete(future)
                    }
                } catch (e: Exception) {
                    completer.setFailure(e)
                }
            }
            else -> {
                // Subtracts the update's acks from the pending count and applies the new snapshot
                // only once the count reaches zero. For example, with 2 pending and an update
                // carrying 1 ack, 1 remains and nothing is applied yet.
                val player = target as PlayerImpl
                val update = payload as PlaybackUpdate
                player.pendingOperationAcks -= update.operationAcks
                val remainingAcks = player.pendingOperationAcks
                // The discontinuity is latched even while acks remain, so an earlier update's
                // reason carries over to the update that brings the count to zero; a later
                // discontinuity overwrites that reason.
                if (update.positionDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val newTimeline = (update.playbackSnapshot as PlaybackSnapshot).timeline
                    val wasEmpty = player.playbackSnapshot.timeline.isEmpty()
                    var windowIndex = -1
                    // When the timeline goes from non-empty to empty, the masking window index and
                    // position are reset.
                    if (!wasEmpty && newTimeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        // Each per-source timeline is copied into the source holder at the same
                        // index, and the size comparison is passed to b_2.s before the loop
                        // indexes sourceHolders.
                        val timelines: MutableList<*> =
                            Arrays.asList(*(newTimeline as PlaylistTimeline).timelines)
                        b_2.s(timelines.size == player.sourceHolders.size)
                        for (index in timelines.indices) {
                            player.sourceHolders[index].timeline = timelines[index] as MediaTimeline
                        }
                    }
                    // Starts out assuming a discontinuity, with the position at this initial
                    // value; the branches below overwrite both as needed.
                    var positionDiscontinuity = true
                    var discontinuityPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        val snapshot = update.playbackSnapshot as PlaybackSnapshot
                        val bothEmpty = snapshot.timeline.isEmpty() && player.playbackSnapshot.timeline.isEmpty()
                        val samePeriod = snapshot.periodId.equals(player.playbackSnapshot.periodId)
                        val samePosition = snapshot.discontinuityStartPositionUs == player.playbackSnapshot.positionUs
                        // No discontinuity is reported when both timelines are empty, or when the
                        // period is unchanged and the new discontinuity start equals the old
                        // position.
                        if (bothEmpty || samePeriod && samePosition) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            windowIndex = player.currentWindowIndex()
                            // getPeriodByUid fills player.period, and its position in the window
                            // is added to the start; for example, a start of 1,000,000 us in a
                            // period at 500,000 us gives 1,500,000. For ads or an empty timeline,
                            // the start is used unchanged.
                            if (!newTimeline.isEmpty() && !snapshot.periodId.isAd()) {
                                val periodId = snapshot.periodId
                                val startPositionUs = snapshot.discontinuityStartPositionUs
                                val periodUid = periodId.periodUid
                                val period = player.period
                                newTimeline.getPeriodByUid(periodUid, period)
                                discontinuityPositionUs = startPositionUs + period.positionInWindowUs
                            } else {
                                discontinuityPositionUs = snapshot.discontinuityStartPositionUs
                            }
                        }
                    } else {
                        windowIndex = -1
                        discontinuityPositionUs = -9223372036854775807L
                        positionDiscontinuity = false
                    }
                    // The flag is cleared before the snapshot is applied, whichever branch ran,
                    // while the stored reason is kept and passed along.
                    player.pendingDiscontinuity = false
                    // The computed discontinuity flag, position and window index go to the player,
                    // with the literals 1 and false around them.
                    player.updatePlaybackSnapshot(
                        update.playbackSnapshot as PlaybackSnapshot,
                        1,
                        positionDiscontinuity,
                        player.pendingDiscontinuityReason,
                        discontinuityPositionUs,
                        windowIndex,
                        false
                    )
                }
            }
        }
    }

}
