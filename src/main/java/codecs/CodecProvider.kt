/*
 * Returns MessageCodec.INSTANCE as the default codec for channels.
 */
package codecs

object CodecProvider {
    fun defaultCodec() = messaging.MessageCodec.INSTANCE
}
