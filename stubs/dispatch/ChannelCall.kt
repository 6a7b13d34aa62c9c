// Stand-in for the UI toolkit's method call and its incoming-message handler, which no registry
// here serves.
package dispatch

import channel.MessageListener
import channel.PayloadCodec
import channel.ReplyCallback
import java.io.Serializable
import java.nio.ByteBuffer
import vpn.bridge.VpnMethodHandler

/**
 * One class in two roles, picked by its Int. Role 0, ChannelCall(method, arguments): a method call
 * whose arguments are a Map. Role 10, ChannelCall(channel, listener, 10, false): the handler that
 * the messenger calls with a message; the channel's codec decodes it for the listener and encodes
 * the listener's answer.
 */
class ChannelCall(
    val method: Any?,
    val arguments: Any?,
    role: Int = 0,
    flag: Boolean = false,
) {
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)

    fun onMessage(
        message: ByteBuffer?,
        reply: ReplyCallback?,
    ) {
        val codec = (method as VpnMethodHandler).service as PayloadCodec
        (arguments as MessageListener).onMessage(codec.decode(message)) { reply?.reply(codec.encode(it as Serializable?)) }
    }
}
