/*
 * Moves a selection index held in caller state in response to raw key codes, and can send focus
 * elsewhere through requester. It keeps no state of its own: each call reads and writes
 * selectedIndex, so whoever reads that state recomposes. list is read only for its size.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * A key handler that returns true when the key is consumed. All three classId branches behave
 * the same, and lastIndex equals size - 1.
 */
internal class IndexKeyHandler(
    private val list: List<*>,
    private val requester: FocusRequester,
    private val selectedIndex: MutableIntState,
    private val classId: Int
) : (Int, Int) -> Boolean {
    
    override fun invoke(keyCode: Int, action: Int): Boolean {
        when (classId) {
            0x0 -> {
                // The stepping keys ignore action, so every call with them moves the index once if
                // the bound allows.
                when (keyCode) {
                    // Steps back but never below 0. The key is consumed even at the edge.
                    0x15 -> {
                        // Example: index 3 becomes 2, and index 0 stays 0.
                        if (selectedIndex.intValue > 0) selectedIndex.intValue--
                        return true
                    }
                    // Steps forward but never past the last item. On an empty list lastIndex
                    // is -1, so the index never moves.
                    0x16 -> {
                        if (selectedIndex.intValue < list.lastIndex) selectedIndex.intValue++
                        return true
                    }
                    0x13 -> {
                        // Focus moves only for action 0. Other actions of this key are still
                        // consumed.
                        if (action == 0x0) {
                            // The index is left as it is; only focus moves to requester.
                            requester.requestFocusSafely()
                        }
                        return true
                    }
                    // This key is consumed with no effect. Every other key returns false and
                    // is passed on.
                    0x14 -> return true
                    else -> return false
                }
            }
            // The bounds match branch 0. With 4 items, size - 1 is 3; with 0 items it is -1, so
            // the next key never moves the index.
            0x1 -> {
                when (keyCode) {
                    0x15 -> {
                        if (selectedIndex.intValue > 0) selectedIndex.intValue--
                        return true
                    }
                    0x16 -> {
                        if (selectedIndex.intValue < list.size - 0x1) selectedIndex.intValue++
                        return true
                    }
                    0x13 -> {
                        if (action == 0x0) {
                            requester.requestFocusSafely()
                        }
                        return true
                    }
                    0x14 -> return true
                    else -> return false
                }
            }
            else -> {
                // Any classId other than 0 or 1, negative values included, runs this branch.
                when (keyCode) {
                    0x15 -> {
                        if (selectedIndex.intValue > 0) selectedIndex.intValue--
                        return true
                    }
                    0x16 -> {
                        if (selectedIndex.intValue < list.size - 0x1) selectedIndex.intValue++
                        return true
                    }
                    0x13 -> {
                        if (action == 0x0) {
                            requester.requestFocusSafely()
                        }
                        return true
                    }
                    0x14 -> return true
                    else -> return false
                }
            }
        }
    }
}
