package vpn.bridge

/**
 * The read that resolveAndDeliver runs under the coordinator's lock: the handler's init tasks (its
 * service list of StoreTasks) run on the lock already held, then the state is read.
 */
class LockedRead(
    val state: StateStore,
    val handler: VpnMethodHandler,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        for (task in handler.service as List<*>) (task as StoreTask).applyLocked()
        return StateStore.readState(state, true)
    }
}
