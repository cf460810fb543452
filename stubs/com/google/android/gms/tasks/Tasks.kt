// Stand-in for Play services' Tasks and Continuation.
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/**
 * Builds and awaits tasks; unlike Play services, await here does not throw when called on the main
 * thread.
 */
fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

object Tasks {
    @JvmStatic fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task
    @JvmStatic fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().apply { setException(e) }.task

    @JvmStatic @Throws(ExecutionException::class, InterruptedException::class)
    fun <T> await(task: Task<T>): T {
        task.done.await()
        task.exception?.let { throw ExecutionException(it) }
        return task.result
    }

    @JvmStatic fun <T> call(executor: Executor, callable: Callable<T>): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            try { source.setResult(callable.call()) } catch (e: Exception) { source.setException(e) }
        }
        return source.task
    }
}
