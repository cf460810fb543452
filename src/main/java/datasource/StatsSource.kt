/*
 * Opens a file or HTTP(S) URI as a stream and records load statistics on the StatsSource. Each
 * open first resets the byte count, last URI and headers. For HTTP it then fills in the final URI
 * and response headers from the connection. The stream comes back wrapped in a SourceInputStream,
 * which adds each byte read to the source's bytesLoaded, so the count grows only as the caller
 * reads.
 */
package datasource

import android.net.Uri
import android.security.NetworkSecurityPolicy
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DataRequest(@JvmField val uri: Uri)

class SourceException(@JvmField val reason: Int) : IOException("Source error $reason")

class CleartextBlockedException(host: String?) : IOException("Cleartext HTTP traffic to $host not permitted")

/** Opens file and http URIs, keeping the byte count, final URI and response headers of the last open. */
class StatsSource {
    @JvmField var bytesLoaded = 0L
    @JvmField var lastUri: Uri? = null
    @JvmField var lastResponseHeaders: Map<String, List<String>> = emptyMap()

    @Throws(IOException::class)
    fun open(request: DataRequest): SourceInputStream {
        val uri = request.uri
        // The reset happens before anything can throw, so a failed open never leaves the previous
        // request's statistics behind.
        bytesLoaded = 0
        lastUri = uri
        lastResponseHeaders = emptyMap()
        val input = if (uri.scheme == "http" || uri.scheme == "https") {
            // Plain http is refused up front when the platform's network security policy forbids
            // cleartext to that host.
            if (uri.scheme == "http" && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.host)) {
                throw CleartextBlockedException(uri.host)
            }
            val connection = URL(uri.toString()).openConnection() as HttpURLConnection
            // Asking for the response code makes the connection and follows redirects, so the URL
            // and headers read next come from the final response.
            val code = connection.responseCode
            lastUri = Uri.parse(connection.url.toString())
            // HttpURLConnection reports the status line under a null key, which this filter drops.
            lastResponseHeaders = connection.headerFields.filterKeys { it != null }
            // 416: the requested range lies past the end (2008); other statuses: 2004.
            if (code !in 200..299) throw SourceException(if (code == 416) 2008 else 2004)
            connection.inputStream
        } else FileInputStream(uri.path ?: "")
        return SourceInputStream(this, input)
    }
}

class SourceInputStream(private val source: StatsSource, input: InputStream) : FilterInputStream(input) {
    /**
     * End of stream (-1) is not counted; each byte actually read adds one.
     */
    override fun read(): Int = super.read().also { if (it >= 0) source.bytesLoaded++ }

    /**
     * Only positive counts are added, so -1 at end of stream and 0-byte reads leave the total
     * alone; three reads of 100 bytes make 300.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) source.bytesLoaded += it }
}
