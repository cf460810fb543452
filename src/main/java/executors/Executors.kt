package executors

import android.os.StrictMode
import futures.FutureBase

class TaskFuture : FutureBase()

// Priority and strict-mode policy a worker thread runs with.
class ThreadConfig(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)
