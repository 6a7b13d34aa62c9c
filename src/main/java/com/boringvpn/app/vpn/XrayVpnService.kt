package com.boringvpn.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import core.ProxyCore
import java.net.InetAddress
import monitor.VpnStatus

/**
 * Runs the proxy core on a tun while started, in the foreground.
 */
class XrayVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Any other action, or a null intent, does nothing; START throws if either extra is
        // missing.
        when (intent?.action) {
            "com.acmetunnel.app.action.START" -> start(intent.getStringExtra("xray_config")!!, intent.getStringExtra("server_name")!!)
            "com.acmetunnel.app.action.STOP" -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start(
        configJson: String,
        serverName: String,
    ) {
        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager::class.java)!!
                    .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
                Notification.Builder(this, "vpn")
            } else {
                Notification.Builder(this)
            }
        startForeground(1, notification.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("Connected to $serverName").build())
        // A null tun means the VPN consent was withdrawn.
        val fd =
            Builder()
                .setSession(serverName)
                .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        // stop then runs with isRunning still false, so ProxyCore is not stopped and only the
        // notification and the service are torn down.
        if (fd == null) {
            stop()
            return
        }
        tun = fd
        ProxyCore.start(configJson, fd.fd)
        // Set only after ProxyCore.start returns, so a config it rejects leaves the flag false.
        VpnStatus.isRunning = true
    }

    private fun stop() {
        if (VpnStatus.isRunning) ProxyCore.stop()
        tun?.close()
        tun = null
        VpnStatus.isRunning = false
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        // Covers a destroy that no STOP intent preceded.
        if (VpnStatus.isRunning) stop()
        super.onDestroy()
    }
}
