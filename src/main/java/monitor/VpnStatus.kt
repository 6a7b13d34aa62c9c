package monitor

/**
 * Whether the tunnel is up. Only XrayVpnService sets it.
 */
object VpnStatus {
    @Volatile
    var isRunning = false
}
