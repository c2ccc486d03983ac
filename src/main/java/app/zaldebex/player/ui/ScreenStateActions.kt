/*
 * Packs several screen actions into one no-argument callback: a constructor stores up to four
 * values and a branch id, and invoke casts the values back and runs that branch. The branches
 * cover opening history items, the exit on a second Back, category selection, drawer and overlay
 * toggles, popup action lists and filter focus. State objects are read when invoke runs, not when
 * the action is built.
 */
package app.zaldebex.player.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import app.zaldebex.player.MainActivity
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.epg.backToCategories
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * Four untyped slots plus classId. Each branch casts the slots to its own types, so a wrong
 * slot order throws ClassCastException only when invoked.
 */
internal class ScreenStateActions(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val classId: Int
) : () -> Unit {
    
    /**
     * Sets classId 3. state2 is stored in third and state1 in fourth. Branch 3 reads fourth
     * before third, so backToCategories gets the arguments in this constructor's order.
     */
    constructor(
        list: List<*>,
        state: MutableState<*>,
        state1: MutableIntState,
        state2: MutableState<*>
    ) : this(list, state, state2, state1, 0x3)
    
    /**
     * Stores o in first, state1 in second, state2 in third and state in fourth. The branch
     * comes from i.
     */
    constructor(
        state: MutableIntState,
        o: Any?,
        state1: MutableState<*>,
        state2: MutableState<*>,
        i: Int
    ) : this(o, state1, state2, state, i)
    
    /**
     * Sets classId 7. function1 goes into first, so branch 7 builds the list as function1,
     * function2, function3.
     */
    constructor(
        function: (Any?) -> Unit,
        function1: () -> Unit,
        function2: () -> Unit,
        function3: () -> Unit
    ) : this(function1, function, function2, function3, 0x7)
    
    override fun invoke() {
        // Ids 9 and above, and negative ids, reach the popup-index branch.
        when (classId) {
            0x0 -> {
                // first may be null; the two handlers and the tab state must be present.
                val item = first as WatchHistoryItem?
                val watchHistoryFunction = second as (WatchHistoryItem) -> Unit
                val movieFunction = third as (WatchHistoryItem) -> Unit
                // The tab is read when the action runs, so the handler follows the tab shown at
                // that moment.
                val selectedTab = fourth as MutableIntState
                item?.let {
                    // Tab 0 goes to the watch-history handler and any other tab to the movie
                    // handler. A null item does nothing.
                    if (selectedTab.intValue == 0) {
                        watchHistoryFunction(it)
                    } else {
                        movieFunction(it)
                    }
                }
            }
            0x1 -> {
                val navController = first as NavHostController
                val activity = second as MainActivity?
                val context = third as Context
                // A successful pop leaves backPressedAt unchanged, so a press time stored earlier
                // can still count toward exiting once at the root.
                val backPressedAt = fourth as MutableLongState
                // The exit check applies only when the back stack cannot pop. A second press
                // within 2000 ms exits. For example, presses at 10000 and 11500 ms exit, while
                // 10000 and 12500 ms only store the new time and show the toast again.
                if (!navController.popBackStack()) {
                    val currentTime = System.currentTimeMillis()
                    // The test is <=, so presses exactly 2000 ms apart still exit. If
                    // backPressedAt starts at 0, the first press falls far outside the window.
                    if (currentTime - backPressedAt.longValue <= 2000L) {
                        // With a null activity the second press does nothing.
                        activity?.finishAndRemoveTask()
                    } else {
                        // Storing this press restarts the window, so the next press gets 2000 ms
                        // from now.
                        backPressedAt.longValue = currentTime
                        AppNotice.makeText(
                            context,
                            "Appuyez encore sur Retour pour quitter",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // Selection runs first and focus is requested after it, so focus moves once the
            // callback has returned.
            0x2 -> {
                val rubrics = first as List<Category>
                val onChannelSelected = second as (Category) -> Unit
                val focusRequester = third as FocusRequester
                // A negative index also gives null from getOrNull, so only the focus request
                // happens.
                val listIndex = fourth as MutableIntState
                // An index past the end skips the selection, but focus is still requested.
                rubrics.getOrNull(listIndex.intValue)?.let { onChannelSelected(it) }
                focusRequester.requestFocusSafely()
            }
            0x3 -> {
                // Branch 3 only forwards the slots; whatever it changes happens inside
                // backToCategories.
                backToCategories(
                    first as List<Category>,
                    second as MutableState<String?>,
                    fourth as MutableIntState,
                    third as MutableState<Boolean>
                )
            }
            0x4 -> {
                val shouldRequestHomeFocus = first as State<Boolean>
                val onBackFallback = second as State<() -> Unit>
                val shouldRequestDrawer = third as MutableState<Boolean>
                val drawerOpen = fourth as MutableState<Boolean>
                // When home focus is not requested, the current fallback stored in the State
                // runs. Otherwise the drawer request is set and the drawer closed.
                if (!shouldRequestHomeFocus.value) {
                    onBackFallback.value.invoke()
                } else {
                    // This branch sets the drawer request but never clears it.
                    shouldRequestDrawer.value = true
                    drawerOpen.value = false
                }
            }
            0x5 -> {
                val showInfo = first as MutableState<Boolean>
                val showChannels = second as MutableState<Boolean>
                val showOverlay = third as MutableState<Boolean>
                val activeTab = fourth as MutableIntState
                // Info and channels close together, and only if info was showing. The overlay
                // is shown either way.
                if (showInfo.value) {
                    showInfo.value = false
                    showChannels.value = false
                }
                showOverlay.value = true
                // This is an increment, not a set, so every call changes the value and
                // observers react even if the value was already shown.
                activeTab.intValue++
            }
            0x6 -> {
                val activeTab = fourth as MutableIntState
                val showTimeshift = first as MutableState<Boolean>
                // Unlike branch 5, the second slot here holds any value and is cleared to null
                // rather than set to false.
                val showInfo = second as MutableState<Any?>
                // Here the third slot is an int counter, not a Boolean flag; starting from 0, two
                // calls leave it at 2.
                val showChannels = third as MutableIntState
                // activeTab is reset to 0 on every call, whatever it held.
                activeTab.intValue = 0
                showTimeshift.value = true
                showInfo.value = null
                // The counter is incremented so every call produces a new value.
                showChannels.intValue++
            }
            0x7 -> {
                val firstAction = first as () -> Unit
                // second may be null, unlike the three actions, which must all be present.
                val popupActions = second as ((List<() -> Unit>) -> Unit)?
                val secondAction = third as () -> Unit
                // listOf builds a new list on each call, so the handler never receives the same
                // list object twice.
                val thirdAction = fourth as () -> Unit
                // Without a popup handler the three actions are dropped.
                popupActions?.invoke(listOf(firstAction, secondAction, thirdAction))
            }
            0x8 -> {
                // s may be null. On strings, == compares the text, so an equal string built
                // elsewhere still matches.
                val s = first as String?
                val onVlcFallback = second as (Boolean) -> Unit
                val focusedFilterButton = third as MutableState<String?>
                val requestFilterFocus = fourth as MutableState<Boolean>
                // Acts only while the focused filter button equals s. Two nulls also match.
                if (focusedFilterButton.value == s) {
                    onVlcFallback(false)
                    requestFilterFocus.value = false
                }
            }
            else -> {
                // popupActions is read from its State when this runs, so the latest stored list is
                // used.
                val popupActionIndex = fourth as MutableIntState
                val dismiss = first as () -> Unit
                val popupActions = second as MutableState<List<() -> Unit>>
                val showFilter = third as MutableState<Boolean>
                // Index 0 runs the first action and toggles the filter. 3 dismisses without
                // running an action. Other indexes run their action if one exists.
                when (popupActionIndex.intValue) {
                    0x0 -> {
                        // With an empty list the action is skipped but the filter still toggles,
                        // so true becomes false.
                        popupActions.value.getOrNull(0x0)?.invoke()
                        showFilter.value = !showFilter.value
                    }
                    // Index 3 never runs a fourth stored action, and index 5 with three actions
                    // runs nothing at all.
                    0x3 -> dismiss()
                    else -> popupActions.value.getOrNull(popupActionIndex.intValue)?.invoke()
                }
            }
        }
    }
}
