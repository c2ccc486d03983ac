/*
 * Packs three callbacks into one class chosen by classId. The composable invoke redraws WgmCard or
 * SharpLogo with its stored arguments. The (Int, Int) -> Boolean invoke handles keys for a list
 * whose selected index lives in a MutableIntState. Each public constructor fixes classId and
 * places its arguments in first and second so the casts in the matching branch succeed. flags
 * carries either change bits or the list size.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.ui.main.SharpLogo
import app.zaldebex.player.ui.vod.requestFocusSafely
import androidx.compose.runtime.Updater

/**
 * Shared lambda: recomposes a card (0), handles D-pad keys for an index list (1)
 * or recomposes the logo (2).
 */
class WgmKitCallbacks private constructor(first: Any, second: Any, val classId: Int, val flags: Int) :
    (Int, Int) -> Boolean {
    /**
     * Both slots are held as Any, and each branch casts them back to the types its constructor
     * stored.
     */
    val first = first
    val second = second

    /**
     * Each constructor orders first and second to match the casts in invoke; the logo form stores
     * the modifier first and the path second.
     */
    constructor(modifier: Modifier, content: @Composable () -> Unit, changed: Int) : this(modifier, content, 0, changed)

    /**
     * For the key handler, flags holds the list size, used as the upper bound for the index.
     */
    constructor(count: Int, focusRequester: FocusRequester, indexState: MutableIntState) : this(focusRequester, indexState, 1, count)

    constructor(svgPath: String, modifier: Modifier, changed: Int) : this(modifier, svgPath, 2, changed)

    /**
     * Classes 0 and 2 re-run the card or the logo with the captured arguments.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // classId 1 is a key handler only, so its composable form draws nothing. Any id other than
        // 0 and 1 is drawn as the logo.
        when (classId) {
            0 -> WgmCard(first as Modifier, second as @Composable () -> Unit)
            1 -> {}
            else -> SharpLogo(second as String, first as Modifier)
        }
    }

    /**
     * Only classId 1 handles keys. The card and logo forms return false, so every key passes on.
     */
    override fun invoke(keyCode: Int, action: Int): Boolean {
        var handled = true
        when (classId) {
            1 -> {
                val focusRequester = first as FocusRequester
                val indexState = second as MutableIntState
                // D-pad up/down move the index, left hands focus back; returns whether the key was consumed.
                when (keyCode) {
                    19 -> {
                        val state = indexState
                        // The index stays within 0 to count - 1; at either end the key is still
                        // consumed, so focus does not leave the list. With count 0, down never
                        // moves.
                        if (state.intValue > 0) {
                            state.intValue += -1
                        }
                    }
                    20 -> {
                        val state = indexState
                        // With count 3 and index 1, down moves to 2. A further press finds 2 < 2
                        // false and leaves it at 2.
                        if (state.intValue < flags - 1) {
                            state.intValue += 1
                        }
                    }
                    // Focus moves only on key down (action 0), so the matching key up does not
                    // request it again.
                    21 -> if (action == 0) {
                        requestFocusSafely(focusRequester)
                    }
                    // Key 22 is consumed without changing the index or focus.
                    22 -> {}
                    else -> handled = false
                }
                // handled stays true for the four listed keys and is false only for any other key.
                return handled
            }
            else -> return false
        }
    }

}
