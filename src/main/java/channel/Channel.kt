/*
 * Gives the messenger, channel and codec types aliases in the channel package.
 */
package channel

typealias Messenger = messaging.Messenger
typealias MessageChannel = channels.MessageChannel
typealias ChannelCodec = messaging.MessageCodec
