/*
 * Shows the info sheet. A focus requester and a focused flag are remembered so both survive
 * recomposition, and then handed with every display argument to a WgmInfoSheetBody that is invoked
 * straight away. On first composition focus is asked for on the close button, which the body tags
 * with that requester. Back is intercepted only while onClose is non-null.
 */
package app.zaldebex.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.vod.requestFocusSafely

/** One label and value row of the info sheet. */
data class InfoLine(val label: String, val value: String)

/**
 * The information sheet over the player or a screen (body in
 * [WgmInfoSheetBody]); its "Fermer" button takes the focus, and it and
 * Back call [onClose].
 */
@Composable
fun WgmInfoSheet(
    title: String?,
    onClose: (() -> Unit)?,
    subtitle: String? = null,
    imageUrl: String? = null,
    tags: List<String> = emptyList(),
    isLive: Boolean = false,
    progress: Float? = null,
    description: String? = null,
    infoLines: List<InfoLine> = emptyList(),
) {
    val focusRequester = remember { FocusRequester() }
    val focused = remember { mutableStateOf(false) }
    BackHandler(enabled = onClose != null) { onClose?.invoke() }
    WgmInfoSheetBody(
        tags, isLive, progress, focusRequester, onClose, imageUrl, subtitle, title, description, infoLines, focused,
    )()
    /**
     * Keyed on Unit, this runs once while the sheet stays composed, after the body has been
     * composed. Later recompositions do not pull focus back to the button.
     */
    LaunchedEffect(Unit) { focusRequester.requestFocusSafely() }
}
