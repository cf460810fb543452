/*
 * Converts ISO date-time text to epoch milliseconds and reports every runtime failure as a
 * malformed-input ParseFailure.
 */
package util

import common.ParseFailure
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField

object TimeUtils {
    /** xs:dateTime to epoch ms; no offset means UTC. */
    @JvmStatic
    @Throws(ParseFailure::class)
    fun parseDateTime(value: String?): Long = try {
        // A null value fails here through !! and is reported as malformed, like any other bad
        // input.
        val t = DateTimeFormatter.ISO_DATE_TIME.parse(value!!.trim())
        // For example, 1970-01-01T00:00:02.5Z gives 2500, and the same text without a zone is also
        // read as UTC.
        val offset = if (t.isSupported(ChronoField.OFFSET_SECONDS)) ZoneOffset.from(t) else ZoneOffset.UTC
        LocalDateTime.from(t).toInstant(offset).toEpochMilli()
    } catch (e: RuntimeException) {
        throw ParseFailure.malformed("Invalid date/time: $value", e)
    }
}
