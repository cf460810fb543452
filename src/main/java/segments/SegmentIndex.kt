/*
 * Lookup contract for a period's media segments: segment numbers from times, times and durations
 * from numbers, availability counts against a current time, and each segment's URI range.
 */
package segments

import manifest.UriRange

interface SegmentIndex {
    fun firstSegment(): Long
    fun firstAvailableSegment(periodDuration: Long, now: Long): Long
    fun availableSegmentCount(periodDuration: Long, now: Long): Long
    fun segmentCount(periodDuration: Long): Long
    fun segmentAt(time: Long, periodDuration: Long): Long
    fun timeOf(segment: Long): Long
    fun durationOf(segment: Long, periodDuration: Long): Long
    fun nextAvailableTime(periodDuration: Long, now: Long): Long
    fun rangeOf(segment: Long): UriRange
    fun isExplicit(): Boolean
}
