/*
 * Video-side state holders and listener interfaces. VsyncSampler is the only class here with
 * behavior: it records the frame time of each vsync callback it receives.
 */
package video

import android.view.Choreographer
import common.VideoDimensions
import player.ComponentListener

fun interface ReleaseListener { fun onRelease() }

class FrameRenderer(@JvmField val releaseListener: ReleaseListener)

class FrameQueue(@JvmField var pendingCount: Int)

/** Keeps the time of the last vsync it was called back for. */
class VsyncSampler(@JvmField val choreographer: Choreographer) : Choreographer.VsyncCallback {
    @JvmField var vsyncTimeNs = 0L
    /**
     * Overwrites the value instead of accumulating it, so readers see only the latest vsync time
     * in nanoseconds.
     */
    override fun onVsync(data: Choreographer.FrameData) { vsyncTimeNs = data.frameTimeNanos }
}

fun interface VideoSizeListener { fun onVideoSizeChanged(size: VideoDimensions) }

class VideoRendererState(@JvmField val sizeListener: VideoSizeListener)

class VideoListenerAdapter(@JvmField val playerListener: ComponentListener)
