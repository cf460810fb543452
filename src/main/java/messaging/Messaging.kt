/*
 * Encodes values into a tagged binary form and back for a Messenger channel. Each value starts
 * with a type byte: 0 null, 1 true, 2 false, 3 Int, 4 Long, 6 any other Number as a double, 7
 * string, 12 list, 13 map. Big-endian data follows, and lists and maps recurse through their
 * elements. decode reads the buffer's remaining bytes and rebuilds the value with the matching
 * reader.
 */
package messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

// The binary messenger: sends encoded bytes on a named channel; the reply comes back as bytes (null: none).
fun interface Messenger {
    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
}
typealias MessageSender = Messenger

// Plain binary codec for null, booleans, numbers, strings, lists and maps.
open class MessageCodec {
    /**
     * Example: Int 5 encodes as the five bytes 03 00 00 00 05.
     */
    fun encode(message: Any?): ByteBuffer =
        ByteBuffer.wrap(ByteArrayOutputStream().also { write(DataOutputStream(it), message) }.toByteArray())

    /**
     * A null buffer decodes to null. get moves the caller's buffer position to its limit.
     */
    fun decode(message: ByteBuffer?): Any? =
        message?.let { val b = ByteArray(it.remaining()); it.get(b); read(DataInputStream(ByteArrayInputStream(b))) }

    /**
     * Open, so subclasses can change how values are written.
     */
    protected open fun write(out: DataOutputStream, value: Any?) {
        // Int and Long match before Number, so a Float or Short is written as a double and decodes
        // as a Double. Strings are UTF-8 bytes prefixed by their byte count, not their character
        // count.
        when (value) {
            null -> out.write(0)
            is Boolean -> out.write(if (value) 1 else 2)
            is Int -> { out.write(3); out.writeInt(value) }
            is Long -> { out.write(4); out.writeLong(value) }
            is Number -> { out.write(6); out.writeDouble(value.toDouble()) }
            is String -> value.toByteArray().let { out.write(7); out.writeInt(it.size); out.write(it) }
            is List<*> -> { out.write(12); out.writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> { out.write(13); out.writeInt(value.size); value.forEach { (k, v) -> write(out, k); write(out, v) } }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * read() returns -1 at the end of input, which falls to the else branch and throws.
     */
    private fun read(inp: DataInputStream): Any? = when (val type = inp.read()) {
        0 -> null
        // Both tags decode as Boolean, true only for 1.
        1, 2 -> type == 1
        3 -> inp.readInt()
        4 -> inp.readLong()
        6 -> inp.readDouble()
        // readFully throws EOFException when fewer bytes remain than the length says.
        7 -> String(ByteArray(inp.readInt()).also { inp.readFully(it) })
        // A negative count makes List throw IllegalArgumentException.
        12 -> List(inp.readInt()) { read(inp) }
        // A count of 0 gives an empty map because 1..0 is empty. associate keeps the last value
        // when decoded keys repeat.
        13 -> (1..inp.readInt()).associate { read(inp) to read(inp) }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    companion object {
        /**
         * The codec holds no state, so one instance serves every caller.
         */
        @JvmField
        val INSTANCE = MessageCodec()
    }
}
