package common

/** One window's timeline: [positions] maps each period uid to its start in the window (us). */
open class MediaTimeline(@JvmField val positions: Map<Any, Long>) {
    fun isEmpty() = positions.isEmpty()

    open fun getPeriodByUid(uid: Any, period: TimelinePeriod): TimelinePeriod {
        period.positionInWindowUs = positions.getValue(uid)
        period.windowIndex = 0
        return period
    }
}

class TimelinePeriod {
    @JvmField var windowIndex = 0
    @JvmField var positionInWindowUs = 0L
}

class TrackFormat
class VideoDimensions
