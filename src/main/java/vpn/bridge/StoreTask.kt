package vpn.bridge

/**
 * One change of a store's value: the transform takes the current value to the new one.
 */
class StoreTask(
    val store: StateStore,
    val transform: suspend (String?) -> String,
) {
    /**
     * Writes the new value to the file and the cache. The caller holds the store's lock.
     */
    suspend fun applyLocked(): String {
        val value = transform(StateStore.readState(store, true))
        store.file.writeText(value)
        store.cache.update(value)
        return value
    }

    companion object {
        /**
         * Runs the task under its store's lock and returns the new value.
         */
        suspend fun execute(task: StoreTask): String = task.store.coordinator().runLocked { task.applyLocked() }
    }
}
