/*
 * Runs as a test that reads method calls from the file named by the calls system property, plays
 * them against a MainActivity and prints each method with its answer. After each call it hands
 * started service intents to one XrayVpnService kept across calls. If the call opened the consent
 * screen, it grants consent and returns RESULT_OK to that screen. AppTest reuses call and
 * deliverServices for its single calls.
 */
package example

import android.app.Activity
import com.boringvpn.app.MainActivity
import com.boringvpn.app.vpn.XrayVpnService
import dispatch.ChannelCall
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import reply.CallResult
import vpn.bridge.VpnMethodHandler

/**
 * The start: plays the Dart front end's side of the method channel against MainActivity, and
 * Android's side between calls. Each line of the -Dcalls file is a method, optionally followed by
 * its arguments as one JSON object.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelHost {
    private var service: ServiceController<XrayVpnService>? = null

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Blank lines are skipped; a line is the method name, then after the first space an
        // optional JSON object.
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val method = line.substringBefore(' ')
            // With no text after the space, or no space at all, the arguments are null; otherwise
            // the object becomes nested Kotlin maps and lists.
            val arguments = line.substringAfter(' ', "").ifBlank { null }?.let { toValue(JSONObject(it)) }
            val answer = call(method, arguments)
            deliverServices(activity)
            // A pending consent screen is granted: prepare then reports consent, and RESULT_OK
            // answers the waiting requestPermission call.
            val consent = shadowOf(activity).nextStartedActivityForResult
            if (consent != null) {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            }
            // The answer is awaited only after services and consent are delivered, since some
            // answers depend on them.
            println("$method -> ${answer.get(10, TimeUnit.SECONDS)}")
        }
    }

    /**
     * Calls MainActivity's handler. The future completes with the answer as the host prints it.
     */
    fun call(
        method: String,
        arguments: Any?,
    ): CompletableFuture<String> {
        // Each callback completes the future with the text the tests compare, such as success:
        // true or error NO_PERMISSION: message.
        val answer = CompletableFuture<String>()
        VpnMethodHandler.instance!!.handleMethodCall(
            ChannelCall(method, arguments),
            object : CallResult {
                override fun success(result: Any?) {
                    answer.complete("success: $result")
                }

                override fun error(
                    code: String,
                    message: String?,
                    details: Any?,
                ) {
                    answer.complete("error $code: $message")
                }

                override fun notImplemented() {
                    answer.complete("not implemented")
                }
            },
        )
        return answer
    }

    /**
     * Delivers each started service intent to XrayVpnService, one instance while it runs.
     */
    fun deliverServices(activity: Activity) {
        // Loops until no started intent remains; the controller is reused so that a STOP reaches
        // the instance that handled START.
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: return
            val running = (service ?: Robolectric.buildService(XrayVpnService::class.java).create()).withIntent(intent).startCommand(0, 1)
            service = running
            // A service that stopped itself is destroyed and forgotten, so the next START builds a
            // new one.
            if (shadowOf(running.get()).isStoppedBySelf) {
                running.destroy()
                service = null
            }
        }
    }

    /**
     * Converts recursively; for example {"a":[1]} becomes mapOf("a" to listOf(1)), and other
     * values such as strings, numbers and JSONObject.NULL pass through.
     */
    private fun toValue(value: Any?): Any? =
        when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
            else -> value
        }
}
