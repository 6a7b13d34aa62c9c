package vpn.bridge

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One value kept in a file. While collectors are in, the cache holds the value last read or
 * written.
 */
class StateStore(
    val file: File,
) {
    val cache = Cache()
    private val lock = Coordinator()
    private val collectors = AtomicInteger()

    fun coordinator() = lock

    class Cache {
        @Volatile
        var value: String? = null

        fun update(value: String?) {
            this.value = value
        }
    }

    /**
     * The store's lock. The Mutex is not re-entrant, so a block must not take it again.
     */
    class Coordinator {
        private val mutex = Mutex()

        suspend fun <T> runLocked(block: suspend () -> T): T = mutex.withLock { block() }
    }

    companion object {
        /**
         * The file's text, or null while there is no file. lockHeld tells whether the caller holds
         * the store's lock.
         */
        fun readState(
            store: StateStore,
            lockHeld: Boolean,
        ): String? = if (store.file.exists()) store.file.readText() else null

        /**
         * Counts a collector in. The first one loads the state into the cache.
         */
        suspend fun beginCollect(store: StateStore) {
            if (store.collectors.getAndIncrement() == 0) {
                store.lock.runLocked { store.cache.update(readState(store, true)) }
            }
        }

        /**
         * Counts a collector out. The last one drops the cache, so the next collection reads the
         * file again.
         */
        fun endCollect(store: StateStore) {
            if (store.collectors.decrementAndGet() == 0) store.cache.update(null)
        }
    }
}
