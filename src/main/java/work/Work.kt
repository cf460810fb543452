/*
 * Models work requests, their shared state holders and the items that carry them. WorkTracker
 * keeps pending and running sets and an item lookup by request key. evaluate prunes the running
 * set once a request's state is terminal.
 */
package work

fun interface OperationRunner {
    fun execute(input: Any?)
}

enum class WorkState {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

    /**
     * Relies on declaration order: SUCCEEDED, FAILED and CANCELLED count as done, while ENQUEUED
     * and RUNNING do not.
     */
    fun isDone() = this >= SUCCEEDED
}

class StateHolder(@JvmField var state: WorkState)

class WorkRequest(@JvmField val prepare: Runnable, private val key: Any?) {
    @JvmField var stateHolder: StateHolder? = null

    fun key() = key
}

class WorkItem(@JvmField val onStarted: Runnable) {
    @JvmField var request: WorkRequest? = null
}

class WorkTracker {
    @JvmField val pending = HashSet<WorkItem>()
    @JvmField val running = HashSet<WorkItem>()
    @JvmField val requestsByKey = HashMap<Any?, WorkItem>()

    // A running item whose request is done leaves the running set.
    fun evaluate(item: WorkItem) {
        // An item missing a request, a holder or a state counts as not done and stays in the set.
        if (item.request?.stateHolder?.state?.isDone() == true) running.remove(item)
    }
}
