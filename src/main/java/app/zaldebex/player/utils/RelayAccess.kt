/*
 * Keeps which secure-connection modes and relay servers the current playlist offers, as StateFlows
 * the UI collects. offer() fills them at login from the playlist's relay URL and the tunnel grant.
 * mode() and setMode() reconcile the choice stored in SecureConnection's preferences with what is
 * offered. Every read or change publishes chosenMode, which ManagedVpnConsent watches to start the
 * tunnel. Call offer() before mode(), or mode() sees an empty list and answers "off".
 */
package app.zaldebex.player.utils

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Modes of the secure connection ("Mode ZALDEBEX") offered for the active playlist: "relay" sends
 * live streams through the playlist's relay (its liveStreamProxyBaseUrl, used by
 * MainViewModel.liveStreamUrl in this mode), "vpn" through the managed
 * tunnel once the licensing server grants it, "off" goes direct. The chosen mode and relay server
 * are kept in the secure preferences.
 */
object RelayAccess {
    private val modesFlow = MutableStateFlow<List<String>>(emptyList())
    private val serversFlow = MutableStateFlow<List<String>>(emptyList())
    private val serverLabelsFlow = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Whether the licensing server grants the tunnel; null until it has answered. */
    val tunnelGranted = MutableStateFlow<Boolean?>(null)

    /** The mode last read or chosen, so the VPN consent follows a change. */
    val chosenMode = MutableStateFlow<String?>(null)

    val modes: StateFlow<List<String>> @JvmName("modesFlow") get() = modesFlow
    val servers: StateFlow<List<String>> @JvmName("serversFlow") get() = serversFlow
    val serverLabels: StateFlow<Map<String, String>> @JvmName("serverLabelsFlow") get() = serverLabelsFlow

    fun getModes(): StateFlow<List<String>> = modesFlow
    fun getServers(): StateFlow<List<String>> = serversFlow
    fun getServerLabels(): StateFlow<Map<String, String>> = serverLabelsFlow

    /**
     * Offers the modes for the playlist being logged in: its relay when it has one, the tunnel when
     * granted; "off" comes with either. No relay and no tunnel leaves nothing to choose.
     */
    fun offer(proxyBaseUrl: String?) {
        val relay = proxyBaseUrl?.trim()?.trimEnd('/')?.takeIf { it.toHttpUrlOrNull() != null }
        val tunnel = SecureConnection.available && tunnelGranted.value == true
        modesFlow.value = buildList {
            if (relay != null) add("relay")
            if (tunnel) add("vpn")
            // "off" is offered only beside another mode, so the list is empty, one, two or three
            // entries long.
            if (isNotEmpty()) add("off")
        }
        serversFlow.value = listOfNotNull(relay)
        serverLabelsFlow.value = listOfNotNull(relay).associateWith { "RELAIS " + it.toHttpUrlOrNull()!!.host.uppercase() }
    }

    fun mode(context: Context): String {
        val offered = modesFlow.value
        val stored = SecureConnection.preferences(context).getString("relay_mode", null)
        // A stored mode no longer offered falls back to the first offered one, the relay first.
        val mode = stored?.takeIf { it in offered } ?: offered.firstOrNull() ?: "off"
        // Publishing the resolved mode on every read also reports a silent fallback, not just an
        // explicit choice.
        chosenMode.value = mode
        return mode
    }

    fun setMode(context: Context, mode: String) {
        // The previous mode is read before the new one is written, so switching away from "vpn"
        // can be detected.
        val wasTunnel = mode(context) == "vpn"
        val preferences = SecureConnection.preferences(context)
        // "enabled" is true exactly when the new mode is "vpn".
        preferences.edit().putString("relay_mode", mode).putBoolean("enabled", mode == "vpn").apply()
        // The tunnel is turned off only on a change from "vpn" to another mode, never on other
        // changes.
        if (wasTunnel && mode != "vpn") SecureConnection.turnOff(context)
        chosenMode.value = mode
    }

    fun server(context: Context): String? =
        SecureConnection.preferences(context).getString("relay_server", null)?.takeIf { it in serversFlow.value }

    fun setServer(context: Context, server: String) {
        SecureConnection.preferences(context).edit().putString("relay_server", server).apply()
    }
}
