/*
 * A single-method interface mapping any value, null included, to another value.
 */
package functions

fun interface Transform {
    fun apply(value: Any?): Any?
}
