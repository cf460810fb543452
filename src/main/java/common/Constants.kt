/*
 * Shared constants, plus an IOException for input that can't be parsed; malformed builds one from
 * a message and a cause.
 */
package common

import java.io.IOException
import java.util.UUID

object Constants {
    @JvmField val EMPTY_UUID = UUID(0L, 0L)
}

class ParseFailure(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun malformed(message: String?, cause: Throwable?) = ParseFailure(message, cause)
    }
}
