/*
 * Robolectric tests of timed caption trees. They check event times, next-event lookup and the cues
 * active at a given time, including line breaks, regions, images and styling, plus the inclusive
 * and exclusive ceiling search. n builds nodes, with U as the default start and end, and holder
 * wraps them in a body assigned to region a.
 */
package area.dc

import android.text.Spanned
import android.text.style.*
import app.dispatch.MessagingTaskHolder
import captions.*
import cues.CaptionCue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.SortedSearch

private const val U = -9223372036854775807L

@RunWith(RobolectricTestRunner::class)
class AreaDcTest {
    /**
     * Image nodes get image reference i, which holder maps to its single image.
     */
    private fun n(tag: String?, vararg c: CaptionNode, x: String? = null, r: String = "", s: Long = U, e: Long = U,
        ids: Array<String>? = null) = CaptionNode(tag, x, s, e, r, ids, if (tag == "img") "i" else null, c.toList())
    private fun t(x: String) = n(null, x = x)
    /**
     * The assertions read line .1 for cues in region a and .8 for cues in region b.
     */
    private fun holder(vararg c: CaptionNode, st: HashMap<*, *> = HashMap<String, Any>()) = MessagingTaskHolder(
        n("body", *c, r = "a"), st, hashMapOf("a" to CaptionRegion(.1f, 0, 0, .2f, .5f, .3f),
            "b" to CaptionRegion(.8f, 0, 2, .5f, .9f, .1f)),
        hashMapOf("i" to "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
    private fun cues(h: MessagingTaskHolder, at: Long) = h.cuesAt(at).map { it as CaptionCue }

    @Test
    fun d8_cuesOfTimedTree() {
        val h = holder(n("p", t("one"), n("br"), t("two"), s = 0, e = 20), n("p", t("low"), r = "b", s = 10, e = 30),
            n("img", r = "b", s = 5, e = 15))
        // Event times are the sorted distinct starts and ends of all timed nodes.
        assertEquals(listOf(0L, 5, 10, 15, 20, 30), (0 until h.eventCount()).map { h.eventTime(it) })
        // At 10 the next event is index 3 (time 15), so an event exactly at the key is skipped;
        // after the last event the result is -1.
        assertEquals(listOf(3, -1), listOf(h.nextEventIndex(10), h.nextEventIndex(30)))
        // At 12 all three nodes are active: first the image cue with no text, line .8 and a bitmap
        // of width 1, then br joining one and two with a newline.
        assertEquals(listOf(Triple(null, .8f, 1), Triple("one\ntwo", .1f, null), Triple("low", .8f, null)),
            cues(h, 12).map { Triple(it.text?.toString(), it.line, it.bitmap?.width) })
        // At 25 only the node ending at 30 is still active.
        assertEquals(listOf("low"), cues(h, 25).map { it.text.toString() })
    }

    @Test
    fun ceilIndex_inclusiveTakesEqual() {
        val a = longArrayOf(0, 5, 5, 10)
        // Inclusive search stops at the first 5, index 1; exclusive skips both 5s and lands on
        // index 3.
        assertEquals(listOf(1, 3), listOf(SortedSearch.ceilIndex(a, 5, true), SortedSearch.ceilIndex(a, 5, false)))
    }

    @Test
    fun removedTextAndSpacesDropped_heldStylesOnly() {
        // Surrounding spaces are dropped, the span styled as removed text disappears, and the id
        // none, which has no style, is ignored.
        val h = holder(n("p", t("  x  "), n("span", t("gone "), ids = arrayOf("hide")),
            n("span", t(" y"), ids = arrayOf("bold", "none")), t(" ")),
            st = hashMapOf("hide" to RemovedTextSpan(), "bold" to StyleSpan(1)))
        val tx = cues(h, 1)[0].text as Spanned
        // Only the bold style is applied; it covers characters 1 to 3, the " y" of x y, and its
        // StyleSpan is reached through underlying.
        val sp = tx.getSpans(0, 3, CharacterStyle::class.java).single()
        assertEquals(listOf("x y", 1, 1, 3), listOf("$tx", (sp.underlying as StyleSpan).style, tx.getSpanStart(sp), tx.getSpanEnd(sp)))
    }
}
