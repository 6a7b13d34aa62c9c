// Stand-in for the UI toolkit's channel API (method handler, binary messenger, codec and replies),
// which no registry here serves. The messenger works in-process.
package channel

import dispatch.ChannelCall
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Collections
import queue.WorkQueue
import reply.CallResult
import vpn.bridge.VpnMethodHandler

/**
 * Handles the method calls of a channel.
 */
interface CallHandler {
    fun handleMethodCall(
        methodCall: ChannelCall,
        result: CallResult,
    )
}

/**
 * Gets a channel's decoded messages and answers each through its reply.
 */
fun interface MessageListener {
    fun onMessage(
        message: Any?,
        reply: ReplyCallback,
    )
}

/**
 * Gets the answer to a sent message.
 */
fun interface ReplyCallback {
    fun reply(message: Any?)
}

/**
 * Delivers messages to the handler registered under a channel name, on its WorkQueue when it has
 * one. A message to a name with no handler is answered with null.
 */
class ChannelMessenger {
    private val handlers = Collections.synchronizedMap(HashMap<String?, Pair<ChannelCall, WorkQueue?>>())

    fun setHandler(
        name: String?,
        handler: ChannelCall?,
    ) = setQueuedHandler(name, handler, null)

    fun setQueuedHandler(
        name: String?,
        handler: ChannelCall?,
        queue: WorkQueue?,
    ) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler to queue
    }

    fun send(
        name: String?,
        message: ByteBuffer?,
        reply: ReplyCallback?,
    ) {
        val entry = handlers[name]
        if (entry == null) {
            reply?.reply(null)
            return
        }
        val (handler, queue) = entry
        if (queue == null) handler.onMessage(message, reply) else queue.execute { handler.onMessage(message, reply) }
    }
}

/**
 * Turns messages into bytes and back with Java serialization. Null stays null.
 */
class PayloadCodec {
    fun encode(message: Serializable?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decode(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}

/**
 * The reply that the messenger answers with bytes: role 0 decodes them with the channel's codec
 * and hands the value to the callback.
 */
class ReplyAdapter(
    role: Int,
    val channel: VpnMethodHandler,
    val callback: ReplyCallback,
) : ReplyCallback {
    override fun reply(message: Any?) = callback.reply((channel.service as PayloadCodec).decode(message as ByteBuffer?))
}
