/*
 * Robolectric tests that run DispatchRunnable and DispatchRunnable2 targets against channels
 * hosted on one DartMessenger, then check what the Dart side received. The `answer` helper
 * registers a handler that decodes each incoming message into `got` and replies with an encoded
 * value, so most tests compare `got` with the expected argument lists. Assertions made right after
 * `run()` rely on that handler being called before `run()` returns. Work that is posted to the
 * main thread is pushed forward through the shadow looper before its results are checked.
 */
package area.m

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import app.adapters.TypedAdapter
import app.dispatch.DispatchRunnable
import app.dispatch.DispatchRunnable2
import app.dispatch.MessagingTaskHolder
import app.dispatch.TileProviderController
import channels.MessageChannel
import decoding.DecodeRequest
import flutterembed.EngineConnection
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.platform.s_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import messaging.MessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pigeon.ChannelError
import pigeon.MapCallbackChannel
import pigeon.TilePoint
import pigeon.TileRequest
import plugins.ActivityBridge
import plugins.PluginHost
import sync.SyncJob
import webview.InstanceRegistry
import webview.JsChannel
import webview.ProxyCodec
import workers.TaskExecutor

/**
 * Tile channel name; `tile(suffix)` callers register their handler on this name joined to the
 * suffix with a dot, for example "$TILE.map1" for suffix "map1".
 */
private const val TILE = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile"
/**
 * Prefix shared by the webview channel names; each test appends the API and method name.
 */
private const val WV = "dev.flutter.pigeon.webview_flutter_android."

@RunWith(RobolectricTestRunner::class)
class AreaMTest {
    private val codec = MessageCodec.INSTANCE
    private val host = DartMessenger()
    /**
     * Decoded messages in arrival order; each test gets a new instance, so this starts empty.
     */
    private val got = mutableListOf<Any?>()
    /**
     * A getter, so each use fetches the shadow of the main looper again rather than holding one.
     */
    private val looper get() = shadowOf(getMainLooper())

    // The Dart side: records each decoded message and answers with `reply`.
    private fun answer(channel: String, reply: Any?) =
        host.setMessageHandler(channel) { m, r -> got += codec.decode(m); r(codec.encode(reply)) }

    /**
     * The tests treat `second` as the InstanceRegistry and `helper` as the ProxyCodec, with the
     * application context as the context.
     */
    private fun registrar() = MessagingTaskHolder(host, RuntimeEnvironment.getApplication(), null)

    /**
     * Sends ["overlay1", [1, 2], 3] on the tile channel through kind 2 and returns the request,
     * whose `await()` then yields the stored reply or failure.
     */
    private fun tile(suffix: String): TileRequest {
        val request = TileRequest(TileProviderController(MapCallbackChannel(host, suffix), "overlay1"), 3L)
        DispatchRunnable2(2, request, TilePoint(1, 2)).run()
        return request
    }

    @Test fun m1_keyEventReachesMessenger() {
        answer("flutter/keyevent", mapOf("handled" to true))
        var back: Any? = null
        (TypedAdapter(host).delegate as MessageChannel).send(mapOf("keyCode" to 65)) { back = it }
        assertEquals(listOf(mapOf("keyCode" to 65)), got)
        assertEquals(mapOf("handled" to true), back)
    }

    @Test fun m2_dtmfKeys() =
        assertEquals("#*0123456789", (0..200).filter { TypedAdapter.isDtmfKey(it) }.map { it.toChar() }.joinToString(""))

    @Test fun m3_releasesCollectedInstances() {
        answer(WV + "PigeonInternalInstanceManager.removeStrongReference", listOf<Any?>())
        val registry = registrar().second as InstanceRegistry
        val id = registry.add(Any())
        registry.remove(id)
        var n = 0
        // The removal only reaches Dart after the object is collected, so each round forces a GC,
        // sleeps and advances the looper by 3 s, for at most 100 rounds.
        while (got.isEmpty() && n++ < 100) { System.gc(); Thread.sleep(10); looper.idleFor(Duration.ofSeconds(3)) }
        assertEquals(listOf(listOf(id)), got)
        assertTrue(registry.weakInstances.isEmpty() && registry.referenceIdentifiers.isEmpty())
        // A task is still scheduled after the release, so the registry keeps polling.
        assertTrue(looper.nextScheduledTaskTime > Duration.ZERO)
        // A null reply counts as a failed call, and the registry logs it under the
        // "InstanceManager" tag.
        host.setMessageHandler(WV + "PigeonInternalInstanceManager.removeStrongReference") { _, r -> r(null) }
        registry.remove(registry.add(Any()))
        // `n` keeps counting from the first loop, so both loops together stop after 200 rounds.
        while (ShadowLog.getLogsForTag("InstanceManager").isEmpty() && n++ < 200) { System.gc(); Thread.sleep(10); looper.idleFor(Duration.ofSeconds(3)) }
        assertTrue(ShadowLog.getLogsForTag("InstanceManager")[0].throwable.message!!.endsWith("removeStrongReference\"."))
    }

    @Test fun m4_jsChannelPostsMessage() {
        answer(WV + "JavaScriptChannel.postMessage", listOf<Any?>())
        val holder = registrar()
        val channel = JsChannel(JsChannel.Api(holder))
        // The channel must be in the registry for its id to be sent ahead of the text.
        val id = (holder.second as InstanceRegistry).add(channel)
        DispatchRunnable2(10, channel, "hi").run()
        assertEquals(listOf(listOf(id, "hi")), got)
    }

    @Test fun m5_tileRequestGetsTile() {
        answer("$TILE.map1", listOf(mapOf("width" to 256)))
        val request = tile("map1")
        assertEquals(listOf(listOf("overlay1", listOf(1L, 2L), 3L)), got)
        // The one-element reply list is unwrapped to the map itself.
        assertEquals(mapOf("width" to 256), request.await().getOrThrow())
    }

    @Test fun m6_registrarWiring() {
        val holder = registrar()
        assertSame(host, (holder.second as InstanceRegistry).releaseListener.api.binaryMessenger)
        // Reading `helper` twice must return the same instance.
        assertTrue(holder.helper is ProxyCodec && holder.helper === holder.helper)
        var ran = 0
        holder.runOnMainThread { ran++ }
        // With the application context the block is posted, so it has not run yet.
        assertEquals(0, ran)
        looper.idle()
        assertEquals(1, ran)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingTaskHolder(host, activity, null).runOnMainThread { ran++ }
        // With an Activity context the block runs before `runOnMainThread` returns.
        assertEquals(2, ran)
    }

    @Test fun m7_m8_engineCalls() {
        val jni = FlutterJNI()
        val views = s_2()
        DispatchRunnable(EngineConnection(FlutterEngine(jni)), 26).run()
        DispatchRunnable(views, 22).run()
        assertEquals(1, jni.fontManagerPrefetches)
        assertEquals(listOf(false), views.calls)
    }

    @Test fun m9_finishesActiveActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DispatchRunnable(PluginHost(ActivityBridge(activity)), 11).run()
        assertTrue(activity.isFinishing)
    }

    @Test fun m10_decodesImage() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bitmap = TypedAdapter(0).decodeImage(ByteBuffer.wrap(png.toByteArray()), DecodeRequest())
        assertEquals(listOf(3, 2), listOf(bitmap.width, bitmap.height))
    }

    @Test fun m11_syncJobRunsOnExecutor() {
        val queued = mutableListOf<Runnable>()
        var ran = 0
        DispatchRunnable(SyncJob(TaskExecutor { queued += it }, Runnable { ran++ }), 18).run()
        assertEquals(0, ran)
        queued.single().run()
        assertEquals(1, ran)
    }

    @Test fun codec_roundTripsPlainValuesOnly() {
        val v = listOf(null, true, false, 1, 2L, 1.5, "é", mapOf("k" to listOf(1)))
        // Equality holds only if 1 comes back as an Int and 2L as a Long.
        assertEquals(v, codec.decode(codec.encode(v)))
        // A plain Object has no encoding, so `encode` fails instead of writing something.
        assertTrue(runCatching { codec.encode(Any()) }.isFailure)
    }

    @Test fun tileReply_errorAndNoAnswerAreFailures() {
        answer(TILE, listOf("bad-tile", "no tile", 7))
        val e = tile("").await().exceptionOrNull() as ChannelError
        // A three-element reply is read as code, message and details, and becomes a ChannelError.
        assertEquals(listOf("bad-tile", "no tile", 7), listOf(e.code, e.message, e.details))
        // No handler is registered for "none", so the call fails with code "channel-error".
        assertEquals("channel-error", (tile("none").await().exceptionOrNull() as ChannelError).code)
    }

    @Test fun webview_unregisteredChannelOrStoppedRegistryDoNothing() {
        answer(WV + "JavaScriptChannel.postMessage", listOf<Any?>())
        val holder = registrar()
        // This JsChannel was never added to the registry, so nothing is posted to Dart.
        DispatchRunnable2(10, JsChannel(JsChannel.Api(holder)), "hi").run()
        (holder.second as InstanceRegistry).stopped = true
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(got.isEmpty())
        // ZERO means no task is left in the queue once the registry is stopped.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }
}
