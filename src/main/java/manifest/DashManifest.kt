/*
 * Mutable DASH manifest data: the dynamic flag, publish time, location, timing element and an
 * ordered period list. period(index) throws when index is out of range.
 */
package manifest

import android.net.Uri
import com.google.android.gms.internal.firebase_auth_api.Q_2

open class DashManifest {
    @JvmField var dynamic = false
    @JvmField var publishTimeMs = -9223372036854775807L
    @JvmField var location: Uri? = null
    @JvmField var utcTiming: Q_2? = null
    @JvmField val periods = ArrayList<Period>()

    fun period(index: Int) = periods[index]
}

class Period(@JvmField val startMs: Long)

class UriRange(val uri: String, val start: Long, val length: Long)
