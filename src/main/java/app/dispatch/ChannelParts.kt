package app.dispatch

// The other side's reply list as a Result: none is a channel-error failure, three items a failure, else item 0.
// Kind 10 replies on removeStrongReference, kind 18 on postMessage; kind 2 names its channel.
class ReplyHandler(
    private val callback: (Result<Any?>) -> Unit,
    kind: Int,
    private val channelName: String = "dev.flutter.pigeon.webview_flutter_android." +
        if (kind == 10) "PigeonInternalInstanceManager.removeStrongReference" else "JavaScriptChannel.postMessage",
) : channels.MessageChannel.Reply {
    constructor(kind: Int, callback: (Result<Any?>) -> Unit, channelName: String) : this(callback, kind, channelName)

    override fun reply(reply: Any?) {
        val list = reply as List<*>?
        callback(
            when {
                list == null -> pigeon.PigeonUtils.createFailure("channel-error", "Unable to establish connection on channel: \"$channelName\".", "")
                list.size == 3 -> pigeon.PigeonUtils.createFailure(list[0] as String, list[1] as String?, list[2])
                else -> Result.success(list.firstOrNull())
            }
        )
    }
}
typealias ReplyRelay = ReplyHandler
typealias ChannelReply = ReplyHandler

class TileProviderController(@JvmField val callbackChannel: pigeon.MapCallbackChannel, @JvmField val tileOverlayId: String)

// The instance registry's release listener: holds the API that tells the Dart side.
class ApiHost(@JvmField val api: webview.InstanceManagerApi)
