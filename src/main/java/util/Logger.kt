/*
 * Forwards warnings and errors to the platform log under a tag the caller chooses.
 */
package util

import android.util.Log

object Logger {
    @JvmStatic fun warn(tag: String, msg: String) { Log.w(tag, msg) }
    @JvmStatic fun error(tag: String, msg: String, throwable: Throwable?) { Log.e(tag, msg, throwable) }
}
