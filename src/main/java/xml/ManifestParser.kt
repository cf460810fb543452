/*
 * Builds a manifest by walking a pull parser's start tags until the closing MPD tag. Along the way
 * it fills in the dynamic flag, publish time, resolved location, UTC timing and one Period per
 * Period tag. Period starts chain: a Period without start begins where the previous one ended. Bad
 * durations or date-times, and input that ends before </MPD>, raise ParseFailure.
 */
package xml

import android.net.Uri
import com.google.android.gms.internal.firebase_auth_api.Q_2
import common.ParseFailure
import java.io.IOException
import java.net.URI
import kotlin.math.roundToLong
import manifest.DashManifest
import manifest.Period
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import util.TimeUtils

class ManifestDocument : DashManifest()

/** Reads an MPD: type, publishTime, Location (resolved against [baseUri]), UTCTiming, Period starts. */
class ManifestParser(private val baseUri: String) {
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(xml: XmlPullParser): ManifestDocument {
        val doc = ManifestDocument()
        var nextStartMs = 0L // where a Period without start begins: the previous one's end
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            // Returning on the closing MPD tag is the only successful exit; nothing after it is
            // read.
            if (xml.eventType == XmlPullParser.END_TAG && xml.name == "MPD") return doc
            if (xml.eventType != XmlPullParser.START_TAG) continue
            // Attributes are looked up without a namespace.
            val attr = { name: String -> xml.getAttributeValue(null, name) }
            when (xml.name) {
                "MPD" -> {
                    // Any type other than dynamic, including a missing type, marks the manifest as
                    // not dynamic.
                    doc.dynamic = attr("type") == "dynamic"
                    attr("publishTime")?.let { doc.publishTimeMs = TimeUtils.parseDateTime(it) }
                }
                "Location" -> doc.location = Uri.parse(URI(baseUri).resolve(xml.nextText().trim()).toString())
                "UTCTiming" -> doc.utcTiming = Q_2(attr("schemeIdUri"), attr("value"))
                "Period" -> {
                    // For example, start PT1M0.5S gives 60500 ms, and with duration PT2S a
                    // following Period without start gets 62500.
                    val start = attr("start")?.let(::durationMs) ?: nextStartMs
                    val duration = attr("duration")?.let(::durationMs)
                    doc.periods.add(Period(start))
                    // Without a duration the sentinel value is carried forward, so every later
                    // start-less Period receives it too.
                    nextStartMs = if (duration == null || start == -9223372036854775807L) -9223372036854775807L else start + duration
                }
            }
        }
        // Reached when the document ends without </MPD>, even if Periods were already read.
        throw ParseFailure.malformed("Document ended before </MPD>", null)
    }

    private fun durationMs(value: String): Long {
        // Every part is optional and only seconds may carry a fraction; years, months and weeks do
        // not match and throw.
        val m = Regex("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?").matchEntire(value.trim())
            ?: throw ParseFailure.malformed("Invalid duration: $value", null)
        // Absent groups count as zero, so P or PT alone gives 0.
        val n = { i: Int -> m.groupValues[i].ifEmpty { "0" }.toDouble() }
        // For example, P1DT2H30M1.5S gives (86400 + 7200 + 1800 + 1.5) * 1000 = 95401500 ms,
        // rounded to the nearest millisecond.
        return ((n(1) * 86400 + n(2) * 3600 + n(3) * 60 + n(4)) * 1000).roundToLong()
    }
}
