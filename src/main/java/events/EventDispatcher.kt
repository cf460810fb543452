/*
 * Fans out load lifecycle events to registered listeners. Each public method maps to one event
 * name and calls send, which calls every listener in the order they were added. The list is
 * copy-on-write, so listeners can be added while an event is being dispatched; a listener added
 * during dispatch misses that event and receives the next one. LoadInfo carries the request
 * together with what the load saw.
 */
package events

import android.net.Uri
import datasource.DataRequest
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class ManifestSyncException : IOException("Manifest out of sync")

class LoadInfo(
    @JvmField val request: DataRequest,
    @JvmField val uri: Uri?,
    @JvmField val responseHeaders: Map<String, List<String>>,
    @JvmField val elapsedRealtimeMs: Long,
    @JvmField val loadDurationMs: Long,
    @JvmField val bytesLoaded: Long,
) {
    /**
     * Used before any response exists: the URI is the request's own, there are no headers, and the
     * duration and byte count are 0.
     */
    constructor(request: DataRequest, elapsedRealtimeMs: Long) : this(request, request.uri, emptyMap(), elapsedRealtimeMs, 0, 0)
}

/** event: "started", "completed", "error" or "canceled". */
fun interface LoadListener {
    fun onLoadEvent(event: String, info: LoadInfo, dataType: Int, error: IOException?, canceled: Boolean)
}

class EventDispatcher {
    private val listeners = CopyOnWriteArrayList<LoadListener>()

    fun addListener(listener: LoadListener) {
        listeners.add(listener)
    }

    /**
     * Only the info and data type reach listeners, with no error and canceled false.
     */
    fun loadStarted(info: LoadInfo, dataType: Int, trackType: Int, format: Any?, reason: Int, data: Any?, startMs: Long, endMs: Long, retryCount: Int) =
        send("started", info, dataType, null, false)

    fun loadCompleted(info: LoadInfo, dataType: Int) = send("completed", info, dataType, null, false)

    fun loadError(info: LoadInfo, dataType: Int, error: IOException, canceled: Boolean) = send("error", info, dataType, error, canceled)

    /**
     * Canceled loads always arrive with canceled true and no error.
     */
    fun loadCanceled(info: LoadInfo, dataType: Int) = send("canceled", info, dataType, null, true)

    private fun send(event: String, info: LoadInfo, dataType: Int, error: IOException?, canceled: Boolean) {
        for (listener in listeners) listener.onLoadEvent(event, info, dataType, error, canceled)
    }
}
