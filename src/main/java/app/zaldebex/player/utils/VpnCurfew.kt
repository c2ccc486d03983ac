/*
 * Checks the stored curfew start against a six-hour limit, 21_600_000 ms. It also publishes the
 * tunnel's "OFF" state and clears the start time. Callers must reset() after the tunnel ends, or
 * expired() stays true for every later start.
 */
package app.zaldebex.player.utils

import android.content.SharedPreferences

/**
 * Curfew of the secure connection: once it has begun ("curfew_since" in the secure preferences),
 * the tunnel switches itself off after [CURFEW_MS].
 */
object VpnCurfew {
    const val CURFEW_MS = 6 * 60 * 60 * 1000L

    @JvmStatic
    fun expired(preferences: SharedPreferences): Boolean {
        val since = preferences.getLong("curfew_since", 0L)
        // A start of 0 (never set or removed) is never expired. Otherwise the check is true from
        // exactly six hours after the start.
        return since > 0L && System.currentTimeMillis() - since >= CURFEW_MS
    }

    /** The streams that went through the tunnel end with it. */
    @JvmStatic
    fun closeStreams() {
        // Setting the shared tunnel state to OFF comes before the stream gate is told, so
        // observers see the tunnel gone with the streams.
        SecureConnection.getTunnelState().value = Pair("OFF", null)
        ProviderStreamGate.streamClosed()
    }

    @JvmStatic
    fun reset(preferences: SharedPreferences) {
        preferences.edit().remove("curfew_since").apply()
    }
}
