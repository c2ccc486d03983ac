/*
 * Scroll helpers for the group list, plus a stream lookup. Each scroll function picks one target
 * index and hands it to keepVisible on the shared LazyListState. The target is the clamped group
 * cursor while the group zone has focus, or the selected group otherwise. The frame variant
 * repeats the scroll after one frame. loadSelectedStream fetches a group's streams with the view
 * model's credentials and picks one by id.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.repository.XtreamRepository
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.vod.ShowZone
import app.zaldebex.player.ui.vod.keepVisible
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Keeps the group cursor (while the groups are focused) or the selected group visible.
 */
suspend fun scrollGroupsIfFocused(groups: List<*>, groupState: LazyListState, selectedGroupIndex: Int, groupFocused: MutableState<Boolean>, groupCursorIndex: MutableIntState) {
    // Guards coerceIn, which throws when given the range 0..-1 for an empty list.
    if (groups.isNotEmpty()) {
        // Example: with 5 groups, focus on and a cursor of 8, the target is 4. Without focus,
        // selectedGroupIndex goes to keepVisible as given.
        val groupTarget = if (groupFocused.value) {
            // The cursor can point past the end after the list shrinks, so it is clamped to the
            // last group.
            groupCursorIndex.intValue.coerceIn(0, groups.size - 1)
        } else {
            selectedGroupIndex
        }
        keepVisible(groupTarget, groupState)
    }
}

/**
 * While the groups are focused, scrolls the group cursor into view, waits one frame and scrolls
 * it into view again.
 */
suspend fun scrollGroupsOnFrame(groups: List<*>, groupState: LazyListState, groupFocused: MutableState<Boolean>, groupCursorIndex: MutableIntState) {
    // This does nothing when the groups are not focused, so unlike scrollGroupsIfFocused it never
    // scrolls to the selected group.
    if (groupFocused.value && groups.isNotEmpty()) {
        val target = groupCursorIndex.intValue.coerceIn(0, groups.size - 1)
        keepVisible(target, groupState)
        // Wait one frame before scrolling again.
        withFrameNanos { }
        // The index was taken before the frame, so this pass scrolls to the same group even if the
        // cursor has moved since.
        keepVisible(target, groupState)
    }
}

/**
 * Keeps the group cursor (while the chips zone is shown) or the selected group visible.
 */
suspend fun scrollGroupsIfChips(groups: List<*>, groupState: LazyListState, selectedGroupIndex: Int, groupFocused: MutableState<ShowZone>, groupCursorIndex: MutableIntState) {
    if (groups.isNotEmpty()) {
        // This is the same choice as scrollGroupsIfFocused, but focus is read from the ShowZone
        // value, and only CHIPS counts as the cursor being active.
        val groupTarget = if (groupFocused.value == ShowZone.CHIPS) {
            groupCursorIndex.intValue.coerceIn(0, groups.size - 1)
        } else {
            selectedGroupIndex
        }
        keepVisible(groupTarget, groupState)
    }
}

/**
 * Loads the group's streams and returns the one with [streamId], or null if loading fails or no
 * stream matches.
 */
suspend fun loadSelectedStream(repository: XtreamRepository, viewModel: MainViewModel, groupId: String, streamId: Int): LiveStream? {
    // runCatching turns any thrown exception, cancellation included, into null.
    val streams = runCatching { repository.getStreams(viewModel.username, viewModel.password, groupId) }.getOrNull()
    // A cancelled load stops here rather than reading as "no stream matched".
    currentCoroutineContext().ensureActive()
    // A null list from a failed load gives null. With duplicate ids, the first stream in list
    // order wins.
    return streams?.firstOrNull { it.streamId == streamId }
}
