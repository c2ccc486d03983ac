/*
 * D-pad focus helpers for TV screens. tvZone combines a FocusRequester, a ConfirmLatch and key
 * handling on one element, so OK confirms only on a release that follows a press seen while
 * focused, and losing focus clears the latch. onTap and requestFocusSafely let touch move focus
 * without crashing when a requester is not attached. keepVisible scrolls a lazy list by the
 * smallest amount that shows a target item fully.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Zones of the showcase browser. The order is read by ordinal: 0 top, 1 row, 2 hero, 3 chips.
 */
enum class ShowZone { TOP, ROW, HERO, CHIPS }

/**
 * Pairs the OK key's press and release inside one zone: the release confirms only after a press
 * seen here, so the release of the press that opened a screen does not confirm in it.
 */
class ConfirmLatch {
    /**
     * Set on OK key-down in tvZone, and cleared on OK key-up or when the zone loses focus.
     */
    var pressed: Boolean = false
}

/**
 * The D-pad centre and both Enter keys all count as OK.
 */
private fun isConfirmKey(key: Key): Boolean =
    key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

/**
 * A focusable D-pad zone: reports its focus, confirms on OK (press then release, [onConfirm], else
 * [onClick]), runs [onClick] (else [onConfirm]) on a tap, and hands every other key press to
 * [onKey], which answers whether it used the key.
 */
fun Modifier.tvZone(
    requester: FocusRequester,
    latch: ConfirmLatch,
    onFocusChanged: (Boolean) -> Unit,
    onClick: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null,
    onKey: (Key, KeyEvent) -> Boolean = { _, _ -> false },
): Modifier {
    // Confirm prefers onConfirm and tap prefers onClick, each falling back to the other. With both
    // null, OK is still consumed but does nothing, and no tap handler is added.
    val confirm = onConfirm ?: onClick
    val tap = onClick ?: onConfirm
    return this
        .focusRequester(requester)
        .onFocusChanged {
            // Clearing on focus loss stops a press made in one zone from confirming on release in
            // the zone focus moved to.
            if (!it.hasFocus) latch.pressed = false
            onFocusChanged(it.hasFocus)
        }
        .onKeyEvent { event ->
            when {
                // OK events are always consumed here, so onKey never sees them and they do not
                // reach parent handlers.
                isConfirmKey(event.key) && event.type == KeyEventType.KeyDown -> {
                    latch.pressed = true
                    true
                }
                isConfirmKey(event.key) && event.type == KeyEventType.KeyUp -> {
                    val wasPressed = latch.pressed
                    latch.pressed = false
                    // A key-up with no matching key-down, such as the release of the press that
                    // opened this screen, is swallowed without confirming.
                    if (wasPressed) confirm?.invoke()
                    true
                }
                // Only key-down of other keys reaches onKey, and its answer decides whether the
                // event is consumed. Key-up of other keys falls through unconsumed.
                event.type == KeyEventType.KeyDown -> onKey(event.key, event)
                else -> false
            }
        }
        .then(
            if (tap != null) {
                // Focus is requested before the action, so a touched element becomes the current
                // D-pad zone.
                Modifier.onTap {
                    requester.requestFocusSafely()
                    tap()
                }
            } else {
                Modifier
            },
        )
        .focusable()
}

/**
 * Runs [onClick] on a tap (touch or mouse), without making the element focusable.
 */
fun Modifier.onTap(onClick: () -> Unit): Modifier =
    pointerInput(onClick) { detectTapGestures { onClick() } }

/**
 * requestFocus throws IllegalStateException when the requester is not attached to a focus
 * target; the failure is ignored and focus stays put.
 */
fun FocusRequester.requestFocusSafely() {
    try {
        requestFocus()
    } catch (_: IllegalStateException) {
    }
}

/**
 * The JVM name avoids a clash with the extension above, which compiles to a static method with the
 * same signature.
 */
@JvmName("requestFocusSafelyOn")
fun requestFocusSafely(requester: FocusRequester) = requester.requestFocusSafely()

/**
 * Scrolls [state] the least needed so that item [index] is wholly in view.
 */
suspend fun keepVisible(index: Int, state: LazyListState) {
    // Negative indices are ignored, so a "nothing selected" value leaves the list where it is.
    if (index < 0) return
    val info = state.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == index }
    when {
        item == null -> {
            // With no visible items at all, first defaults to 0.
            val first = info.visibleItemsInfo.firstOrNull()?.index ?: 0
            if (index < first) {
                // For a target above the viewport, putting it at the top edge is already the least
                // movement.
                state.scrollToItem(index)
            } else {
                // Bring it in at the end: scroll to it, then back by what fits before it.
                state.scrollToItem(index)
                val shown = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                if (shown != null) {
                    // room is the free space after the item once it sits at the top. Example:
                    // viewport end 1000, item size 200 at offset 0 gives room 800, and scrolling
                    // back 800 puts it flush with the bottom. The list may stop short at its
                    // start.
                    val room = state.layoutInfo.viewportEndOffset - shown.size - shown.offset
                    if (room > 0) state.scrollBy(-room.toFloat())
                }
            }
        }
        // Cut off at the top: the negative gap scrolls up just enough. For example, offset -30
        // with start 0 scrolls by -30.
        item.offset < info.viewportStartOffset -> state.scrollBy((item.offset - info.viewportStartOffset).toFloat())
        // Cut off at the bottom: scroll down by the overflow, so offset 900, size 200 and end 1000
        // scroll by 100. A fully visible item matches no branch, and nothing moves.
        item.offset + item.size > info.viewportEndOffset ->
            state.scrollBy((item.offset + item.size - info.viewportEndOffset).toFloat())
    }
}
