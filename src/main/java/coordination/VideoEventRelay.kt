/*
 * Carries one video renderer state reference for relaying video events.
 */
package coordination

class VideoEventRelay(@JvmField val rendererState: video.VideoRendererState)
