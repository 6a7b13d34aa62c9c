package vpn.bridge

suspend fun endCollectingOrExecute(
    variant: Int,
    target: Any?,
): Any? =
    when (variant) {
        // Variant 0 ends collection on target and yields Unit. Any other variant runs target as a
        // StoreTask.
        0 -> {
            StateStore.endCollect(target as StateStore)
            Unit
        }
        else -> StoreTask.execute(target as StoreTask)
    }

// Case 0 works on the captured store; the other case works on its first argument.
suspend fun endCollectingOrExecuteWithArgs(
    variant: Int,
    first: Any?,
    second: Any?,
    captured: Any?,
): Any? =
    when (variant) {
        0 -> {
            StateStore.endCollect(captured as StateStore)
            Unit
        }
        else -> StoreTask.execute(first as StoreTask)
    }
