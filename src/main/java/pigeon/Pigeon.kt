package pigeon

import app.dispatch.TileProviderController
import java.util.concurrent.CountDownLatch
import messaging.Messenger

// An error the other side of a channel answered (or channel-error when it did not answer).
class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Exception(message)

object PigeonUtils {
    fun createFailure(code: String, message: String?, details: Any?): Result<Any?> = Result.failure(ChannelError(code, message, details))
}

// A callback that ignores the result.
class CallbackStub(kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {}
}

class MapCallbackChannel(@JvmField val messenger: Messenger, @JvmField val channelSuffix: String = "")

// A tile's point, sent as the list [x, y].
class TilePoint(x: Long, y: Long) : ArrayList<Long>(listOf(x, y))

// One tile asked of the Dart side: holds the tile (or the error) and wakes whoever waits on it.
class TileRequest(@JvmField val controller: TileProviderController, @JvmField val zoom: Long) {
    private val done = CountDownLatch(1)
    @Volatile private var result: Result<Any?>? = null

    fun complete(value: Result<Any?>) {
        result = value
        done.countDown()
    }

    fun await(): Result<Any?> {
        done.await()
        return result!!
    }
}

// Kind 1 completes its TileRequest; kind 0 hands the result to the callback it wraps.
class TileResultCallback(private val target: Any, private val kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>): Unit =
        if (kind == 0) (target as TileResultCallback)(result) else (target as TileRequest).complete(result)
}
