/*
 * Decodes the middle segment of an ID token into a map built only from Kotlin maps, lists and
 * scalars. Seconds claims are scaled to milliseconds. The same object also fetches the audio
 * service through the application context. plain recurses through nested JSON so no org.json type
 * is left in the returned claims.
 */
package support

import android.content.Context
import android.media.AudioManager
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object LoadCallback {
    // An ID token (JWT) as the map the plugin reports: its claims and timestamps in ms.
    @JvmStatic
    fun toTokenDetails(token: String): Map<String, Any?> {
        // Only the middle segment is decoded; a token with no dot fails here with an index
        // exception.
        val payload = Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val claims = plain(JSONObject(String(payload))) as Map<String, Any?>
        // A token without a firebase claim gives null for both sign-in fields instead of failing.
        val firebase = claims["firebase"] as Map<String, Any?>?
        fun ms(key: String) = (claims[key] as Number?)?.toLong()?.times(1000)
        // ms scales seconds by 1000, so exp 20 becomes 20000; a missing claim stays null.
        return mapOf(
            "token" to token, "claims" to claims,
            "authTimestamp" to ms("auth_time"), "issuedAtTimestamp" to ms("iat"), "expirationTimestamp" to ms("exp"),
            "signInProvider" to firebase?.get("sign_in_provider"), "signInSecondFactor" to firebase?.get("sign_in_second_factor")
        )
    }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        // JSON null becomes Kotlin null, so callers never see the JSONObject.NULL sentinel.
        JSONObject.NULL -> null
        else -> v
    }

    /**
     * Looks the service up through the application context, not the context passed in.
     */
    @JvmStatic
    fun audioManager(context: Context): AudioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
