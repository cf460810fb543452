/*
 * Joins any number of strings with no separator.
 */
package text

object Strings {
    /**
     * joinToString writes a null part as the text null.
     */
    @JvmStatic fun concat(vararg parts: String?): String = parts.joinToString("")
}
