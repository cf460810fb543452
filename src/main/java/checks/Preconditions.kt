/*
 * Checks that throw at once when an argument or state is wrong.
 */
package checks

object Preconditions {
    /**
     * check throws IllegalStateException and require throws IllegalArgumentException, each with
     * the given message.
     */
    @JvmStatic fun checkState(message: String, condition: Boolean) = check(condition) { message }
    @JvmStatic fun checkArgument(message: String, condition: Boolean) = require(condition) { message }
    /**
     * A null argument throws a NullPointerException with no message.
     */
    @JvmStatic fun <T> checkNotNull(x: T?): T = x ?: throw NullPointerException()
    /**
     * Null and zero-length strings are both rejected.
     */
    @JvmStatic fun checkNotEmpty(s: String?): String =
        if (s.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null") else s
}

typealias Checks = Preconditions
