/*
 * A single-method interface whose collect takes a callback for values of any type.
 */
package flow

fun interface DataStream {
    fun collect(collector: (Any?) -> Unit)
}
