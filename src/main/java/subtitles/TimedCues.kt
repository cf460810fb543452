package subtitles

/** Subtitle cues that change at a sorted list of event times (us). */
interface TimedCues {
    /** Index of the first event after [key], or -1. */
    fun nextEventIndex(key: Long): Int
    fun eventTime(index: Int): Long
    fun eventCount(): Int
    fun cuesAt(position: Long): List<*>
}
