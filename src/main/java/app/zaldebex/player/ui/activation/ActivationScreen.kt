/*
 * Lays out the activation screen and drives its three network actions through ActivationManager:
 * the licence check, the trial check and the managed-playlist download. Each action writes a
 * status string into its own remembered message state. A single busy flag disables all three
 * buttons while any action runs. The licence and trial checks run one after the other when access
 * first composes, and again from their buttons. Results that change access are pushed to the
 * caller through onAccessChanged and onTrialChanged.
 */
package app.zaldebex.player.ui.activation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.legacy5.R
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.theme.TextSecondary
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.ActivationResult
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.ManagedPlaylistResult
import app.zaldebex.player.utils.TrialAccess
import app.zaldebex.player.utils.TrialResult
import app.zaldebex.player.utils.readActivationDeviceId
import kotlinx.coroutines.launch

/**
 * The licence gate's screen: the device id to activate on the site, the licence check, the trial
 * check and the managed-playlist sync with its 6-digit PIN (the playlists received are written
 * into [viewModel]'s playlist table by managed id), each showing the message that
 * [ActivationManager] gives back. Both checks run once when the screen shows.
 */
@Composable
fun ActivationScreen(
    access: ActivationManager,
    viewModel: MainViewModel,
    onAccessChanged: (LicenseAccess) -> Unit,
    onTrialChanged: (TrialAccess) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The id is read once per context and reused across recompositions.
    val deviceId = remember(context) { readActivationDeviceId(context) }
    var licenseMessage by remember { mutableStateOf<String?>(null) }
    var trialMessage by remember { mutableStateOf<String?>(null) }
    var playlistMessage by remember { mutableStateOf<String?>(null) }
    // pin holds at most six digits because the field's onValueChange filters every edit.
    var pin by remember { mutableStateOf("") }
    // busy is used by the startup effect and by all three buttons, so this screen starts only one
    // action at a time.
    var busy by remember { mutableStateOf(false) }

    // These local suspend functions capture the state delegates, so each assignment to a message
    // updates the screen directly.
    suspend fun checkLicense() {
        // The progress text stays visible until checkActivation returns, and then the result text
        // replaces it.
        licenseMessage = "Vérification de la licence…"
        licenseMessage = when (val result = access.checkActivation()) {
            is ActivationResult.Success -> {
                // On success the gate is told access is granted, with the licence's expiry time.
                onAccessChanged(LicenseAccess(true, result.license.expiresAtMillis))
                "Licence active."
            }
            is ActivationResult.Failure -> {
                // A rejection has cleared the stored licence: the gate gets the state anew.
                if (result.licenseRejected) onAccessChanged(access.currentAccess(System.currentTimeMillis()))
                // The manager's message is shown as is, whether or not the access state was
                // refreshed.
                result.message
            }
        }
    }

    suspend fun checkTrial() {
        trialMessage = "Vérification de la période d’essai…"
        trialMessage = when (val result = access.checkTrialAccess()) {
            is TrialResult.Success -> {
                onTrialChanged(result.access)
                // Success with an inactive trial still reaches onTrialChanged before the no-trial
                // text is shown. For example, remainingDays 3 shows Essai actif : 3 jour(s)
                // restant(s).
                if (result.access.isActive) "Essai actif : ${result.access.remainingDays} jour(s) restant(s)."
                else "Aucune période d’essai active."
            }
            is TrialResult.Failure -> result.message
        }
    }

    // Keyed on access, a new manager restarts both checks and leaving composition cancels them.
    // checkTrial starts only after checkLicense returns, so the two never overlap.
    LaunchedEffect(access) {
        busy = true
        checkLicense()
        checkTrial()
        busy = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll lets the fixed 560dp column scroll when its content is taller than the
        // screen.
        Column(
            modifier = Modifier
                .width(560.dp)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.zaldebex_icon_uhd),
                contentDescription = null,
                modifier = Modifier.size(96.dp)
            )
            Text("Activation", color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("Identifiant de l’appareil", color = TextSecondary, fontSize = 14.sp)
            Text(deviceId, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The button handlers set busy themselves because the helpers do not, which keeps
                // the other buttons disabled while a check runs.
                Button(enabled = !busy, onClick = {
                    scope.launch { busy = true; checkLicense(); busy = false }
                }) { Text("Vérifier la licence") }
                OutlinedButton(enabled = !busy, onClick = {
                    scope.launch { busy = true; checkTrial(); busy = false }
                }) { Text("Vérifier l’essai") }
            }
            licenseMessage?.let { Text(it, color = TextSecondary) }
            trialMessage?.let { Text(it, color = TextSecondary) }

            // Non-digits are dropped before the cut to six characters. For example, typing
            // 12a3456789 leaves 123456.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(6) },
                label = { Text("Code PIN") },
                placeholder = { Text("PIN à 6 chiffres") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            // The PIN is sent as it stands, and its length is not checked here, so a shorter PIN
            // is sent too.
            OutlinedButton(enabled = !busy, onClick = {
                scope.launch {
                    busy = true
                    playlistMessage = when (val result = access.downloadManagedPlaylists(pin)) {
                        is ManagedPlaylistResult.Success -> {
                            // Playlists are stored only on success, before the count text is
                            // built. For example, two playlists show 2 playlist(s) récupérée(s).
                            access.storeManagedPlaylists(viewModel, result)
                            "${result.playlists.size} playlist(s) récupérée(s)."
                        }
                        is ManagedPlaylistResult.Failure -> result.message
                    }
                    busy = false
                }
            }) { Text("Récupérer les playlists") }
            playlistMessage?.let { Text(it, color = TextSecondary) }
        }
    }
}
