/*
 * A single-method interface, usable as a lambda, that takes a value to resume with.
 */
package coroutines

fun interface Suspension {
    fun resume(value: Any?)
}
