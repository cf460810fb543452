/*
 * Mutable holders for audio: a reset flag, a watchdog's elapsed milliseconds, and one process-wide
 * AudioManager slot.
 */
package audio

import android.media.AudioManager
import playback.PlayerController

class AudioRendererState { @JvmField var resetRequested = false }

class PlaybackWatchdog(@JvmField val owner: PlayerController) { @JvmField var elapsedMs = 0L }

object AudioManagerHolder { @JvmField var audioManager: AudioManager? = null }
