/*
 * Drives a DASH manifest cycle on the creating thread's looper. refreshTask loads manifestUri
 * through the shared Loader. A timing load or syncTime sets timeOffsetMs, and processManifest
 * hands the current manifest and offset to the ManifestListener. While dynamic is true, each
 * processManifest(true) posts refreshTask again after 5000 ms. IsoTimeParser reads a timing
 * response's first line as a date-time after adding the colon to a trailing +hhmm offset.
 */
package media

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.adapters.TypedAdapter
import com.google.android.gms.internal.firebase_auth_api.Q_2
import datasource.StatsSource
import events.EventDispatcher
import events.LoadInfo
import java.io.IOException
import loader.ErrorAction
import loader.ErrorPolicy
import loader.LoadCallback
import loader.Loadable
import loader.Loader
import loader.Parser
import loader.ParsingLoadable
import manifest.DashManifest
import util.Logger
import util.TimeUtils
import datasource.SourceInputStream

fun interface ManifestListener {
    fun onManifest(manifest: DashManifest, timeOffsetMs: Long)
}

/** ISO 8601 time from the stream's first line ("+hhmm" offsets allowed). */
class IsoTimeParser : Parser {
    /**
     * A trailing "+0530" becomes "+05:30", and "-05:30" is rewritten to itself. An empty stream
     * gives a null line, and that null goes to parseDateTime.
     */
    override fun parse(uri: Uri, stream: SourceInputStream): Any? =
        TimeUtils.parseDateTime(stream.bufferedReader().readLine()?.trim()?.replace(Regex("([+-]\\d\\d):?(\\d\\d)$"), "$1:$2"))
}

/** A DASH source: loads the manifest from [manifestUri], resolves the time offset, hands both to [listener]. */
class DashSource(@JvmField var manifestUri: Uri, private val listener: ManifestListener) {
    /**
     * Receives the load-canceled reports from handleLoadCanceled.
     */
    @JvmField val eventDispatcher = EventDispatcher()
    /**
     * Answers 3 for every data type.
     */
    @JvmField var errorPolicy = ErrorPolicy { 3 }
    /**
     * Refresh posts run on this looper, as do the Loader's reports, since both are created on the
     * same thread.
     */
    @JvmField val handler = Handler(Looper.myLooper()!!)
    /**
     * Guards manifestUri while refreshTask reads it.
     */
    @JvmField val lock = Any()
    /**
     * One Loader serves both manifest and timing loads, and each startLoading clears its canceled
     * flag.
     */
    @JvmField val loader = Loader()
    @JvmField var manifest: DashManifest? = null
    @JvmField var dynamic = true
    @JvmField var staleManifestTime = -9223372036854775807L
    @JvmField var staleReloadAttempts = 0
    @JvmField var fatalError: IOException? = null
    @JvmField var manifestLoadStartMs = -9223372036854775807L
    @JvmField var manifestLoadEndMs = -9223372036854775807L
    @JvmField var firstPeriodIndex = 0
    /**
     * Wall-clock time minus elapsed realtime, in ms. Adding it to an elapsed-realtime reading
     * gives the estimated wall-clock time.
     */
    @JvmField var timeOffsetMs = -9223372036854775807L
    @JvmField val refreshTask = Runnable {
        val uri = synchronized(lock) { manifestUri }
        // Each run builds a fresh ParsingLoadable with data type 4, so every refresh reads the URI
        // current at that moment.
        loader.startLoading(ParsingLoadable(StatsSource(), uri, 4, TypedAdapter(1)), TypedAdapter(this, 0))
    }

    /** NTP is a host: the device clock stands in for the time server. */
    fun syncTime() {
        // Example: a wall clock of 1,700,000 ms and 200,000 ms since boot give an offset of
        // 1,500,000.
        timeOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        processManifest(true)
    }

    fun loadTiming(timing: Q_2, parser: Parser) {
        // A null c falls back to an empty string, which Uri.parse accepts. Data type 5 goes into
        // the loadable's type.
        loader.startLoading(ParsingLoadable(StatsSource(), Uri.parse(timing.c ?: ""), 5, parser), object : LoadCallback {
            override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
                // The parser must produce a Long, or the cast throws on the looper thread. The
                // load's duration is not subtracted: server time 10,000 read at elapsed 3,000
                // gives 7,000.
                timeOffsetMs = (loadable as ParsingLoadable).result as Long - elapsedRealtimeMs
                processManifest(true)
            }

            override fun onLoadError(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): ErrorAction {
                onTimingError(error)
                // onTimingError has already logged the error and published the manifest, so FATAL
                // only stops any retry.
                return Loader.FATAL
            }
        })
    }

    fun onTimingError(e: IOException) {
        Logger.error("DashMediaSource", "Failed to resolve time offset.", e)
        // A failed timing load still publishes, with whatever timeOffsetMs held before.
        processManifest(true)
    }

    fun processManifest(scheduleRefresh: Boolean) {
        // With no manifest set, nothing is published and no refresh is posted.
        listener.onManifest(manifest ?: return, timeOffsetMs)
        // Each call adds another delayed refreshTask, and earlier pending ones stay queued.
        if (scheduleRefresh && dynamic) handler.postDelayed(refreshTask, 5000)
    }

    fun handleLoadCanceled(parsing: ParsingLoadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val s = parsing.source
        // Reports what the source recorded (last URI, response headers, bytes loaded), tagged with
        // the loadable's data type.
        eventDispatcher.loadCanceled(LoadInfo(parsing.dataRequest, s.lastUri, s.lastResponseHeaders, elapsedRealtimeMs, loadDurationMs, s.bytesLoaded), parsing.type)
    }
}
