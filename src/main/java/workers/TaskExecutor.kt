/*
 * Hands each submitted task straight to the wrapped executor.
 */
package workers

import java.util.concurrent.Executor

class TaskExecutor(private val executor: Executor) {
    fun submit(task: Runnable) = executor.execute(task)
}
