/*
 * Wires one VpnMethodHandler to this activity, its application context and an IO coroutine scope,
 * then publishes it as VpnMethodHandler.instance. It also answers the call kept in the handler's
 * pendingResult with the consent screen's outcome.
 */
package com.boringvpn.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import reply.CallResult
import vpn.bridge.VpnMethodHandler

/**
 * The app's start: sets up the method channel's handler and answers its VPN consent request.
 */
class MainActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = VpnMethodHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler.owner = this
        handler.context = applicationContext
        handler.service = scope
        // Published only after its fields are set, so callers that reach it through instance find
        // them filled.
        VpnMethodHandler.instance = handler
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1001 is requestPermission's consent screen.
        if (requestCode == 1001) {
            (handler.pendingResult as CallResult?)?.success(resultCode == RESULT_OK)
            // Cleared after answering, so a later result with code 1001 finds no call to answer a
            // second time.
            handler.pendingResult = null
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
