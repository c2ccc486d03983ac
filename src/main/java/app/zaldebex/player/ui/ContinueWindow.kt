/*
 * Composes the resume window. It keeps card, action and focus-zone selection in remembered state
 * and derives the clamped index and the selected item from it. It hands all of that to
 * ContinueWindowBody, which draws the screen and handles the arrows. The outer box intercepts only
 * the yellow key and passes it to WindowBodiesAndKeys with onRemove.
 */
package app.zaldebex.player.ui

import android.view.KeyEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onKeyEvent
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * The "Continuer" window: the started titles in a row and the action bar of the selected one
 * (body in [ContinueWindowBody]). OK resumes, the second action plays from the start, the yellow key
 * removes the selected title from the list.
 */
@Composable
fun ContinueWindow(
    items: List<WatchHistoryItem>,
    onClose: () -> Unit,
    onResume: (WatchHistoryItem) -> Unit,
    onRestart: (WatchHistoryItem) -> Unit,
    onRemove: (WatchHistoryItem) -> Unit,
) {
    val selectedCard = remember { mutableIntStateOf(0) }
    val selectedAction = remember { mutableIntStateOf(0) }
    val focusZone = remember { mutableStateOf("cards") }
    val firstCardRequester = remember { FocusRequester() }
    val actionRequester = remember { FocusRequester() }
    val cardLatch = remember { ConfirmLatch() }
    val actionLatch = remember { ConfirmLatch() }
    // The list can shrink under the index (a title removed), so it is read clamped.
    val index = selectedCard.intValue.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    val item = items.getOrNull(index)
    // Runs once when the window enters composition. It puts focus on the card row or, when there
    // are no items, on the empty-state box.
    LaunchedEffect(Unit) { requestFocusSafely(firstCardRequester) }
    Box(
        Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                // The yellow key removes the selected title (WindowBodiesAndKeys kind 2); the zones
                // handle the arrows themselves.
                val native = event.nativeKeyEvent
                if (native.keyCode != KeyEvent.KEYCODE_PROG_YELLOW) return@onKeyEvent false
                WindowBodiesAndKeys(items, actionRequester, item, selectedCard, onRemove)(native.keyCode, native.action) as Boolean
            }
    ) {
        ContinueWindowBody(
            items, firstCardRequester, cardLatch, item,
            { WindowActions(0x0, it, onResume)() },
            { selectedAction.intValue = 0 },
            actionRequester, actionLatch,
            { WindowActions(0x0, it, onRestart)() },
            focusZone, selectedCard, index, selectedAction, 0,
        )()
    }
}
