// Plain stand-in for the native proxy core that XrayVpnService runs on the tun; the engine is not
// rebuilt here. It only checks the config.
package core

import org.json.JSONObject

object ProxyCore {
    /**
     * Throws JSONException when the config is not a JSON object.
     */
    fun start(
        configJson: String,
        tunFd: Int,
    ) {
        JSONObject(configJson)
    }

    fun stop() {}
}
