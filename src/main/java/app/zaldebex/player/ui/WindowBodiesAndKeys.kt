/*
 * Packs many screens' content lambdas and key handlers into one two-argument function chosen by
 * kind. Kinds 0, 1, 3 and 5 take p1 as the current Composer, run a composable (the continue list,
 * the series detail, the update dialog or the picker surface) and return Unit. Kinds 0 and 3 pass
 * a fixed 1 for the change flags, while kinds 1 and 5 pass p2. Kinds 2, 4, 6, 7 and the fallback
 * take p1 as an Android key code and p2 as the key action. They move a shared MutableIntState
 * index or request focus, and return true when they consume the key.
 */
package app.zaldebex.player.ui

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.zaldebex.player.SeriesItemActions
import app.zaldebex.player.ItemNavigationActions
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.epg.CinemaSeriesDetail
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * Each kind stores its arguments in the slots first to fifth, and invoke casts them back by kind,
 * so each slot's type must match what that kind reads.
 */
class WindowBodiesAndKeys private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
) : Function2<Any?, Any?, Any> {
    /**
     * Builds kind 0; the variant argument is ignored.
     */
    constructor(list: List<*>, onClose: () -> Unit, onResume: Function1<*, *>, onRestart: Function1<*, *>, onRemoveTitle: Function1<*, *>, variant: Int) : this(0, list, onClose, onResume, onRestart, onRemoveTitle)
    /**
     * The caller picks kind, so the slots must follow the layout that kind reads. Only the fifth
     * slot is typed, as a State.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: State<*>, kind: Int) : this(kind, first, second, third, fourth, fifth)
    /**
     * Builds kind 2, storing onRemove before item, the order kind 2 reads them back.
     */
    constructor(
        list: List<*>,
        focusRequester: FocusRequester,
        item: WatchHistoryItem?,
        selectedIndex: MutableIntState,
        onRemove: (WatchHistoryItem) -> Unit,
    ) : this(2, list, focusRequester, onRemove, item, selectedIndex)
    /**
     * Stores list, onAction, focusOrRows, focusRequester and selectedIndex in that slot order,
     * which is what kind 7 and the fallback kind read.
     */
    constructor(
        list: List<*>,
        focusOrRows: Any?,
        focusRequester: FocusRequester,
        onAction: () -> Unit,
        selectedIndex: MutableIntState,
        kind: Int,
    ) : this(kind, list, onAction, focusOrRows, focusRequester, selectedIndex)
    /**
     * Builds kind 5, storing onClose before onSelect.
     */
    constructor(list: List<*>, onSelect: Function1<*, *>, onClose: () -> Unit, focusRequester: FocusRequester, selectedIndex: MutableIntState) : this(5, list, onClose, onSelect, focusRequester, selectedIndex)
    /**
     * Builds kind 3; variant is ignored and the slots are reordered, and kind 3 restores
     * UpdateDialog's argument order.
     */
    constructor(versionName: String, downloadProgress: Int?, errorMessage: String, onLater: () -> Unit, onDownload: () -> Unit, variant: Int) : this(3, versionName, onLater, downloadProgress, errorMessage, onDownload)

    // Composable kinds run a composable lambda (a (Composer, Int) -> Unit at runtime) and return Unit;
    // the other kinds are key handlers taking (keyCode, action) and returning whether the key was consumed.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Each branch ends in Unit or true, while unlisted keys leave early through return false.
        return when (kind) {
            0 -> {
                // The casts below must match the kind 0 constructor's slot order: list, onClose,
                // onResume, onRestart, then onRemoveTitle.
                val list = first as List<*>
                val onClose = second as () -> Unit
                val onResume = third as (Any?) -> Unit
                val onRestart = fourth as (Any?) -> Unit
                val onRemoveTitle = fifth as (Any?) -> Unit
                val content: @Composable () -> Unit = { ContinueWindow(list as List<WatchHistoryItem>, onClose, onResume, onRestart, onRemoveTitle) }
                (content as (Composer, Int) -> Unit)(p1 as Composer, 1)
                Unit
            }
            // Series detail. The three State slots are read inside the lambda, so each composition
            // uses their current values.
            1 -> {
                val viewModel = first as MainViewModel
                val nav = second as NavHostController
                // The season value is read as Int?, the episodes value as List?, and the favorites
                // value as a List of FavoriteMedia.
                val seasonState = third as State<*>
                val episodesState = fourth as State<*>
                val favoritesState = fifth as State<*>
                // The remembered callbacks are rebuilt only when viewModel or nav changes, not on
                // every recomposition. With no selected series the favorite flag is false;
                // otherwise it is true when any favorite's contentId equals its seriesId.
                val content: @Composable () -> Unit = {
                    val series = viewModel.selectedSeries
                    CinemaSeriesDetail(
                        viewModel.seriesInfo,
                        viewModel.seriesInfoFailed,
                        series,
                        series?.seriesId,
                        seasonState.value as Int?,
                        episodesState.value as List<*>?,
                        viewModel.selectedSeries?.let { selected -> (favoritesState.value as List<FavoriteMedia>).any { it.contentId == selected.seriesId } } ?: false,
                        remember(viewModel) { SeriesItemActions(viewModel, 5) },
                        remember(viewModel, nav) { ItemNavigationActions(viewModel, nav, 18) },
                    )
                }
                (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
                Unit
            }
            // Continue-list keys: left and right step along list, down hands focus below, and
            // yellow removes an item. item is the entry captured when this handler was built, not
            // one looked up from list at the index.
            2 -> {
                val list = first as List<*>
                val focusRequester = second as FocusRequester
                val onRemove = third as (WatchHistoryItem) -> Unit
                val item = fourth as WatchHistoryItem?
                val selectedIndex = fifth as MutableIntState
                val keyCode = p1 as Int
                val keyAction = p2 as Int
                when (keyCode) {
                    // Removal happens only on ACTION_DOWN and only when an item is present.
                    KeyEvent.KEYCODE_PROG_YELLOW -> {
                        // Yellow on key up is still consumed, but removes nothing.
                        if (keyAction == KeyEvent.ACTION_DOWN && item != null) {
                            onRemove(item)
                            // list still holds the entries from before the removal, so an index at
                            // or past its last entry steps back to stay inside the shorter list.
                            // For example, 3 items at index 2 become index 1, and a single item at
                            // index 0 stays at 0.
                            if (selectedIndex.intValue >= list.lastIndex) {
                                selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                            }
                        }
                    }

                    // Consumed with no action.
                    KeyEvent.KEYCODE_DPAD_UP -> {}

                    // Down only requests focus and leaves the index untouched.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (keyAction == KeyEvent.ACTION_DOWN) requestFocusSafely(focusRequester)
                    }

                    // Left and right keep the index within 0..lastIndex; for an empty list
                    // lastIndex is -1, so right never moves.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (selectedIndex.intValue > 0) selectedIndex.intValue -= 1
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (selectedIndex.intValue < list.lastIndex) selectedIndex.intValue += 1
                    }

                    else -> return false
                }
                // Every listed key returns true, even one that changed nothing.
                true
            }
            // Update dialog. The version, progress and error are fixed at construction, so showing
            // new progress takes a newly built instance.
            3 -> {
                val versionName = first as String
                val onLater = second as () -> Unit
                val downloadProgress = third as Int?
                val errorMessage = fourth as String?
                val onDownload = fifth as () -> Unit
                val content: @Composable () -> Unit = { UpdateDialog(versionName, downloadProgress, errorMessage, onLater, onDownload) }
                (content as (Composer, Int) -> Unit)(p1 as Composer, 1)
                Unit
            }
            // Live-list keys: page and channel keys jump, up and down step, and right moves to
            // playback.
            4 -> {
                val list = first as List<*>
                val trackFocus = second as FocusRequester
                val firstPlayable = third as LiveStream?
                val playFocus = fourth as FocusRequester
                val selectedIndex = fifth as MutableIntState
                val keyCode = p1 as Int
                val keyAction = p2 as Int
                // lastIndex is -1 for an empty list, so the page keys then leave the selection
                // unchanged.
                val maxIndex = list.lastIndex
                // Unlisted keys return false so they can be handled elsewhere. Listed keys return
                // true even when nothing changes, such as up at index 0 on key up.
                when (keyCode) {
                    // Jumps seven entries at a time, clamped to the ends. Index 3 goes to 0, and
                    // index 10 of 12 entries (maxIndex 11) goes down to 11.
                    KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                        if (maxIndex >= 0) selectedIndex.intValue = (selectedIndex.intValue - 7).coerceAtLeast(0)
                    }

                    KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                        if (maxIndex >= 0) selectedIndex.intValue = (selectedIndex.intValue + 7).coerceAtMost(maxIndex)
                    }

                    // At the top entry, up hands focus to trackFocus instead of moving, once per
                    // press on ACTION_DOWN.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (selectedIndex.intValue > 0) {
                            selectedIndex.intValue = selectedIndex.intValue - 1
                        } else if (keyAction == KeyEvent.ACTION_DOWN) {
                            requestFocusSafely(trackFocus)
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (selectedIndex.intValue < maxIndex) selectedIndex.intValue = selectedIndex.intValue + 1
                    }

                    // Consumed with no action.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {}

                    // Focus moves to playFocus only when firstPlayable is non-null.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (keyAction == KeyEvent.ACTION_DOWN && firstPlayable != null) requestFocusSafely(playFocus)
                    }

                    else -> return false
                }
                true
            }
            // Picker dialog. Draws a bordered, rounded surface and runs PickerListBody inside it
            // with the same list, callbacks, focus target and index.
            5 -> {
                val list = first as List<*>
                val onClose = second as () -> Unit
                val onSelect = third as (Any?) -> Unit
                val focusRequester = fourth as FocusRequester
                val selectedIndex = fifth as MutableIntState
                // The surface takes 90% of the available width but never more than 1000 dp.
                val content: @Composable () -> Unit = {
                    Surface(
                        modifier = Modifier.fillMaxWidth(0.90f).widthIn(max = 1000.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = SurfaceDark,
                        border = BorderStroke(1.dp, PanelBorder),
                    ) {
                        // The menu body is itself a (Composer, Int) lambda, run with the surface's composer.
                        PickerListBody(list, onSelect, onClose, focusRequester, selectedIndex)()
                    }
                }
                (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
                Unit
            }
            // A horizontal strip over list. Up leaves toward the rows, and left and right step
            // through list.
            6 -> {
                val list = first as List<*>
                val rows = second as List<*>
                val rowsFocus = third as FocusRequester
                val fallbackFocus = fourth as FocusRequester
                val selectedIndex = fifth as MutableIntState
                val keyCode = p1 as Int
                val keyAction = p2 as Int
                when (keyCode) {
                    // Focus goes to the rows, or to fallbackFocus when there are no rows to land
                    // on.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (keyAction == KeyEvent.ACTION_DOWN) requestFocusSafely(if (rows.isEmpty()) fallbackFocus else rowsFocus)
                    }
                    // Down is consumed with no effect, so this handler lets nothing else act on
                    // it.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {}
                    // Left clamps instead of checking first, so from index 0 it writes 0 again.
                    KeyEvent.KEYCODE_DPAD_LEFT -> selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                    // The inner coerceAtLeast(0) keeps the upper bound at 0 for an empty list;
                    // without it, (0 + 1).coerceAtMost(-1) would set the index to -1.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost((list.size - 1).coerceAtLeast(0))
                    else -> return false
                }
                true
            }
            // Two-position row: blue runs onAction, and down leaves toward rows or the fallback.
            7 -> {
                val rows = first as List<*>
                val onAction = second as () -> Unit
                val rowsFocus = third as FocusRequester
                val fallbackFocus = fourth as FocusRequester
                val selectedIndex = fifth as MutableIntState
                val keyCode = p1 as Int
                val keyAction = p2 as Int
                when (keyCode) {
                    KeyEvent.KEYCODE_PROG_BLUE -> onAction()
                    KeyEvent.KEYCODE_DPAD_UP -> {}
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (keyAction == KeyEvent.ACTION_DOWN) requestFocusSafely(if (rows.isEmpty()) fallbackFocus else rowsFocus)
                    }
                    // Left and right pick one of two fixed positions, 0 or 1, whatever the length
                    // of rows.
                    KeyEvent.KEYCODE_DPAD_LEFT -> selectedIndex.intValue = 0
                    KeyEvent.KEYCODE_DPAD_RIGHT -> selectedIndex.intValue = 1
                    else -> return false
                }
                true
            }
            else -> {
                // In this kind the third slot is a List, while kind 7 reads a FocusRequester
                // there, so callers choosing this kind must store rows in that slot.
                val list = first as List<*>
                val onAction = second as () -> Unit
                val rows = third as List<*>
                val focusRequester = fourth as FocusRequester
                val selectedIndex = fifth as MutableIntState
                val keyCode = p1 as Int
                val keyAction = p2 as Int
                when (keyCode) {
                    KeyEvent.KEYCODE_PROG_BLUE -> onAction()
                    KeyEvent.KEYCODE_DPAD_UP -> {}
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // With no rows, down is still consumed but focus stays put.
                        if (keyAction == KeyEvent.ACTION_DOWN && rows.isNotEmpty()) requestFocusSafely(focusRequester)
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (selectedIndex.intValue > 0) selectedIndex.intValue -= 1
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right stops at list's last index. With 4 entries, index 3 stays at 3.
                        if (selectedIndex.intValue < list.lastIndex) selectedIndex.intValue += 1
                    }
                    else -> return false
                }
                true
            }
        }
    }
}
