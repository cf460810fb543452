/*
 * Keeps a player's current PlaybackSnapshot and turns its updates into listener events.
 * updatePlaybackSnapshot swaps the snapshot and, on a position discontinuity, sends event 11
 * through the ListenerRegistry. currentWindowIndex maps the snapshot's period uid to a window
 * through the timeline, or uses maskingWindowIndex when the timeline is empty. PlaylistTimeline
 * merges its children's uid maps, so a uid found in any child is tagged with that child's index as
 * its window.
 */
package player

import analytics.AnalyticsCollector
import analytics.EventTime
import common.MediaTimeline
import common.TimelinePeriod
import common.TrackFormat
import common.VideoDimensions
import media.ListenerRegistry
import media.ValueConsumer
import source.PeriodId

class PlaybackSnapshot(@JvmField val timeline: MediaTimeline, @JvmField val periodId: PeriodId, @JvmField val positionUs: Long, @JvmField val discontinuityStartPositionUs: Long)

class PlaybackUpdate(@JvmField val operationAcks: Int, @JvmField val positionDiscontinuity: Boolean, @JvmField val discontinuityReason: Int, @JvmField val playbackSnapshot: Any)

/** A timeline made of one child timeline per source holder, child i being window i. */
class PlaylistTimeline(@JvmField val timelines: Array<MediaTimeline>) : MediaTimeline(timelines.flatMap { it.positions.entries }.associate { it.key to it.value }) {
    // The uid must belong to a child: indexOfFirst gives -1 otherwise, and indexing throws. A uid
    // in the third child gets windowIndex 2 whatever the child set.
    override fun getPeriodByUid(uid: Any, period: TimelinePeriod): TimelinePeriod {
        val index = timelines.indexOfFirst { uid in it.positions }
        timelines[index].getPeriodByUid(uid, period).windowIndex = index
        return period
    }
}

class SourceHolder { @JvmField var timeline: MediaTimeline? = null }

class PositionDiscontinuity(@JvmField val reason: Int, @JvmField val positionUs: Long, @JvmField val windowIndex: Int)

class PlayerImpl(@JvmField var playbackSnapshot: PlaybackSnapshot) {
    @JvmField val listeners = ListenerRegistry()
    @JvmField val analytics = AnalyticsCollector()
    @JvmField val sourceHolders = ArrayList<SourceHolder>()
    /**
     * A scratch period that currentWindowIndex reuses on every call, so it holds the last lookup's
     * data.
     */
    @JvmField val period = TimelinePeriod()
    @JvmField var outputSink: ValueConsumer? = null
    @JvmField var videoSize: VideoDimensions? = null
    @JvmField var videoFormat: TrackFormat? = null
    /**
     * Starts true, and setState replaces it together with its reason.
     */
    @JvmField var playWhenReady = true
    @JvmField var playWhenReadyReason = 0
    @JvmField var pendingOperationAcks = 0
    @JvmField var pendingDiscontinuity = false
    @JvmField var pendingDiscontinuityReason = 0
    /**
     * Returned as the window index while the timeline is empty.
     */
    @JvmField var maskingWindowIndex = -1
    @JvmField var maskingPositionMs = 0L

    fun setState(reason: Int, playWhenReady: Boolean) {
        this.playWhenReady = playWhenReady
        playWhenReadyReason = reason
    }

    fun currentWindowIndex() = playbackSnapshot.timeline.let {
        // Example: an empty timeline with maskingWindowIndex 2 returns 2. Otherwise the result is
        // the uid's child index.
        if (it.isEmpty()) maskingWindowIndex else it.getPeriodByUid(playbackSnapshot.periodId.periodUid, period).windowIndex
    }

    // Takes the new snapshot; a position discontinuity goes to the listeners (event 11).
    fun updatePlaybackSnapshot(snapshot: PlaybackSnapshot, timelineChangeReason: Int, positionDiscontinuity: Boolean, discontinuityReason: Int, discontinuityPositionUs: Long, windowIndex: Int, ignored: Boolean) {
        // The snapshot is replaced before the event is sent, so listeners that read
        // playbackSnapshot see the new one.
        playbackSnapshot = snapshot
        // Events queued earlier in the registry go out first, in order, then this one. Nothing is
        // sent when positionDiscontinuity is false.
        if (positionDiscontinuity) listeners.sendEvent(11, PositionDiscontinuity(discontinuityReason, discontinuityPositionUs, windowIndex))
    }
}

class ComponentListener(@JvmField val player: PlayerImpl)

class VideoSizeEvent(@JvmField val videoSize: VideoDimensions)
class CounterEvent(@JvmField val eventTime: EventTime, @JvmField val counters: CounterSnapshot, @JvmField val kind: Int)
class CounterSnapshot
class OutputUpdate
class ReuseEvaluation
