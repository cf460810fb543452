/*
 * Robolectric tests of the DASH manifest path. They cover MPD parsing from temp files and the
 * source's refresh, completion, error and cancel events. They also cover single-segment indexes,
 * error-state DRM sessions, load retry policy, handling of loaded and stale dynamic manifests, and
 * clock sync for each UTCTiming scheme. source collects every callback time in got and every event
 * in events. await drives the main looper until a condition holds.
 */
package area.d

import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock.elapsedRealtime
import app.adapters.TypedAdapter
import common.*
import datasource.*
import drm.SessionError
import events.ManifestSyncException
import java.io.*
import loader.*
import manifest.*
import media.DashSource
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AreaDTest {
    private val got = ArrayList<Long>()
    private val events = ArrayList<String>()

    private fun file(text: String) = Uri.fromFile(File.createTempFile("mpd", ".xml").apply { writeText(text) })
    private fun mpd(attrs: String, vararg starts: String, body: String = "") =
        file("<MPD $attrs>$body" + starts.joinToString("") { "<Period start=\"$it\"/>" } + "</MPD>")
    /**
     * Parses uri synchronously through a ParsingLoadable, so parse errors throw straight out of
     * load.
     */
    private fun loaded(uri: Uri) = ParsingLoadable(StatsSource(), uri, 4, TypedAdapter(1)).apply { load() }
    /**
     * Each event is recorded as its value joined with the listener's last argument, for example
     * startedfalse.
     */
    private fun source(uri: Uri = Uri.EMPTY) = DashSource(uri) { _, t -> got += t }
        .apply { eventDispatcher.addListener { e, _, _, _, c -> events += "$e$c" } }
    private fun await(done: () -> Boolean) {
        // Polls up to 300 times, sleeping 10 ms and idling the main looper between checks, about
        // three seconds in all before failing.
        repeat(300) { if (done()) return; Thread.sleep(10); shadowOf(getMainLooper()).idle() }
        fail()
    }

    @Test fun d1_parsesManifest() {
        val uri = mpd("type=\"dynamic\" publishTime=\"1970-01-01T00:00:02.5Z\"", body = "<Location>n.mpd</Location>" +
            "<UTCTiming schemeIdUri=\"s\" value=\"v\"/><Period start=\"PT1M0.5S\" duration=\"PT2S\"/><Period/>")
        val m = TypedAdapter(1).parse(uri, StatsSource().open(DataRequest(uri))) as DashManifest
        // Location n.mpd is resolved against the manifest's own URI, so it lands beside the temp
        // file.
        assertEquals(uri.path!!.replaceAfterLast('/', "n.mpd"), m.location!!.path)
        // publishTime 2.5 s gives 2500. The first Period starts at 60500 and the start-less second
        // follows at 60500 + 2000 = 62500.
        assertEquals("true 2500 s v [60500, 62500]",
            "${m.dynamic} ${m.publishTimeMs} ${m.utcTiming!!.b} ${m.utcTiming!!.c} ${m.periods.map { it.startMs }}")
        // An unclosed Period and a document ending before </MPD> both surface as ParseFailure.
        assertThrows(ParseFailure::class.java) { loaded(file("<MPD><Period></MPD>")) }
        assertThrows(ParseFailure::class.java) { loaded(file("<MPD type=\"dynamic\"><Period start=\"PT0S\"/>")) }
    }

    @Test fun d2_d3_sourceStart() {
        val next = mpd("", "PT5S")
        // The first manifest points at a second one through Location.
        val s = source(mpd("", "PT0S", body = "<Location>$next</Location>"))
        s.refreshTask.run()
        await { got.isNotEmpty() }
        assertEquals(listOf("startedfalse", "completedfalse"), events)
        // After one refresh the source's manifestUri is the Location target.
        assertEquals(next, s.manifestUri)
    }

    @Test fun d4_missingManifestIsFatal() {
        source(Uri.parse("/none")).refreshTask.run()
        await { events.size == 2 }
        // A missing file ends in an error event whose flag is true.
        assertEquals("errortrue", events[1])
    }

    @Test fun d5_cancelReported() {
        val s = source(mpd("", "PT0S"))
        s.refreshTask.run()
        // Canceling right after the refresh starts reports canceled with flag true.
        s.loader.cancel()
        await { events.size == 2 }
        assertEquals("canceledtrue", events[1])
    }

    @Test fun d6_singleSegmentIndex() {
        val range = UriRange("a.mp4", 0, 100)
        val index = TypedAdapter(range, 0)
        // A single range yields one segment whose duration is the whole 9000.
        assertEquals(listOf(1L, 9000L), listOf(index.segmentCount(9000), index.durationOf(0, 9000)))
        assertSame(range, index.rangeOf(0))
    }

    @Test fun d7_errorStateDrmSession() {
        val error = SessionError(IOException())
        val session = TypedAdapter(error, 0)
        // An error session reports state 1, its own error, the empty UUID and no crypto settings.
        assertEquals(listOf(1, error, Constants.EMPTY_UUID, null),
            listOf(session.state, session.error, session.schemeId, session.cryptoSettings))
    }

    @Test fun loadError_fatalOrRetryDelay() {
        val cb = TypedAdapter(source(), 0)
        val l = ParsingLoadable(StatsSource(), Uri.EMPTY, 4, cb)
        // Parse failures, missing files and source code 2008 all return FATAL at attempt 1.
        for (e in listOf(IOException(ParseFailure("x", null)), FileNotFoundException(), SourceException(2008)))
            assertSame(Loader.FATAL, cb.onLoadError(l, 0, 0, e, 1))
        // Other errors retry, with 2000 ms at attempt 3 and 5000 ms at attempt 9.
        assertEquals(2000L, cb.onLoadError(l, 0, 0, SourceException(2004), 3).retryDelayMs)
        assertEquals(5000L, cb.onLoadError(l, 0, 0, IOException(), 9).retryDelayMs)
    }

    @Test fun loadCompleted_branches() {
        // The error policy always answers 1.
        val s = source().apply { errorPolicy = ErrorPolicy { 1 } }
        // Feeds a freshly parsed manifest to onLoadCompleted as though it had just been loaded.
        val load = { a: String, p: Array<String> -> TypedAdapter(s, 0).onLoadCompleted(loaded(mpd(a, *p)), 3000, 10) }
        val two = arrayOf("PT0S", "PT9S")
        load("", two)
        load("", arrayOf("PT9S"))
        // After a two-period manifest, loading one that keeps only the PT9S period moves
        // firstPeriodIndex to 1.
        assertEquals(1, s.firstPeriodIndex)
        s.staleManifestTime = 5_000_000
        val dyn = "type=\"dynamic\" publishTime=\"1970-01-01T00:00:0"
        // With staleManifestTime set, a manifest published at 4 s leaves a refresh posted on the
        // handler.
        load(dyn + "4Z\"", two)
        assertTrue(s.handler.hasCallbacks(s.refreshTask))
        // A manifest published at 6 s leaves staleReloadAttempts at 0.
        load(dyn + "6Z\"", two)
        assertEquals(0, s.staleReloadAttempts)
        // Two loads published at 7 s with one period bring the attempts to 2 and set a
        // ManifestSyncException as the fatal error.
        repeat(2) { load(dyn + "7Z\"", arrayOf("PT0S")) }
        assertEquals(2, s.staleReloadAttempts)
        assertTrue(s.fatalError is ManifestSyncException)
    }

    /**
     * The http-iso file's +0100 offset makes 01:00:20 equal 20 s after the epoch; none expects the
     * sentinel value back unchanged.
     */
    @Test fun fiveUtcTimingSchemes() {
        for ((scheme, value, offset) in listOf(
            Triple("direct:2014", "1970-01-01T00:00:10Z") { 7000L },
            Triple("http-iso:2014", file("1970-01-01T01:00:20+0100").toString()) { 20000 - elapsedRealtime() },
            Triple("http-xsdate:2012", file("1970-01-01T00:00:30Z").toString()) { 30000 - elapsedRealtime() },
            Triple("ntp:2014", "") { System.currentTimeMillis() - elapsedRealtime() },
            Triple("none", "") { -9223372036854775807L })) {
            // Clearing got makes each scheme's first reported value the one that is checked.
            got.clear()
            val timing = "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:$scheme\" value=\"$value\"/>"
            TypedAdapter(source(), 0).onLoadCompleted(loaded(mpd("type=\"dynamic\"", "PT0S", body = timing)), 3000, 10)
            await { got.isNotEmpty() }
            // The scheme name is the failure message, and 50 ms of tolerance absorbs the time
            // spent loading.
            assertEquals(scheme, offset().toDouble(), got[0].toDouble(), 50.0)
        }
    }
}
