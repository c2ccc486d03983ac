/*
 * Starts the managed tunnel from a composable once the tunnel is granted, the stored mode is "vpn"
 * and SecureConnection is on. A LaunchedEffect reruns these checks whenever the RelayAccess flows
 * change. When system consent is still needed, the effect opens a hand-off window and launches the
 * consent screen. Its result closes that window and starts the service only on approval.
 */
package app.zaldebex.player.utils

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.zaldebex.player.legacy5.SecureConnectionService

/**
 * Starts the managed tunnel when the tunnel mode is chosen and on, asking the system's VPN consent
 * first when it has not been given. While the consent screen is up, the hand-off window is open.
 */
@Composable
fun ManagedVpnConsent(context: Context) {
    val chosenMode by RelayAccess.chosenMode.collectAsState()
    val granted by RelayAccess.tunnelGranted.collectAsState()
    // The callback closes the hand-off whatever the answer. A refusal or a back press leaves the
    // tunnel stopped.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        SecureConnection.endConsentHandoff()
        if (result.resultCode == Activity.RESULT_OK) SecureConnectionService.start(context)
    }
    LaunchedEffect(chosenMode, granted) {
        // RelayAccess.mode also writes chosenMode, which can relaunch this effect once; the second
        // run sees the same value and settles.
        if (granted != true || RelayAccess.mode(context) != "vpn" || !SecureConnection.isOn(context)) return@LaunchedEffect
        if (SecureConnectionService.running) return@LaunchedEffect
        // VpnService.prepare returns null when consent is already held, so the service starts
        // directly.
        val request = VpnService.prepare(context)
        if (request == null) {
            SecureConnectionService.start(context)
        } else {
            // The consent screen takes the foreground for a moment: up to a minute of hand-off.
            SecureConnection.beginConsentHandoff(60_000L)
            consent.launch(request)
        }
    }
}
