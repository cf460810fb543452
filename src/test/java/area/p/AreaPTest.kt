/*
 * Robolectric tests for playback, audio, network, analytics and locking code, each reached through
 * a numbered kind on DispatchRunnable or DispatchRunnable2. The helpers `d(target, kind)` and
 * `d2(kind, target, arg)` hide the two different argument orders. `rec` turns every listener
 * callback into a (first, second) pair in `got`. Most tests then check one combined list, made of
 * `got` plus a few state fields, so the order of calls inside a test matters.
 */
package area.p

import analytics.*
import android.content.*
import android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY as NOISY
import android.os.*
import androidx.media.AudioAttributesImplApi21
import app.adapters.TypedAdapter
import app.dispatch.*
import audio.*
import com.google.android.gms.internal.firebase_auth_api.t0_2
import common.*
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import media.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import playback.*
import player.*
import source.PeriodId
import video.*

@RunWith(RobolectricTestRunner::class)
class AreaPTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val main = Handler(Looper.getMainLooper())
    private val got = mutableListOf<Any?>()
    // Every event reaches `got` as a Pair, and later tests pick out `first` or `second` from it.
    private val rec = EventListener { f, e -> got.add(f to e) }
    // Runs every task due now on the main looper and does not advance the clock.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun d(t: Any, k: Int) = DispatchRunnable(t, k).run()
    private fun d2(k: Int, t: Any?, p: Any?) = DispatchRunnable2(k, t, p).run()
    private fun pc() = PlayerController(AnalyticsCollector())
    private fun tl(vararg p: Pair<Any, Long>) = MediaTimeline(mapOf(*p))
    // A player with an empty timeline at period "b", with `rec` already attached.
    private fun player() = PlayerImpl(PlaybackSnapshot(tl(), PeriodId("b"), 0, 0)).also { it.listeners += rec }
    // Fails at once with `!!` if the shadow context has no such service.
    private fun <T> sys(c: Class<T>) = ctx.getSystemService(c)!!

    @Test fun p1_usage16As12() =
        assertEquals(12, (TypedAdapter(16).setUsageTypeCompat(16).buildAudioAttributes() as AudioAttributesImplApi21).audioAttributes.usage)

    @Test fun p2_releaseCountVsync() {
        d(FrameRenderer { got += 1 }, 3)
        val q = FrameQueue(2).also { d(it, 4) }
        val s = VsyncSampler(android.view.Choreographer.getInstance()).also { d(it, 5) }
        // The vsync sample is taken on a frame callback, so the clock is moved forward 50 ms; the
        // renderer has called back once, and the queue of 2 holds 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        assertEquals(listOf(1, 1, true), got + q.pendingCount + (s.vsyncTimeNs > 0))
    }

    @Test fun p3_noisyPausesWhileEnabled() {
        val p = player()
        val reg = receivers.ReceiverRegistration(ctx, ComponentListener(p), main)
        ctx.registerReceiver(reg.receiver, IntentFilter(NOISY))
        // The broadcast runs once with `enabled` false and once with it true; only the second
        // pauses playback, with reason 3.
        val state = listOf(false, true).map { reg.enabled = it; ctx.sendBroadcast(Intent(NOISY)); idle(); "${p.playWhenReady} ${p.playWhenReadyReason}" }
        d(reg, 16)
        // After kind 16 the application has no receivers registered.
        assertEquals(listOf("true 0", "false 3", 0), state + shadowOf(ctx as android.app.Application).registeredReceivers.size)
    }

    private fun change(m: BandwidthMeter, type: Int): String {
        val w = NetworkTypeWatcher(ctx) {}.apply { updateNetworkType(type) }
        // The meter is reached through a weak reference, and the test holds the meter in `m`, so
        // it stays reachable during the call.
        d(NetworkCallbackRef(w, WeakReference(NetworkListener(m))), 19)
        // Reports the meter's state after the change as "type country estimate".
        return m.run { "$networkType $countryCode $bitrateEstimate" }
    }

    @Test fun p4_networkChangeResetsMeter_earlyReturns() {
        shadowOf(sys(android.telephony.TelephonyManager::class.java)).setNetworkCountryIso("fr")
        val m = BandwidthMeter(ctx, mapOf(5 to 7L), true).apply { sampleBytes = 9; totalBytes = 9; percentile.totalWeight = 3 }
        m.listeners += EventListener { _, e -> (e as BandwidthSample).run { got += "$elapsedMs $bytes $bitrateEstimate" } }
        // The ISO code "fr" is upper-cased, and type 5 takes its estimate of 7 from the map.
        assertEquals("5 FR 7", change(m, 5))
        // One sample carrying the 9 accumulated bytes is sent before the counters and the
        // percentile weight are cleared.
        assertEquals(listOf("0 9 7", "0 0 0"), got + m.run { "$sampleBytes $totalBytes ${percentile.totalWeight}" })
        val n = BandwidthMeter(null, mapOf(0 to 4L), false)
        val o = BandwidthMeter(null, emptyMap(), true).apply { countryCode = "X"; networkType = 3 }
        // Moving from 4 to 2 and from 3 to 3 leaves type, country and estimate as they were; type
        // 7, with no map entry, gets 1000000.
        assertEquals("1 null 0|4 US 4|4 US 4|3 X 0|7 X 1000000",
            listOf(change(n, 1), change(n.apply { networkType = 0 }, 4), change(n, 2), change(o, 3), change(o, 7)).joinToString("|"))
    }

    @Test fun p6_analyticsReleaseQueued() {
        val c = AnalyticsCollector().also { it.listeners += rec }
        d(PlayerController(c), 24)
        d(c, 27)
        c.listeners.sendEvent(1, 0)
        val r = ListenerRegistry().also { it += rec; d(it, 28) }
        // The collector's own `sendEvent(1, 0)` after kind 27 never reaches `rec`.
        assertEquals(2, got.size)
        r.sendEvent(3, 0)
        // The (-1, 18) event queued by kind 28 is delivered only by the next `sendEvent`, and
        // ahead of it.
        assertEquals(listOf(1034 to ListenerEvent(14), 1028 to ListenerEvent(25), -1 to ListenerEvent(18), 3 to 0), got)
    }

    @Test fun p7_deliversMessage() {
        val ok = PendingMessage({ t, p -> got.add(t to p) }, 7, "p")
        DispatchRunnable(pc(), ok).run()
        assertEquals(listOf(7 to "p", true), got + ok.isDelivered)
        val bad = PendingMessage({ _, _ -> throw DeliveryException("no") }, 1, null)
        val e = assertThrows(RuntimeException::class.java) { DispatchRunnable(pc(), bad).run() }
        // The failure is rethrown wrapped in a RuntimeException, yet the message is still marked
        // processed.
        assertTrue(e.cause is DeliveryException && bad.isProcessed)
    }

    @Test fun p8_watchdogResetAt300s() {
        val r = AudioRendererState()
        val dog = PlaybackWatchdog(pc().also { it.renderer = r })
        // The limit is inclusive: 299 999 ms does nothing, while 300 000 ms asks for a renderer
        // reset and zeroes the counter.
        val res = listOf(299_999L, 300_000L).map { dog.elapsedMs = it; d(dog, 29); "${r.resetRequested} ${dog.elapsedMs}" }
        assertEquals(listOf("false 299999", "true 0"), res)
    }

    @Test fun p9_videoEvents() {
        val p = player().also { it.analytics.listeners += rec; it.outputSink = ValueConsumer { v -> got += v } }
        val a = VideoListenerAdapter(ComponentListener(p))
        val (load, size, out) = listOf(loading.LoadEvent(), VideoDimensions(), OutputUpdate())
        d2(3, ValueConsumer { got += it }, 0)
        d2(4, source.SourceTarget { got += it }, load)
        d2(5, coordination.VideoEventRelay(VideoRendererState { got += it }), size)
        d2(6, a, out)
        d2(7, a, size)
        // This form takes no kind, only the adapter, the format and the evaluation.
        DispatchRunnable2(a, TrackFormat(), ReuseEvaluation()).run()
        d2(9, a, CounterSnapshot())
        // Pairs are reduced to their first element; the 25, 1017 and 1020 ids come from the
        // analytics listeners, and the format stays null.
        assertEquals(listOf(0, load, size, out, 25, 1017, 1020, size, null), got.map { (it as? Pair<*, *>)?.first ?: it } + p.videoSize + p.videoFormat)
    }

    @Test fun p5_p10_sessionIdSignalRecordMirror() {
        val state = AudioSessionState(HandlerWrapper(main)) { got += it }.also { d(AudioSessionOwner(ctx, it), 23) }
        val s = Signal().also { d2(15, ctx, it) }
        val r = records.EventRecord().also { d2(17, events.EventProcessor { got += it }, it) }
        val mirror = StateMirror(2, HandlerWrapper(main)) { got += it }
        // The mirror's value becomes 2 × 3 = 6 at once, but its callback is posted to the handler.
        d2(18, mirror, webview.ValueTransform { (it as Int) * 3 })
        // Before idling, only the event record has reached `got`.
        assertEquals(listOf(true, 6, r), listOf(s.block(1) && AudioManagerHolder.audioManager != null, mirror.value) + got)
        // The session id and the mirror's 6 arrive only when the posted callbacks run.
        idle(); assertEquals(listOf(r, state.audioSessionId, 6), got)
    }

    @Test fun p11_watcherReceiverTypeTable() {
        val tm = shadowOf(sys(android.telephony.TelephonyManager::class.java))
        val w = NetworkTypeWatcher(ctx, Runnable::run)
        fun typeOf(type: Int, sub: Int = 0, override: Int = 0): Int {
            shadowOf(sys(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(if (type < 0) null else
                ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, type, sub, true, true))
            tm.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(13, override)) // 3: 5G NSA
            ctx.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE")); idle(); return w.networkType()
        }
        // Each case packs type × 100 + subtype: 418 becomes type 4 with subtype 18, and -100
        // becomes type -1, which installs no active network.
        val cases = listOf(1, 3, 418, 520, 99, 100, 900, 700, 13, 600, -100)
        // The final call, with subtype 13 as in case 13, returns 10 instead of 5 because of the
        // display override 3.
        assertEquals(listOf(3, 4, 2, 9, 6, 2, 7, 8, 5, 5, 1, 10), cases.map { typeOf(it / 100, it % 100) } + typeOf(0, 13, 3))
    }

    @Test fun p12_locksReleasedOnThread() {
        val on = AtomicBoolean(true)
        // Kind 21 and kind 23 release the locks off the test thread, so the test polls for at most
        // 200 × 10 ms.
        val wake = sys(PowerManager::class.java).newWakeLock(1, "t").apply { acquire(); d2(21, LockController(t0_2(this)), on) }
        val wifi = sys(android.net.wifi.WifiManager::class.java).createWifiLock(1, "t").apply { acquire(); d2(23, LockController(t0_2(this)), on) }
        repeat(200) { if (wake.isHeld || wifi.isHeld) Thread.sleep(10) }
        assertFalse(wake.isHeld || wifi.isHeld)
    }

    @Test fun p13_playbackUpdateBranches() {
        val p = player().also { it.maskingWindowIndex = 4; it.pendingOperationAcks = 2 }
        val holders = listOf(SourceHolder(), SourceHolder()).also { p.sourceHolders += it }
        val kids = arrayOf(tl("a" to 0), tl("b" to 1000))
        val t = PlaylistTimeline(kids)
        // The snapshot's 0 is fixed; only the timeline, the period and the start change between
        // calls.
        fun upd(acks: Int, jump: Boolean, t: MediaTimeline, id: PeriodId, start: Long) = d2(29, p, PlaybackUpdate(acks, jump, 2, PlaybackSnapshot(t, id, 0, start)))
        upd(1, true, t, PeriodId("b"), 500)
        // The player starts with 2 pending acks, so this update leaves 1 pending; it only marks
        // the discontinuity and sends nothing.
        assertTrue(p.pendingDiscontinuity && got.isEmpty())
        upd(1, false, t, PeriodId("b"), 500)
        // Once the acks reach zero, each source holder receives its child timeline in order.
        assertEquals(kids.toList(), holders.map { it.timeline })
        upd(0, true, t, PeriodId("b"), 0) // same period, position
        upd(0, true, t, PeriodId("a", 0), 30) // ad
        upd(0, true, tl(), PeriodId("z"), 9) // emptied
        // Each event reads as "reason positionUs windowIndex"; the emptied timeline leaves masking
        // index -1 and position 0.
        assertEquals(listOf("2 1500 4", "2 30 1", "2 9 0", "-1 0"), got.map { ((it as Pair<*, *>).second as PositionDiscontinuity).run { "$reason $positionUs $windowIndex" } } + "${p.maskingWindowIndex} ${p.maskingPositionMs}")
    }
}
