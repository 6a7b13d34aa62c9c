/*
 * Checks StateStore together with VpnMethodHandler and the collector functions, on a temp file
 * path that starts out absent. runSuspendedTask runs the handler's StoreTasks once, and runs them
 * again after a failure. resolveAndDeliver reads the file into the cache. Collectors share one
 * cache that the first collector loads and the last one drops.
 */
package vpn.bridge

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StateStoreTest {
    /**
     * createTempFile followed by delete leaves a unique path with no file, so the first read gives
     * null.
     */
    private val store = StateStore(File.createTempFile("state", null).apply { delete() })

    @Test
    fun runSuspendedTaskRunsItsInitTasksOnceAndRetriesAfterAFailure() =
        runBlocking {
            var failing = true
            val done = CompletableDeferred<Unit>()
            val handler =
                VpnMethodHandler().apply {
                    owner = Mutex()
                    context = done
                    service = listOf(StoreTask(store) { if (failing) error("disk full") else "${it ?: ""}+" })
                    pendingResult = store
                }
            // The failing task throws and done stays incomplete, so the next call runs the tasks
            // again.
            assertThrows(IllegalStateException::class.java) { runBlocking { handler.runSuspendedTask() } }
            assertFalse(done.isCompleted)
            failing = false
            handler.runSuspendedTask()
            // The second successful call does not rerun the task: null becomes + once, and the
            // file stays + rather than ++.
            handler.runSuspendedTask()
            assertTrue(done.isCompleted)
            assertEquals("+", store.file.readText())
            assertEquals("+", store.cache.value)
        }

    @Test
    fun resolveAndDeliverWithoutInitTasksReadsTheFile() =
        runBlocking {
            store.file.writeText("on")
            VpnMethodHandler().apply { pendingResult = store }.resolveAndDeliver()
            assertEquals("on", store.cache.value)
        }

    @Test
    fun collectorFunctionsRunTasksAndCountCollectors() =
        runBlocking {
            // Variant 1 runs the task; the file holds a, then the second task turns a into ab.
            assertEquals("a", endCollectingOrExecute(1, StoreTask(store) { "a" }))
            assertEquals("ab", endCollectingOrExecuteWithArgs(1, StoreTask(store) { it + "b" }, null, null))
            // The first begin loads ab from the file into the cache; the second only counts.
            beginCollecting(store)
            beginCollecting(store)
            store.file.writeText("c")
            // One collector remains, so the cache keeps ab even though the file now holds c.
            assertEquals(Unit, endCollectingOrExecute(0, store))
            assertEquals("ab", store.cache.value)
            endCollectingOrExecuteWithArgs(0, null, null, store)
            // The last end drops the cache, so the next begin reads c from the file.
            assertNull(store.cache.value)
            beginCollecting(store)
            assertEquals("c", store.cache.value)
        }
}
