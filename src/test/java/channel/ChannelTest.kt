/*
 * Checks a round trip between two VpnMethodHandler channels on one ChannelMessenger under
 * vpn/events, each with a PayloadCodec. It also checks what a sender gets once the listener is
 * cleared.
 */
package channel

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import queue.WorkQueue
import vpn.bridge.VpnMethodHandler

/**
 * Two handlers set up as one message channel: one listens, the other sends.
 */
class ChannelTest {
    private val messenger = ChannelMessenger()

    private fun channel(queue: WorkQueue?) =
        VpnMethodHandler().apply {
            owner = messenger
            context = "vpn/events"
            service = PayloadCodec()
            pendingResult = queue
        }

    @Test
    fun messageAndReplyRoundTripThroughTheQueue() {
        val queue = WorkQueue()
        val heard = LinkedBlockingQueue<Any>()
        channel(queue).setMessageListener { message, reply ->
            heard.put(listOf(message, Thread.currentThread() === queue))
            reply.reply(hashMapOf("pong" to 1))
        }
        // The second channel has no queue; the reply map comes back decoded to its callback.
        channel(null).sendMessage(arrayListOf("ping", 2)) { heard.put(it!!) }
        assertEquals(listOf(listOf("ping", 2), true), heard.poll(5, TimeUnit.SECONDS))
        assertEquals(mapOf("pong" to 1), heard.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun clearedListenerLeavesTheSenderANullReply() {
        val listener = channel(null)
        listener.setMessageListener { _, reply -> reply.reply("pong") }
        // With the listener removed, the send finds no handler and is answered null at once, so
        // the assertion needs no wait.
        listener.setMessageListener(null)
        var answer: Any? = "none"
        channel(null).sendMessage("ping") { answer = it }
        assertNull(answer)
    }
}
