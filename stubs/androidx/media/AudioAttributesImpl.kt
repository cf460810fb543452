// Stand-in for androidx.media's AudioAttributesImpl and its API 21 form wrapping platform AudioAttributes.
package androidx.media

import android.media.AudioAttributes

interface AudioAttributesImpl

class AudioAttributesImplApi21(@JvmField val audioAttributes: AudioAttributes) : AudioAttributesImpl
