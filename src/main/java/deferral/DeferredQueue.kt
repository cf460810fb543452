package deferral

// Queued tasks (deferred.QueuedTask) run in order while nothing blocks the queue.
class DeferredQueue {
    @JvmField val pending = ArrayList<Any>()
    @JvmField var blocker: Any? = null
}
