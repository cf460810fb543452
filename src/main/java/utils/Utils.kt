/*
 * Unrelated static helpers that each stand alone. The file-mapping helper turns every failure into
 * null. The auth helper unwraps ExecutionException before building its error.
 */
package utils

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ExecutionException

object Utils {
    @JvmStatic fun <T> listOfOne(x: T): List<T> = listOf(x)
    /**
     * Upper-cases independently of locale; a null argument throws.
     */
    @JvmStatic fun toUpperInvariant(s: String?): String = s!!.uppercase()

    // Read-only map of the file behind uri, or null.
    @JvmStatic fun mapFile(context: Context?, uri: Uri?): MappedByteBuffer? = try {
        // The descriptor is closed when use ends, but a Java mapping does not depend on the
        // channel once it is made.
        context!!.contentResolver.openFileDescriptor(uri!!, "r")!!.use { fd ->
            val channel = FileInputStream(fd.fileDescriptor).channel
            channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
        }
    } catch (e: Exception) {
        // Any failure gives null, including a null context, a null uri, a missing descriptor or a
        // failed map.
        null
    }

    @JvmStatic fun toAuthError(e: Exception): authbridge.AuthError {
        // Reports the cause's message when the exception is an ExecutionException; the error code
        // is always unknown.
        val cause = (e as? ExecutionException)?.cause ?: e
        return authbridge.AuthError("unknown", cause.message, null)
    }
}
