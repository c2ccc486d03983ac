/*
 * A suspend action that waits one or two frames, chosen by variant, then asks gridFocusRequester
 * for focus. If the requester is not attached yet, the failure is swallowed.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * requestFocus throws IllegalStateException if the requester is not attached to a focus target;
 * the failure is ignored and focus stays put.
 */
private fun FocusRequester.requestFocusSafely() {
    try {
        requestFocus()
    } catch (_: IllegalStateException) {
    }
}

/**
 * Waits for one or two frames so the target is laid out, then moves focus to it.
 */
class GuideGridFocusEffect(
    private val gridFocusRequester: FocusRequester,
    private val variant: Int,
) {
    suspend operator fun invoke() {
        // Variant is compared only here. Any value outside the listed set, negatives included,
        // gets two frames.
        when (variant) {
            // Variants that only need a single frame.
            0, 1, 4, 8, 9, 13, 14 -> {
                withFrameNanos { }
            }
            // All other variants wait for two frames.
            else -> {
                // Empty frame callbacks only suspend until the next frame.
                withFrameNanos { }
                withFrameNanos { }
            }
        }
        // Focus is requested after the wait, so the target has been through at least one layout
        // pass.
        gridFocusRequester.requestFocusSafely()
    }
}
