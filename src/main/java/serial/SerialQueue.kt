/*
 * Executor that adds every task to a concurrent queue, then submits to the backing executor a
 * DispatchRunnable of kind 21 built with this queue. Each task causes one such submission.
 */
package serial

import app.dispatch.DispatchRunnable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

// Runs queued tasks one at a time on executor.
class SerialQueue(@JvmField val executor: Executor) : Executor {
    @JvmField val queue = ConcurrentLinkedQueue<Runnable>()
    @JvmField val running = AtomicBoolean(false)

    override fun execute(task: Runnable) {
        queue.add(task)
        executor.execute(DispatchRunnable(this, 21))
    }
}
