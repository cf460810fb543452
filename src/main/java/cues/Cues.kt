/*
 * Describes finished subtitle cues and a mutable builder for text cues. Callers append spanned
 * text to the builder's text and set its layout fields, then call build, which copies those fields
 * into an immutable CaptionCue. build gives every cue the same alignment, bitmap, window and shear
 * defaults. The cue keeps the builder's own SpannableStringBuilder, so any later appends to the
 * builder also change the cue's text.
 */
package cues

import android.graphics.Bitmap
import android.text.Layout
import android.text.SpannableStringBuilder

/** One subtitle cue: text or bitmap, and where it is drawn. */
class CaptionCue(
    @JvmField val text: CharSequence?, @JvmField val textAlignment: Layout.Alignment?,
    @JvmField val multiRowAlignment: Layout.Alignment?, @JvmField val bitmap: Bitmap?,
    @JvmField val line: Float, @JvmField val lineType: Int, @JvmField val lineAnchor: Int,
    @JvmField val position: Float, @JvmField val positionAnchor: Int,
    @JvmField val textSizeType: Int, @JvmField val textSize: Float, @JvmField val size: Float,
    @JvmField val bitmapHeight: Float, @JvmField val windowColorSet: Boolean,
    @JvmField val windowColor: Int, @JvmField val verticalType: Int,
    @JvmField val shearDegrees: Float, @JvmField val zIndex: Int
)

/** A text cue being filled; unset values are Int.MIN_VALUE and -Float.MAX_VALUE. */
class CaptionCueBuilder {
    @JvmField val text = SpannableStringBuilder()
    /**
     * -3.4028235E38f is -Float.MAX_VALUE, the unset float value that each float field starts with.
     */
    @JvmField var line = -3.4028235E38f
    @JvmField var lineType = Int.MIN_VALUE
    @JvmField var lineAnchor = Int.MIN_VALUE
    @JvmField var position = -3.4028235E38f
    @JvmField var size = -3.4028235E38f
    @JvmField var textSize = -3.4028235E38f
    @JvmField var textSizeType = Int.MIN_VALUE
    @JvmField var verticalType = Int.MIN_VALUE

    /**
     * The alignments and bitmap are null, the position anchor and bitmap height are unset, the
     * window color is marked as not set, and shear and z-index are 0.
     */
    fun build() = CaptionCue(
        text, null, null, null, line, lineType, lineAnchor, position, Int.MIN_VALUE,
        textSizeType, textSize, size, -3.4028235E38f, false, -16777216, verticalType, 0f, 0
    )
}
