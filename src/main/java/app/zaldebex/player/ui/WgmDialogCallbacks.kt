/*
 * Packs the arguments of one of four UI pieces into five untyped slots plus classId, so one class
 * can act as a composable body or as a key handler. Each secondary constructor fixes its classId.
 * The composable invoke rebuilds the code dialog, the confirm dialog or a search result row from
 * the slots. The two-argument invoke handles keys only for classId 2 and tells the caller whether
 * the key was consumed. A slot that holds the wrong type throws ClassCastException when it is
 * cast.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.ui.epg.TvDayOffsets
import app.zaldebex.player.ui.vod.SearchResult
import app.zaldebex.player.ui.vod.SearchResultRow
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * Shared lambda: recomposes the code dialog (0), the confirm dialog (1) or a search
 * result row (3), or handles D-pad keys of the day selector (2).
 */
class WgmDialogCallbacks private constructor(
    first: Any,
    second: Boolean,
    third: Any,
    fourth: Any,
    fifth: Any,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The meaning of each slot depends on classId; second is the only typed slot and holds the one
     * Boolean argument of every constructor.
     */
    val first = first
    val second = second
    val third = third
    val fourth = fourth
    val fifth = fifth

    /**
     * Each constructor stores its arguments in a slot order specific to its classId, which the
     * matching branch of invoke casts back; the two must change together.
     */
    constructor(
        downRequester: FocusRequester,
        dayIndex: MutableIntState,
        onDaySelected: Function1<Int, Unit>,
        leftExitEnabled: Boolean,
        leftRequester: FocusRequester
    ) : this(onDaySelected, leftExitEnabled, dayIndex, leftRequester, downRequester, 2)

    /**
     * The changed argument of the composable constructors is not stored; invoke passes fixed flag
     * values instead.
     */
    constructor(
        result: SearchResult,
        focused: Boolean,
        modifier: Modifier,
        onClick: Function0<Unit>,
        onLongClick: Function0<Unit>,
        changed: Int
    ) : this(result, focused, onClick, onLongClick, modifier, 3)

    /**
     * Confirm dialog: onDismiss goes to first, highlighted to second, onConfirm to third, title to
     * fourth and message to fifth.
     */
    constructor(
        title: String,
        onConfirm: Function0<Unit>,
        onDismiss: Function0<Unit>,
        message: String,
        highlighted: Boolean,
        changed: Int
    ) : this(onDismiss, highlighted, onConfirm, title, message, 1)

    /**
     * Code dialog: onSubmit goes to first, enabled to second, onDismiss to third, title to fourth
     * and onChange to fifth.
     */
    constructor(
        onSubmit: Function1<String, Unit>,
        onDismiss: Function0<Unit>,
        title: String,
        enabled: Boolean,
        onChange: Function1<String, Unit>,
        changed: Int
    ) : this(onSubmit, enabled, onDismiss, title, onChange, 0)

    /**
     * Classes 0, 1 and 3 re-run the code dialog, the confirm dialog or the search result row
     * with the captured arguments.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                WgmCodeDialog(
                    first as Function1<String, Unit>,
                    third as Function0<Unit>,
                    fourth as String,
                    second,
                    fifth as Function1<String, Unit>,
                )
            }
            1 -> {
                WgmConfirmDialog(
                    fourth as String,
                    third as Function0<Unit>,
                    first as Function0<Unit>,
                    fifth as String,
                    second,
                )
            }
            // Class 2 is a key handler only and draws nothing when composed.
            2 -> {}
            else -> {
                // Only the search-result constructor gives classId 3, and the primary constructor
                // is private, so this branch serves only that class.
                SearchResultRow(
                    first as SearchResult,
                    second,
                    fifth as Modifier,
                    third as Function0<Unit>,
                    fourth as Function0<Unit>,
                )
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Starts as consumed. Only an unknown key, or left at the first day while second is false,
        // clears it.
        var handled = true
        when (classId) {
            2 -> {
                val downRequester = fifth as FocusRequester
                val dayIndex = third as MutableIntState
                val onDaySelected = first as Function1<Int, Unit>
                val leftRequester = fourth as FocusRequester
                // p1 must be the Int key code and p2 the Int key action, or these casts throw.
                val keyCode = p1 as Int
                val action = p2 as Int
                // D-pad left/right step through the days; returns whether the key was consumed.
                when (keyCode) {
                    // Up is consumed with no effect; down hands focus to downRequester on key down
                    // only.
                    19 -> {}
                    20 -> if (action == 0) {
                        requestFocusSafely(downRequester)
                    }
                    21 -> {
                        // The index is written before onDaySelected runs, so the callback and any
                        // reader of dayIndex see the new day. At the first day, left propagates
                        // when leftExitEnabled is false and otherwise moves focus to leftRequester
                        // on key down.
                        if (dayIndex.intValue > 0) {
                            // For example, from day 2 a left press stores 1 and then passes 1 to
                            // onDaySelected.
                            val index = dayIndex.intValue - 1
                            dayIndex.intValue = index
                            onDaySelected.invoke(index)
                        } else if (!second) {
                            handled = false
                        } else if (action == 0) {
                            requestFocusSafely(leftRequester)
                        }
                    }
                    22 -> {
                        // The upper bound is the last index of TvDayOffsets: with N offsets, right
                        // stops at N - 1 and the key is still consumed there.
                        if (dayIndex.intValue < TvDayOffsets.lastIndex) {
                            // For example, from day 0 a right press stores 1 and then passes 1 to
                            // onDaySelected.
                            val index = dayIndex.intValue + 1
                            dayIndex.intValue = index
                            onDaySelected.invoke(index)
                        }
                    }
                    else -> handled = false
                }
                return handled
            }
            else -> return false
        }
    }

}
