/*
 * Runs the learning window's action for kind when invoked. A kind with no branch does nothing.
 */
package app.zaldebex.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Actions of the remote-key window, built on the activity. Kind 7 is its "Effacer" button: the
 * learned codes are cleared and the learning starts again from the first key, with the start
 * cursor shown.
 */
internal class ColorKeyWindowActions(
    private val activity: MainActivity,
    private val showStartCursor: MutableState<Boolean>,
    private val startCursor: MutableIntState,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            7 -> {
                // The codes are cleared before the cursor resets, so learning restarts at key 0
                // with no code kept.
                activity.clearColorKeys()
                startCursor.intValue = 0
                showStartCursor.value = true
            }
        }
    }
}
