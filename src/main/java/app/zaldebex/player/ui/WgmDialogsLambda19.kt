package app.zaldebex.player.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.`Renderer$_CC`

import app.zaldebex.player.ui.main.TvHomeCKt

import kotlin.ExceptionsKt

/**
 * Shared lambda: recomposes a card (0), handles D-pad keys for an index list (1)
 * or recomposes the logo (2).
 */
class WgmDialogsLambda19 private constructor(first: Any, second: Any, val classId: Int, val flags: Int) :
    Function2<Any?, Any?, Any?> {
    val first = first
    val second = second

    /**
     * Each constructor orders first and second to match the casts in invoke; the logo form stores
     * the modifier first and the path second.
     */
    constructor(modifier: Modifier, content: ComposableLambdaImpl, changed: Int) : this(modifier, content, 0, changed)

    /**
     * For the key handler, flags holds the list size, used as the upper bound for the index.
     */
    constructor(count: Int, focusRequester: FocusRequester, indexState: MutableIntState) : this(focusRequester, indexState, 1, count)

    constructor(svgPath: String, modifier: Modifier, changed: Int) : this(modifier, svgPath, 2, changed)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        var handled = true
        when (classId) {
            0 -> {
                // Setting bit 0 of the changed flags forces the restarted call to recompose
                // instead of skipping.
                WgmDialogsKt.WgmCard(
                    first as Modifier,
                    second as ComposableLambdaImpl,
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(flags or 1),
                )
                return Unit
            }
            1 -> {
                val focusRequester = first as FocusRequester
                val indexState = second as MutableIntState
                val keyCode = p1 as Int
                val action = p2 as Int
                // D-pad up/down move the index, left hands focus back; returns whether the key was consumed.
                when (keyCode) {
                    19 -> {
                        val state = indexState as ParcelableSnapshotMutableIntState
                        // The index stays within 0 to count - 1; at either end the key is still
                        // consumed, so focus does not leave the list. With count 0, down never
                        // moves.
                        if (state.intValue > 0) {
                            `Renderer$_CC`.m(state, -1)
                        }
                    }
                    20 -> {
                        val state = indexState as ParcelableSnapshotMutableIntState
                        if (state.intValue < flags - 1) {
                            `Renderer$_CC`.m(state, 1)
                        }
                    }
                    // Focus moves only on key down (action 0), so the matching key up does not
                    // request it again.
                    21 -> if (action == 0) {
                        ExceptionsKt.requestFocusSafely(focusRequester)
                    }
                    22 -> {}
                    else -> handled = false
                }
                return handled
            }
            else -> {
                TvHomeCKt.SharpLogo(
                    second as String,
                    first as Modifier,
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(flags or 1),
                )
                return Unit
            }
        }
    }

}
