package app.zaldebex.player.utils

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zaldebex.player.ui.MainViewModel

/**
 * The licence gate at start: both states are first filled from what is stored (the licence in
 * settings, the trial in the "zaldebex_identity" preferences), which ends the startup screen.
 * A stored access that is still active is then checked with the server, which may take it back
 * (a rejected licence is cleared, an ended trial stored as inactive). With nothing active the
 * activation screen shows and runs its own checks.
 */
suspend fun ActivationManager.start(
    context: Context,
    viewModel: MainViewModel,
    licenseAccess: MutableState<LicenseAccess?>,
    trialAccess: MutableState<TrialAccess?>,
) {
    licenseAccess.value = currentAccess(System.currentTimeMillis())
    trialAccess.value = readTrialAccess(context)

    if (licenseAccess.value?.isActive == true) {
        val result = checkActivation()
        // A failure that is not a rejection (no network, server error) keeps the stored licence.
        if (result is ActivationResult.Success || (result is ActivationResult.Failure && result.licenseRejected)) {
            licenseAccess.value = currentAccess(System.currentTimeMillis())
            trialAccess.value = readTrialAccess(context)
        }
    }
    if (trialAccess.value?.isActive == true) {
        when (val result = checkTrialAccess()) {
            is TrialResult.Success -> trialAccess.value = result.access
            is TrialResult.Failure -> Unit
        }
    }
}
