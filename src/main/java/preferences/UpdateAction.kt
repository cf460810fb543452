package preferences

import coroutines.Suspension
import functions.Transform

// Hands the transform a mutable copy of the stored preferences.
class UpdateAction(private val transform: Transform, private val suspension: Suspension?) : Transform {
    override fun apply(value: Any?): Any? = transform.apply((value as? Map<*, *>)?.toMutableMap() ?: value)
}
