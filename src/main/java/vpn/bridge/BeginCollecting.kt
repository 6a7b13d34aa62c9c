/*
 * Delegates to StateStore.beginCollect to start collecting on the given store.
 */
package vpn.bridge

suspend fun beginCollecting(store: StateStore) {
    StateStore.beginCollect(store)
}
