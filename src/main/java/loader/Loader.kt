/*
 * Runs a Loadable's blocking load on a new background thread and reports the outcome through a
 * LoadCallback on the looper of the thread that built the Loader. ParsingLoadable opens its
 * StatsSource for a DataRequest and keeps the Parser's output in result. On error the callback
 * returns an ErrorAction, and a retry action restarts the same load after its delay. The volatile
 * canceled flag is shared by the caller's thread and the posted callbacks, so a cancel outweighs
 * any result delivered after it.
 */
package loader

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import datasource.DataRequest
import datasource.SourceInputStream
import datasource.StatsSource
import java.io.IOException

fun interface Loadable {
    @Throws(IOException::class)
    fun load()
}

fun interface Parser {
    @Throws(IOException::class)
    fun parse(uri: Uri, stream: SourceInputStream): Any?
}

/** The callbacks' first long is the elapsed-realtime clock at the event, the second the load's duration. */
interface LoadCallback {
    fun onLoadStarted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, retryCount: Int) {}
    fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long)
    fun onLoadError(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): ErrorAction
    fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {}
}

fun interface ErrorPolicy {
    fun minRetryCount(dataType: Int): Int
}

class ErrorAction(@JvmField val type: Int, @JvmField val retryDelayMs: Long, @JvmField val resetErrorCount: Boolean) {
    fun isRetry() = type == 0
}

class UnexpectedLoaderException(cause: Throwable) : IOException(cause)

/** Loads the request's data and keeps what the parser makes of it in [result]. */
class ParsingLoadable(@JvmField val source: StatsSource, uri: Uri, @JvmField val type: Int, private val parser: Parser) : Loadable {
    @JvmField val dataRequest = DataRequest(uri)
    @JvmField @Volatile var result: Any? = null

    override fun load() {
        // The parser gets source.lastUri, not the request URI, so lastUri must be set once open
        // returns or !! throws. The Loader wraps that throw as UnexpectedLoaderException. use
        // closes the stream even when parse throws, and result then keeps its old value.
        source.open(dataRequest).use { result = parser.parse(source.lastUri!!, it) }
    }
}

/** Runs one load at a time on a background thread, reporting on the creating thread's looper. */
class Loader {
    /**
     * Looper.myLooper() is null on a thread without a looper, so constructing a Loader there
     * throws.
     */
    private val handler = Handler(Looper.myLooper()!!)
    @Volatile private var canceled = false
    private var thread: Thread? = null

    fun startLoading(loadable: Loadable, callback: LoadCallback) {
        // Clears a cancel left over from an earlier load so this one can report its own outcome.
        canceled = false
        start(loadable, callback, 0)
    }

    private fun start(loadable: Loadable, callback: LoadCallback, errorCount: Int) {
        // Every reported duration is measured from here: a load started at 1000 and reported at
        // 1250 gives 250.
        val startMs = SystemClock.elapsedRealtime()
        callback.onLoadStarted(loadable, startMs, 0, errorCount)
        thread = Thread {
            // An IOException passes through as it is, and any other Exception is wrapped, so
            // onLoadError always receives an IOException.
            val error = try { loadable.load(); null } catch (e: IOException) { e } catch (e: Exception) { UnexpectedLoaderException(e) }
            handler.post {
                val now = SystemClock.elapsedRealtime()
                // Read on the handler thread, so a cancel that arrives after load() ends but
                // before this runs still turns the outcome into onLoadCanceled.
                if (canceled) callback.onLoadCanceled(loadable, now, now - startMs, false)
                else if (error == null) callback.onLoadCompleted(loadable, now, now - startMs)
                else {
                    // The + 1 counts this failure, so the first failure of a fresh load reports 1.
                    val action = callback.onLoadError(loadable, now, now - startMs, error, errorCount + 1)
                    // Only type 0 retries. Any other action, FATAL included, ends the load with no
                    // further callback.
                    if (action.isRetry()) handler.postDelayed({
                        if (canceled) callback.onLoadCanceled(loadable, SystemClock.elapsedRealtime(), 0, false)
                        else start(loadable, callback, if (action.resetErrorCount) 0 else errorCount + 1)
                    }, action.retryDelayMs)
                }
            }
        }.apply { start() }
    }

    /** The current load ends with onLoadCanceled. */
    fun cancel() {
        // Set before the interrupt so whichever posted block runs next sees it.
        canceled = true
        // The interrupt stops only a load that responds to interruption. Otherwise the load runs
        // to its end, and its outcome is then reported as canceled. A retry that is already posted
        // stays queued and reports canceled when it fires.
        thread?.interrupt()
    }

    companion object {
        /**
         * Type 3 is not 0, so isRetry() is false and returning FATAL stops any retry.
         */
        @JvmField val FATAL = ErrorAction(3, -9223372036854775807L, false)
    }
}
