/*
 * Handles D-pad keys for the catch-up day picker and returns true when a key is consumed. Up and
 * down move the selected day within CatchupDayOffsets, Left is swallowed, and Right moves focus to
 * the requester. Any other key is passed to the fallback, whose result is returned.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.vod.requestFocusSafely

internal class CatchupKeyHandler(
    private val dayIndex: Int,
    private val onDayChange: Function1<Int, Unit>,
    private val requester: FocusRequester,
    private val fallback: Function1<Int, Boolean>
) : Function2<Int, Int, Boolean> {
    override fun invoke(keyCode: Int, action: Int): Boolean {
        // D-pad up, down, left, right
        // Up and down act on key down only (action 0), as Right does; their key-up is consumed.
        if (action != 0 && (keyCode == 19 || keyCode == 20)) return true
        when (keyCode) {
            19 -> {
                // At the first day (index 0) Up changes nothing but is still consumed.
                if (dayIndex > 0) onDayChange.invoke(dayIndex - 1)
                return true
            }
            20 -> {
                // At CatchupDayOffsets.lastIndex Down changes nothing but is still consumed.
                if (dayIndex < CatchupDayOffsets.lastIndex) onDayChange.invoke(dayIndex + 1)
                return true
            }
            21 -> {
                // Left is consumed on both key down and key up and does nothing.
                return true
            }
            22 -> {
                if (action == 0) requestFocusSafely(requester)
                return true
            }
            else -> return fallback.invoke(keyCode)
        }
    }
}
