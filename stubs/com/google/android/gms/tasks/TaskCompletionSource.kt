// Stand-in for Play services' TaskCompletionSource: the writing side of a Task.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = check(task.complete(result, null))
    fun setException(e: Exception) = check(task.complete(null, e))
    fun trySetResult(result: T): Boolean = task.complete(result, null)
    fun trySetException(e: Exception): Boolean = task.complete(null, e)
}
