package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * Key handler for the row list: moves [cursor] with D-pad up/down, pages by six with
 * page/channel up/down and hands focus to the neighbouring panes on left/right.
 * Returns whether the key was consumed.
 */
class TvCatchupChannelKeyHandler(
    val rows: List<*>,
    val aboveFocus: FocusRequester,
    val canMoveRight: Boolean,
    val nextPaneFocus: FocusRequester,
    val cursor: MutableIntState,
    val canMoveLeft: Boolean,
    val previousPaneFocus: FocusRequester,
    val nextPaneCursor: MutableIntState,
) : (Int, Int) -> Boolean {

    override fun invoke(keyCode: Int, repeatCount: Int): Boolean {
        // lastIndex is -1 for an empty list, so down never moves and the page keys do nothing.
        val lastIndex = rows.size - 1
        when (keyCode) {
            // DPAD_UP: step up, or leave the list upwards from the top row
            19 -> {
                // On the top row or an empty list, up tries to leave upwards, but only on the
                // first press, so a held key stops at the top instead of jumping out.
                if (cursor.intValue > 0 && lastIndex >= 0) {
                    cursor.intValue = cursor.intValue - 1
                } else if (repeatCount == 0) {
                    requestFocusSafely(aboveFocus)
                }
            }
            // DPAD_DOWN
            20 -> {
                if (cursor.intValue < lastIndex) {
                    cursor.intValue = cursor.intValue + 1
                }
            }
            // DPAD_LEFT
            21 -> {
                // Unhandled left returns false so an outer handler can take it; a repeat while
                // left is allowed is still consumed.
                if (!canMoveLeft) return false
                if (repeatCount == 0) {
                    requestFocusSafely(previousPaneFocus)
                }
            }
            // DPAD_RIGHT
            22 -> {
                if (repeatCount == 0 && canMoveRight) {
                    // The next pane's cursor is reset to 0 before it gets focus, so it always
                    // opens on its first row.
                    nextPaneCursor.intValue = 0
                    requestFocusSafely(nextPaneFocus)
                }
            }
            // PAGE_UP, CHANNEL_UP
            92, 166 -> {
                if (lastIndex >= 0) {
                    // Example: cursor 4 → 0 rather than -2.
                    cursor.intValue = (cursor.intValue - 6).coerceAtLeast(0)
                }
            }
            // PAGE_DOWN, CHANNEL_DOWN
            93, 167 -> {
                if (lastIndex >= 0) {
                    // Example: cursor 10 with lastIndex 12 → 12.
                    cursor.intValue = (cursor.intValue + 6).coerceAtMost(lastIndex)
                }
            }
            else -> return false
        }
        // Every handled key is consumed even when nothing moved, such as down on the last row or
        // right with canMoveRight false.
        return true
    }
}
