package heartbeat

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.function.Supplier
import java.util.zip.GZIPOutputStream

// Heartbeats (dates the app was used) waiting to be sent, with the user agent they are sent for.
class HeartbeatSource(val context: Context, val executor: Executor, val userAgent: Supplier<String>) {
    val dates = ArrayList<String>()
}

typealias HeartbeatReporter = HeartbeatSource

// The X-Firebase-Client value: the pending heartbeats as gzipped JSON in URL-safe Base64 ("" if none); sent ones are dropped.
class HeaderTask(private val reporter: HeartbeatReporter, val kind: Int) : Callable<String> {
    override fun call(): String = synchronized(reporter.dates) {
        if (reporter.dates.isEmpty()) return ""
        val beat = JSONObject().put("agent", reporter.userAgent.get()).put("dates", JSONArray(reporter.dates))
        val json = JSONObject().put("heartbeats", JSONArray().put(beat)).put("version", "2").toString()
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(json.toByteArray()) }
        reporter.dates.clear()
        Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    }
}
