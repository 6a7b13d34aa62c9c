package monitor

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import reply.CallResult

/**
 * Times a TCP connect to host:port and answers the milliseconds, or PING_FAILED when the host
 * can't be reached within 3 seconds.
 */
class PingTask(
    val result: CallResult,
    val host: String,
    val port: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val start = System.nanoTime()
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        } catch (e: Exception) {
            result.error("PING_FAILED", "Cannot reach $host:$port: ${e.message}", null)
            return
        }
        result.success(((System.nanoTime() - start) / 1_000_000).toInt())
    }
}
