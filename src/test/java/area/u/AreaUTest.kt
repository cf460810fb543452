/*
 * Robolectric tests for menus, fragment results, stores, type creation, ground overlays, deferred
 * runnables, emoji fonts, work tracking and key holders. Most targets are reached through a
 * TypedAdapter, which wraps either an object with kind 0 or just a number, or through the
 * DispatchRunnable kinds. The tests build their inputs directly, dispatch once, and check the
 * fields that result. Work posted to the main looper is run with an explicit `idle()` before the
 * check.
 */
package area.u

import activity.BackCallback
import activityui.*
import android.net.Uri
import android.os.*
import android.widget.FrameLayout
import androidx.appcompat.widget.*
import androidx.lifecycle.*
import app.adapters.TypedAdapter
import app.dispatch.*
import com.google.android.gms.internal.firebase_auth_api.*
import com.google.android.gms.maps.model.*
import coroutines.Suspension
import deferral.DeferredQueue
import deferred.QueuedTask
import emoji.*
import flow.DataStream
import fragments.*
import functions.Transform
import handlers.MessageHandler
import lifecycle.LifecycleBinding
import mapdata.GroundOverlaySettings
import menu.*
import menuview.MenuPresenter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pools.Pool
import store.Store
import triggers.DeferredTrigger
import typing.TypeException
import work.*
import java.io.*
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.EnumSet
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class AreaUTest {
    private val ctx = RuntimeEnvironment.getApplication()
    // Always null; u5 reads only its declared generic type, EnumSet<TimeUnit>, by reflection.
    private val units: EnumSet<TimeUnit>? = null
    // Reads the bundled font again on each access, so callers can change their copy freely.
    private val font get() = javaClass.getResource("/fonts/NotoSansLydian-Regular.ttf")!!.readBytes()
    private val at = LatLng(1.0, 2.0)
    private val main = Looper.getMainLooper()

    @Test fun u1_providersPrepareUnlessOverflowShows() {
        var n = 0
        val popup = PopupHelper()
        val bar = Toolbar(ActionMenuView().apply { O = MenuPresenter().apply { overflowPopup = popup } })
        bar.f0.c.add(MenuProviderEntry { n++ })
        TypedAdapter(ActionMenuView().apply { P = TypedAdapter(bar, 0) }, 23).hideMenus(null)
        popup.isShowing = true
        TypedAdapter(bar, 0).hideMenus(null)
        // Only the first hide runs the provider; once the overflow popup is showing, the second
        // hide skips it.
        assertEquals(1, n)
    }

    @Test fun u2_resultTakesFirstPendingRequest() {
        val reg = FragmentRegistry()
        reg.fragmentStore.active["known"] = Any()
        listOf("known", "gone").mapTo(reg.pendingPermissionRequests, ::LaunchedRequest)
        // Results are matched to pending requests in order: "known" is found quietly, "gone" is
        // logged as missing, and the third finds no request left.
        repeat(3) { TypedAdapter(reg, 0).onResult(mapOf("p" to true)) }
        val logs = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertTrue(logs.size == 2 && logs[0].endsWith("Fragment gone") && logs[1].startsWith("No permissions"))
    }

    @Test fun u3_selectionKeepsSelected() {
        // Clearing 5, which was never selected, leaves the set as {3}.
        assertEquals(setOf(3), TypedAdapter(18).apply { onSelectionChanged(3, true); onSelectionChanged(5, false) }.delegate)
    }

    @Test fun u4_updateTransformsCopyInStore() {
        val store = object : Store {
            var v: Any? = mapOf("n" to 1)
            override fun update(t: Transform, s: Suspension?) = t.apply(v).also { v = it }
            override fun getData() = DataStream { it(v) }
        }
        TypedAdapter(store, 0).update({ (it as MutableMap<String, Int>).apply { put("n", 2) } }, null)
        var seen: Any? = null
        // The store sends the current value to the collector at once, so `seen` is set before the
        // assertion.
        TypedAdapter(store, 0).getData().collect { seen = it }
        assertEquals(mapOf("n" to 2), seen)
    }

    @Test fun u5_createEnumSet() {
        assertEquals(EnumSet.noneOf(TimeUnit::class.java), TypedAdapter(javaClass.getDeclaredField("units").genericType, 0).create())
        // A plain String type cannot be built, so `create()` throws TypeException.
        assertThrows(TypeException::class.java) { TypedAdapter(String::class.java, 0).create() }
    }

    @Test fun u6_groundOverlaySetters() {
        val s = TypedAdapter(2).apply { setPosition(at, 10f, null); setBearing(-90f); setTransparency(0.25f) }.delegate as GroundOverlaySettings
        // A null height becomes -1, and a bearing of -90 is normalized to 270.
        assertEquals(listOf(at, 10f, -1f, 270f, 0.25f, true), listOf(s.location, s.width, s.height, s.bearing, s.transparency, s.visible))
    }

    @Test fun overlayChecks() {
        val (state, arg, bounds) = Triple(IllegalStateException::class.java, IllegalArgumentException::class.java, LatLngBounds(at, at))
        // A position and bounds cannot both be set, in either order.
        assertThrows(state) { TypedAdapter(2).apply { setPosition(at, 1f, 1f) }.setPositionFromBounds(bounds) }
        assertThrows(state) { TypedAdapter(2).apply { setPositionFromBounds(bounds) }.setPosition(at, 1f, null) }
        assertThrows(arg) { TypedAdapter(2).setPosition(at, 1f, -1f) }
        // A negative height or a transparency above 1 is rejected with IllegalArgumentException.
        assertThrows(arg) { TypedAdapter(2).setTransparency(1.5f) }
    }

    @Test fun u7_deferredRunnables() {
        var n = 0
        val r = Runnable { n++ }
        val q = DeferredQueue().apply { pending.addAll(listOf(QueuedTask(r), QueuedTask { blocker = r }, QueuedTask(r))) }
        val owner = G_2().apply { c = false }
        val h = MessageHandler(main, r)
        val once = listOf(DeferredTrigger(r).apply { pending = true } to 2, ActionHolder().apply { pendingAction = r } to 14, DrawReporter(r) to 15)
        // The once-only targets are dispatched twice, and a total of 7 counts the extra runs.
        for ((x, kind) in once + once + listOf(h to 7, h to 8, OperationRunner { n++ } to 10, q to 12, owner to 13)) DispatchRunnable(x, kind).run()
        shadowOf(main).idle()
        // One of the three queued tasks is still pending at the end.
        assertEquals(listOf(7, 1, Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), listOf(n, q.pending.size) + owner.f.events)
    }

    // The copied font, its `gasp` entry turned into a `meta` table whose one data map is "Emji" -> "hi".
    private fun fontWithMeta() = ByteBuffer.wrap(font.copyOf(4366)).put(44, "meta".toByteArray()).putInt(52, 4336).putInt(56, 30)
        .position(4336).putInt(1).putInt(0).putInt(0).putInt(1).put("Emji".toByteArray()).putInt(28).putInt(2).put("hi".toByteArray()).array()

    // The file is deleted first, so null bytes leave no file at all; the callback runs before
    // `run()` returns, and the result is whichever callback fired.
    private fun loadFont(bytes: ByteArray?): Any? {
        val file = File(ctx.cacheDir, "f.ttf").apply { delete(); bytes?.let(::writeBytes) }
        var got: Any? = null
        DispatchRunnable(FontLoader(ctx, Uri.fromFile(file), object : LoaderCallback {
            override fun onLoaded(m: EmojiMetadata) { got = m }
            override fun onFailed(e: Throwable?) { got = e }
        }), 9).run()
        return got
    }

    @Test fun u7_emojiFontGivesMetadata() {
        // The "Emji" entry of the meta table must come back as the bytes of "hi".
        assertEquals("hi", String((loadFont(fontWithMeta()) as EmojiMetadata).metadata["Emji"]!!))
    }

    @Test fun emojiFontFailuresReachOnFailed() {
        // A missing file fails with a RuntimeException, and the unmodified font, which has no meta
        // table, fails with an IOException.
        assertTrue(loadFont(null) is RuntimeException && loadFont(font) is IOException)
    }

    @Test fun u8_transitionWorkAndBackCallback() {
        val (box, v) = FrameLayout(ctx) to FrameLayout(ctx)
        box.addView(v); box.startViewTransition(v); box.removeView(v)
        // Kind 11 ends the view transition, so the removed view loses its parent.
        DispatchRunnable2(11, box, v).run()
        var n = 0
        val item = WorkItem { n++ }
        val req = WorkRequest({ n += 10 }, "k").apply { stateHolder = StateHolder(WorkState.RUNNING) }
        DispatchRunnable2(12, item, req).run()
        val done = WorkItem {}.apply { request = WorkRequest({}, 0).apply { stateHolder = StateHolder(WorkState.FAILED) } }
        val t = WorkTracker().apply { pending.add(item); running.add(done); requestsByKey["k"] = item }
        DispatchRunnable2(13, t, item).run()
        DispatchRunnable2(14, LifecycleBinding(Handler(main)), BackCallback { n += 100 }).run()
        shadowOf(main).idle()
        // 111 is 1 from the item, 10 from the request block, and 100 from the back callback once
        // the looper runs it; the tracker moves the item to running and drops the finished item
        // and the key.
        assertEquals(listOf(req, setOf(item), 0, 0, 111, null), listOf(item.request, t.running, t.pending.size, t.requestsByKey.size, n, v.parent))
    }

    private fun key(url: String, type: k2_2, id: Int?) = MessagingTaskHolder.createWithIdRequirement(url, W0_2(), b2_2(), type, id)

    @Test fun u9_holderWithIdRequirement() {
        val holder = key("type/k", k2_2.TINK, 7)
        // Kind 8 is the kind reported for TINK with id 7; `first` holds the URL and `fifth` holds
        // the id.
        assertEquals(listOf(8, "type/k", 7), listOf(holder.kind, holder.first, holder.fifth))
    }

    @Test fun rawIdRequirementRuleAndTypeUrlCheck() {
        key("u", k2_2.e, null)
        // Variant `e` must have no id, while TINK must have one.
        assertThrows(GeneralSecurityException::class.java) { key("u", k2_2.e, 1) }
        assertThrows(GeneralSecurityException::class.java) { key("u", k2_2.TINK, null) }
        // The reported position is the index of the space in "a b".
        assertTrue(assertThrows(GeneralSecurityException::class.java) { key("a b", k2_2.e, null) }.message!!.endsWith("position 1"))
    }

    @Test fun u10_constructorKinds() {
        val pool = TypedAdapter(4).delegate as Pool
        // Release succeeds 23 times and the 24th fails, so the pool holds 23 items.
        assertEquals(List(23) { true } + false, List(24) { pool.release(it) })
        // Acquire returns the most recently released item, 22.
        assertEquals(22, pool.acquire())
        assertTrue(TypedAdapter(6).delegate is CopyOnWriteArrayList<*> && TypedAdapter(99).delegate is HashSet<*>)
    }
}
