// Stand-in for Play services' Task: a result or failure set once, then continuations on executors.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * Stores one result or failure, then runs the queued continuations; unlike Play services, reading
 * result before completion or after a failure returns the stored value instead of throwing.
 */
class Task<T> internal constructor() {
    private var value: Any? = null
    private var failure: Exception? = null
    private var waiting: MutableList<Runnable>? = ArrayList()
    internal val done = CountDownLatch(1)

    val isComplete: Boolean get() = done.count == 0L
    val isSuccessful: Boolean get() = isComplete && exception == null
    val result: T get() = synchronized(this) { value as T }
    val exception: Exception? get() = synchronized(this) { failure }

    internal fun complete(v: Any?, e: Exception?): Boolean {
        val run = synchronized(this) {
            val w = waiting ?: return false
            value = v; failure = e; waiting = null
            w
        }
        done.countDown()
        run.forEach { it.run() }
        return true
    }

    private fun whenDone(executor: Executor, action: Runnable) {
        val job = Runnable { executor.execute(action) }
        synchronized(this) { waiting?.let { it.add(job); return } }
        job.run()
    }

    fun <R> continueWith(executor: Executor, continuation: Continuation<T, R>): Task<R> {
        val next = TaskCompletionSource<R>()
        whenDone(executor) {
            try { next.setResult(continuation.then(this)) } catch (e: Exception) { next.setException(e) }
        }
        return next.task
    }

    fun <R> continueWithTask(executor: Executor, continuation: Continuation<T, Task<R>>): Task<R> {
        val next = TaskCompletionSource<R>()
        whenDone(executor) {
            try {
                val inner = continuation.then(this)
                inner.whenDone(Runnable::run) { next.task.complete(inner.value, inner.failure) }
            } catch (e: Exception) { next.setException(e) }
        }
        return next.task
    }
}
