/*
 * Drives MainActivity's VpnMethodHandler through ChannelHost and checks each answer in the text
 * form ChannelHost gives it. The tests cover start and stop with the tunnel service, argument,
 * consent and config errors, the consent screen's result, ping, HWID and unknown methods. Each
 * test builds a fresh activity, whose onCreate publishes the handler as VpnMethodHandler.instance.
 * ShadowVpnService.setPrepareResult(null) makes consent count as given; without it, consent counts
 * as missing.
 */
package com.boringvpn.app

import android.app.Activity
import android.provider.Settings
import example.ChannelHost
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vpn.bridge.VpnMethodHandler

/**
 * The method channel's jobs, through MainActivity and its handler as the Dart side calls them.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = ChannelHost()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sends the call, hands any service intents it started to the service, then waits up to 10
     * seconds for the answer.
     */
    private fun call(
        method: String,
        arguments: Map<String, Any?>? = null,
    ): String {
        val answer = host.call(method, arguments)
        host.deliverServices(activity)
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun startRunsTheTunnelAndStopEndsIt() {
        ShadowVpnService.setPrepareResult(null)
        val config = mapOf("inbounds" to listOf(mapOf("port" to 1080)), "log" to mapOf("loglevel" to "warning"))
        // start answers at once, before the service runs: it only starts the service intent,
        // carrying the config map serialized as JSON.
        assertEquals("success: null", host.call("start", mapOf("xray_config" to config, "server_name" to "Home")).get())
        val intent = shadowOf(activity.application).peekNextStartedService()
        assertEquals("""{"inbounds":[{"port":1080}],"log":{"loglevel":"warning"}}""", intent.getStringExtra("xray_config"))
        assertEquals("Home", intent.getStringExtra("server_name"))
        // isRunning reports true only once the intent has reached the service.
        host.deliverServices(activity)
        assertEquals("success: true", call("isRunning"))
        assertEquals("success: null", call("stop"))
        assertEquals("success: false", call("isRunning"))
    }

    @Test
    fun startRefusesMissingArgumentsConsentAndBadConfig() {
        assertEquals("error INVALID_ARGS: Missing xray_config or server_name", call("start", mapOf("server_name" to "Home")))
        assertEquals("error NO_PERMISSION: VPN permission not granted", call("start", mapOf("xray_config" to mapOf<String, Any>(), "server_name" to "Home")))
        ShadowVpnService.setPrepareResult(null)
        // NaN has no JSON form, so serializing the config fails and no service intent is started.
        val answer = call("start", mapOf("xray_config" to mapOf("mtu" to Double.NaN), "server_name" to "Home"))
        assertTrue(answer, answer.startsWith("error BAD_CONFIG: Failed to serialize xray_config"))
        assertNull(shadowOf(activity.application).nextStartedService)
        assertEquals("success: false", call("isRunning"))
    }

    @Test
    fun requestPermissionAnswersWithTheConsentScreensResult() {
        // Both calls need consent; the first is answered false while the second waits for the
        // consent screen's result.
        val first = host.call("requestPermission", null)
        val second = host.call("requestPermission", null)
        assertEquals("success: false", first.get())
        val screen = shadowOf(activity).nextStartedActivityForResult
        // The same request code that MainActivity.onActivityResult matches.
        assertEquals(1001, screen.requestCode)
        assertFalse(second.isDone)
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null)
        assertEquals("success: true", second.get())
        val third = host.call("requestPermission", null)
        // A cancelled screen answers the waiting call with false.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("success: false", third.get())
    }

    @Test
    fun requestPermissionWithConsentOrWithoutActivity() {
        // With no owner activity, no consent screen can be shown.
        VpnMethodHandler.instance!!.owner = null
        assertEquals("error NO_ACTIVITY: Activity not available for VPN consent", call("requestPermission"))
        ShadowVpnService.setPrepareResult(null)
        // With consent already given, the answer is true and no screen is started.
        assertEquals("success: true", call("requestPermission"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", call("reboot"))
    }

    @Test
    fun measurePingTimesAConnectOrFails() {
        // A listening socket on a free port lets the connect succeed; the answer is the elapsed
        // milliseconds.
        ServerSocket(0).use { listener ->
            val answer = call("measurePing", mapOf("host" to "127.0.0.1", "port" to listener.localPort))
            assertTrue(answer, Regex("success: \\d+").matches(answer))
        }
        // The port is closed again before the call, so the connect fails.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue(call("measurePing", mapOf("host" to "127.0.0.1", "port" to closed)).startsWith("error PING_FAILED: "))
        assertEquals("error INVALID_ARGS: Missing host", call("measurePing", mapOf("port" to closed)))
    }

    @Test
    fun getHwidHashesAndroidIdWithThePackageAndKeepsIt() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        // The first 32 hex chars of SHA-256("abc123" + Robolectric's package name).
        assertEquals("success: 8559f9195bae242eab006045ea59be15", call("getHwid"))
        // A changed ANDROID_ID leaves the answer unchanged, because the first value is kept.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "other")
        assertEquals("success: 8559f9195bae242eab006045ea59be15", call("getHwid"))
    }
}
