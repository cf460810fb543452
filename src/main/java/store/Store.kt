/*
 * Declares a store that applies a transform, with an optional suspension, and exposes its data as
 * a stream.
 */
package store

import coroutines.Suspension
import flow.DataStream
import functions.Transform

interface Store {
    fun update(transform: Transform, suspension: Suspension?): Any?

    fun getData(): DataStream
}
