package activity

fun interface BackCallback {
    fun onBack()
}

// Runs the back callback on the dispatcher it is posted to.
class CallbackEntry(@JvmField val callback: BackCallback, @JvmField val owner: Any?) : Runnable {
    override fun run() = callback.onBack()
}
