/*
 * A single callback that receives one nullable result, usable as a lambda.
 */
package results

fun interface ResultCallback {
    fun onResult(result: Any?)
}
