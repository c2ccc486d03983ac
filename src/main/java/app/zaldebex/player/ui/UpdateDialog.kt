/*
 * Shows the update offer in a TvWindow whose header follows the download state. While
 * downloadProgress is set it shows a bar and a percentage. Otherwise it shows errorMessage if
 * there is one. AppUpdateHost fills it from MainViewModel, and one remembered FocusRequester links
 * the footer buttons to the effect that gives back the focus.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * The update window: the new version, then the download's progress or its error, and the footer of
 * WindowFooterButtons classId 0 ("Plus tard", and "Télécharger et installer" or "Réessayer").
 */
@Composable
fun UpdateDialog(
    versionName: String,
    downloadProgress: Int?,
    errorMessage: String?,
    onLater: () -> Unit,
    onDownload: () -> Unit,
) {
    // Remembered, so the effect and WindowFooterButtons keep sharing the same requester across
    // recompositions.
    val requester = remember { FocusRequester() }
    // The buttons come back after a download; the primary one takes the focus again.
    LaunchedEffect(downloadProgress == null) {
        if (downloadProgress == null) requester.requestFocusSafely()
    }
    TvWindow(
        "Mise à jour",
        "Version $versionName disponible",
        onLater,
        icon = Icons.Filled.SystemUpdate,
        header = {
            if (downloadProgress != null) {
                // The progress is read as a percentage: 45 gives a bar filled to 0.45 and the
                // label "Téléchargement… 45 %".
                LinearProgressIndicator(progress = { downloadProgress / 100f }, Modifier.fillMaxWidth(), color = TvC.Cyan)
                Text("Téléchargement… $downloadProgress %", color = TvC.Soft, fontSize = 14.sp)
            } else if (errorMessage != null) {
                Text(errorMessage, color = WgmDanger, fontSize = 14.sp)
            }
        },
        footer = { WindowFooterButtons(downloadProgress, onLater, errorMessage, onDownload, requester)(this) },
    )
}

/** Shows [UpdateDialog] over every screen while the view model holds a newer release. */
@Composable
fun AppUpdateHost(viewModel: MainViewModel) {
    // While no release is held, this returns early and nothing is composed.
    val release = viewModel.availableUpdate ?: return
    UpdateDialog(
        release.versionName,
        viewModel.updateProgress,
        viewModel.updateError,
        viewModel::dismissUpdate,
        WindowActions(0x3, viewModel, release),
    )
}
