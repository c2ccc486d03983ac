/*
 * Chooses the settings rows for one category title and passes the caller's values and change
 * callbacks straight through, so the caller keeps that state. The "Compte & listes" branch is
 * different: it also keeps its own relay mode and relay server picks. It reads these from
 * RelayAccess and writes each tap back. The "Lecture" and "Sous-titres" branches share the same
 * subtitle language value and callback.
 */
package app.zaldebex.player.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Routes one settings category to its rows. Unknown categories show the
 * "about" rows.
 */
@Composable
internal fun SettingsCategoryContent(
    category: String,
    onAbout: () -> Unit,
    playbackSubtitleLanguage: String,
    onPlaybackSubtitleLanguageChange: (String) -> Unit,
    autoResume: String,
    onAutoResume: (String?) -> Unit,
    reconnect: String,
    onReconnect: (String?) -> Unit,
    audioTrackPreference: String,
    onAudioTrackPreference: (String?) -> Unit,
    onAccountClick: () -> Unit,
    accountToggle: Boolean,
    onAccountToggle: (Boolean) -> Unit,
    autoUpdateEnabled: Boolean,
    onAutoUpdateEnabled: (Boolean) -> Unit,
    interfaceSkin: String,
    onInterfaceSkinChange: (String) -> Unit,
    settingsBlur: Boolean,
    onSettingsBlurChange: (Boolean) -> Unit,
    playerGlassTopbar: Boolean,
    onPlayerGlassTopbarChange: (Boolean) -> Unit,
    homeGlow: Boolean,
    onHomeGlowChange: (Boolean) -> Unit,
    liveOverlayTextScale: Float,
    onLiveOverlayTextScaleChange: (Float) -> Unit,
    parentalEnabled: Boolean,
    onParentalEnabled: (Boolean?) -> Unit,
    parentalPin: String,
    onParentalPin: (String?) -> Unit,
) {
    // Titles are compared as exact strings, so a change in accent, case or spacing sends that
    // category to the else branch.
    when (category) {
        "Lecture" -> {
            PlaybackSettingsRows(
                subtitleLanguage = playbackSubtitleLanguage,
                onSubtitleLanguageChange = onPlaybackSubtitleLanguageChange,
                autoResume = autoResume,
                onAutoResume = onAutoResume,
                reconnect = reconnect,
                onReconnect = onReconnect,
                audioTrackPreference = audioTrackPreference,
                onAudioTrackPreference = onAudioTrackPreference,
            )
        }
        "Sous-titres" -> {
            // Same value and callback as the "Lecture" branch, so a change made here also shows
            // there.
            SubtitleSettingsRows(
                subtitleLanguage = playbackSubtitleLanguage,
                onSubtitleLanguageChange = onPlaybackSubtitleLanguageChange,
            )
        }
        "EPG & rattrapage" -> { EpgSettingsRows() }
        "Stockage" -> { InformativeRows() }
        "Compte & listes" -> {
            // Rows appear in this order: the account row, then the relay rows when there are relay
            // modes, then the updates row, which always appears.
            AccountSettingsRows(onAccountClick, accountToggle, onAccountToggle)
            // Only reads the secure connection's availability; no row is shown for it here.
            app.zaldebex.player.utils.SecureConnection.available
            // When the mode list is empty, neither the mode row nor the server row is drawn.
            val relayModes = app.zaldebex.player.utils.RelayAccess.getModes().value
            if (relayModes.isNotEmpty()) {
                val relayContext = LocalContext.current
                // Keyed on the mode list, so a new list reloads the saved mode from RelayAccess.
                // Otherwise taps only change this local state, and the label updates without
                // reading RelayAccess again.
                var relayMode by androidx.compose.runtime.remember(relayModes) {
                    androidx.compose.runtime.mutableStateOf(
                        app.zaldebex.player.utils.RelayAccess.mode(relayContext),
                    )
                }
                // Any mode other than "vpn" or "off" is labelled "RELAIS". Each tap moves to the
                // next mode and wraps around. With modes [relay, vpn, off], "vpn" (index 1) goes
                // to (1+1)%3 = 2, which is "off", and "off" wraps to "relay". A saved mode not in
                // the list gives indexOf -1, which is clamped to 0, so the next tap picks the
                // second entry.
                SettingsRow(
                    icon = Icons.Filled.Lock,
                    title = "Mode ZALDEBEX",
                    value = when (relayMode) {
                        "relay" -> "RELAIS"
                        "vpn" -> "TUNNEL"
                        "off" -> "DÉSACTIVÉ"
                        else -> "RELAIS"
                    },
                    onClick = {
                        val index = maxOf(relayModes.indexOf(relayMode), 0)
                        relayMode = relayModes[(index + 1) % relayModes.size]
                        app.zaldebex.player.utils.RelayAccess.setMode(relayContext, relayMode)
                    },
                )
                // Read on every recomposition, even when the mode is not "relay".
                val relayServers = app.zaldebex.player.utils.RelayAccess.getServers().value
                // The server row needs at least two servers, because with one there is nothing to
                // cycle to.
                if (relayMode == "relay" && relayServers.size > 1) {
                    val relayServerKeys = relayServers
                    // Keyed on the server list. When no server is saved, it starts on the first
                    // key, and first() cannot fail because the size is checked above.
                    var relayServer by androidx.compose.runtime.remember(relayServerKeys) {
                        androidx.compose.runtime.mutableStateOf(
                            app.zaldebex.player.utils.RelayAccess.server(relayContext) ?: relayServerKeys.first(),
                        )
                    }
                    // The label comes from the server-label map, with "RELAIS" when a key has no
                    // label. Taps cycle the same way as the modes: with keys [a, b], b (index 1)
                    // goes to (1+1)%2 = 0, which is a.
                    SettingsRow(
                        icon = Icons.Filled.Lock,
                        title = "Relais",
                        value = app.zaldebex.player.utils.RelayAccess.getServerLabels().value[relayServer] ?: "RELAIS",
                        onClick = {
                            val index = maxOf(relayServerKeys.indexOf(relayServer), 0)
                            relayServer = relayServerKeys[(index + 1) % relayServerKeys.size]
                            app.zaldebex.player.utils.RelayAccess.setServer(relayContext, relayServer)
                        },
                    )
                }
            }
            // The tap sends the inverted flag to the caller. The label changes only when the
            // caller passes the new value back in.
            SettingsRow(
                icon = Icons.Filled.Refresh,
                title = "Mises à jour de l’application",
                value = if (autoUpdateEnabled) "Activées" else "Désactivées",
                autoUpdateEnabled,
                onClick = { onAutoUpdateEnabled(!autoUpdateEnabled) },
            )
        }
        "Contrôle parental" -> {
            ParentalSettingsRows(
                enabled = parentalEnabled,
                onEnabled = onParentalEnabled,
                pin = parentalPin,
                onPin = onParentalPin,
            )
        }
        "Interface" -> {
            InterfaceSettingsRows(
                interfaceSkin = interfaceSkin,
                onInterfaceSkinChange = onInterfaceSkinChange,
                settingsBlur = settingsBlur,
                onSettingsBlurChange = onSettingsBlurChange,
                playerGlassTopbar = playerGlassTopbar,
                onPlayerGlassTopbarChange = onPlayerGlassTopbarChange,
                homeGlowEnabled = homeGlow,
                onHomeGlowChange = onHomeGlowChange,
                liveOverlayTextScale = liveOverlayTextScale,
                onLiveOverlayTextScaleChange = onLiveOverlayTextScaleChange,
            )
        }
        else -> { AboutSettingsRows(onAbout = onAbout) }
    }
}
