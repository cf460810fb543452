/*
 * Builds event timestamps from elapsed realtime and the currently playing period, and passes
 * events to a listener registry.
 */
package analytics

import android.os.SystemClock
import media.ListenerRegistry
import source.PeriodId

/** A listener event; [kind] says which one. */
data class ListenerEvent(@JvmField val kind: Int)
typealias EventInvoker = ListenerEvent
typealias CollectorEvent = ListenerEvent

class EventTime(@JvmField val realtimeMs: Long, @JvmField val periodId: PeriodId?)

class PeriodQueue {
    @JvmField var playingPeriodId: PeriodId? = null
    @JvmField var readingPeriodId: Any? = null
}

class AnalyticsCollector {
    @JvmField val listeners = ListenerRegistry()
    @JvmField val periodQueue = PeriodQueue()

    /**
     * elapsedRealtime counts from boot and includes deep sleep, so stamps stay ordered even if the
     * wall clock changes.
     */
    fun eventStampFor(periodId: PeriodId?) = EventTime(SystemClock.elapsedRealtime(), periodId)

    /**
     * The period id is null until a playing period is set, and the stamp then carries no period.
     */
    fun currentEventTime() = eventStampFor(periodQueue.playingPeriodId)

    // Sends the event to the listeners.
    fun sendEvent(eventTime: EventTime, flag: Int, event: Any) {
        listeners.sendEvent(flag, event)
    }
}
