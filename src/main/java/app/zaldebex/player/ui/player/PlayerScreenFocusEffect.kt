/*
 * Moves focus to the live bar for live streams or to the play button otherwise, once the controls
 * are visible, a bar-focus request is pending and the recall view is hidden, then clears the
 * request.
 */
package app.zaldebex.player.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.vod.requestFocusSafely

// Effect : focus for player controls bar when controls become visible
@Composable
fun PlayerScreenFocusEffect(
    isLive: Boolean,
    liveBarFocusRequester: FocusRequester,
    playButtonFocusRequester: FocusRequester,
    showPlayerControls: MutableState<Boolean>,
    requestPlayerBarFocus: MutableState<Boolean>,
    showRecall: MutableState<Boolean>
) {
    // Keyed only on the two flags, so a change to showRecall alone does not re-run the check.
    LaunchedEffect(showPlayerControls.value, requestPlayerBarFocus.value) {
        if (showPlayerControls.value && requestPlayerBarFocus.value && !showRecall.value) {
            if (isLive) {
                requestFocusSafely(liveBarFocusRequester)
            } else {
                requestFocusSafely(playButtonFocusRequester)
            }
            requestPlayerBarFocus.value = false
        }
    }
}
