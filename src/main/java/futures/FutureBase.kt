package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

// A result set once: a value, NULL for null, or a Failure.
open class FutureBase {
    @Volatile @JvmField var value: Any? = null
    private val done = CountDownLatch(1)

    class Failure(@JvmField val cause: Throwable)

    class AtomicHelper {
        fun casValue(future: FutureBase, expect: Any?, update: Any?): Boolean = synchronized(future) {
            val ok = future.value === expect
            if (ok) future.value = update
            ok
        }
    }

    // Waits for the result; a failure is thrown wrapped.
    fun get(): Any? {
        done.await()
        val v = value
        if (v is Failure) throw ExecutionException(v.cause)
        return if (v === NULL) null else v
    }

    companion object {
        @JvmField val NULL = Any()
        @JvmField val ATOMIC_HELPER = AtomicHelper()
        @JvmStatic fun complete(future: FutureBase) = future.done.countDown()
    }
}
