package captions

import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.util.Pair
import cues.CaptionCueBuilder

private const val UNSET = -9223372036854775807L

/** Where a region's cues sit; copied into each cue of the region. */
class CaptionRegion(
    @JvmField val line: Float, @JvmField val lineType: Int, @JvmField val lineAnchor: Int,
    @JvmField val position: Float, @JvmField val width: Float, @JvmField val height: Float,
    @JvmField val textSize: Float = -3.4028235E38f, @JvmField val textSizeType: Int = Int.MIN_VALUE,
    @JvmField val verticalType: Int = Int.MIN_VALUE
)

/** Marks text to drop from a cue; a style id mapped to one hides its node's text. */
class RemovedTextSpan : CharacterStyle() {
    override fun updateDrawState(tp: TextPaint) {}
}

/**
 * A timed TTML node: tag "p", "br", "span", "div"... or null for a text node; times in us
 * (UNSET = open); regionId "" inherits the parent's region.
 */
class CaptionNode(
    @JvmField val tag: String?, @JvmField val text: String?,
    @JvmField val start: Long, @JvmField val end: Long,
    @JvmField val regionId: String = "", @JvmField val styleIds: Array<String>? = null,
    @JvmField val imageId: String? = null, @JvmField val children: List<CaptionNode> = emptyList()
) {
    // This node's text range in its region's builder, set by collectText
    private var textStart = 0
    private var textEnd = 0

    private fun isActive(t: Long) = (start == UNSET || start <= t) && (end == UNSET || t < end)

    private fun region(inherited: String) = if (regionId.isEmpty()) inherited else regionId

    /** Start and end times of paragraphs, what they hold, and image nodes. */
    fun collectEventTimes(out: MutableSet<Long>, inParagraph: Boolean) {
        val p = inParagraph || tag == "p"
        if (p || imageId != null) {
            if (start != UNSET) out.add(start)
            if (end != UNSET) out.add(end)
        }
        for (c in children) c.collectEventTimes(out, p)
    }

    /** (region, image id) of each image active at [t]. */
    fun collectImages(t: Long, inherited: String, out: MutableList<Pair<String, String>>) {
        if (!isActive(t)) return
        val r = region(inherited)
        if (imageId != null) out.add(Pair(r, imageId))
        for (c in children) c.collectImages(t, r, out)
    }

    /** Appends the paragraph text active at [t] to its region's builder; a paragraph ends a line. */
    fun collectText(t: Long, inParagraph: Boolean, inherited: String, out: MutableMap<String, CaptionCueBuilder>) {
        if (!isActive(t)) return
        val r = region(inherited)
        textStart = out[r]?.text?.length ?: 0
        if (inParagraph && (text != null || tag == "br")) {
            out.getOrPut(r) { CaptionCueBuilder() }.text.append(text ?: "\n")
        }
        for (c in children) c.collectText(t, inParagraph || tag == "p", r, out)
        val sb = out[r]?.text
        textEnd = sb?.length ?: 0
        if (tag == "p" && sb != null && sb.isNotEmpty() && sb[sb.length - 1] != '\n') sb.append('\n')
    }

    /** Spans each active node's text with the styles of its ids that [styles] holds (CharacterStyles). */
    fun applyRegionStyles(
        t: Long, styles: Map<String, Any?>, regions: Map<String, CaptionRegion?>,
        inherited: String, out: Map<String, CaptionCueBuilder>
    ) {
        if (!isActive(t)) return
        val r = region(inherited)
        val sb = out[r]?.text
        if (sb != null && textStart < textEnd) for (id in styleIds.orEmpty()) {
            val s = styles[id] as? CharacterStyle ?: continue
            // A fresh span per range: one span object can't cover two ranges of one text
            val span = if (s is RemovedTextSpan) RemovedTextSpan() else CharacterStyle.wrap(s)
            sb.setSpan(span, textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        for (c in children) c.applyRegionStyles(t, styles, regions, r, out)
    }
}
