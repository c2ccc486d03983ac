package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.vod.requestFocusSafely

/**
 * One-shot initial selection; each branch waits for a frame before moving focus:
 *
 *  - Sources hidden → mark placed and focus the programs pane.
 *  - No categories → focus the sources pane, without marking placed.
 *  - Otherwise → open the selected catch-up channel's category with the cursor on that channel
 *    and focus the programs pane; fall back to the first category and the sources pane if that
 *    channel or its category isn't found.
 */
suspend fun tvCatchupBrowserInitialSelection(
    showSources: Boolean,
    availableCategories: List<Category>,
    catchupChannels: List<LiveStream>,
    selectedCatchupChannelId: Int?,
    placed: MutableState<Boolean>,
    selectedCategoryId: MutableState<String?>,
    showingChannels: MutableState<Boolean>,
    channelCursor: MutableIntState,
    sourcesRequester: FocusRequester,
    programsRequester: FocusRequester,
) {
    // placed stops this running again once a selection was made, even if the caller relaunches it.
    if (placed.value) return
    if (!showSources) {
        placed.value = true
        // Waiting one frame lets the pane attach its requester before focus is requested.
        withFrameNanos { }
        requestFocusSafely(programsRequester)
        return
    }
    // placed stays false here, so a later run with categories can still place the selection.
    if (availableCategories.isEmpty()) {
        withFrameNanos { }
        requestFocusSafely(sourcesRequester)
        return
    }
    // placed is set before the frame wait.
    placed.value = true
    val lastWatched = catchupChannels.firstOrNull { it.streamId == selectedCatchupChannelId }
    val lastCategory = availableCategories.firstOrNull { cat -> cat.categoryId == lastWatched?.categoryId }
    withFrameNanos { }
    if (lastWatched != null && lastCategory != null) {
        tvCatchupBrowserOpenCategory(
            catchupChannels, selectedCategoryId, selectedCatchupChannelId,
            channelCursor, showingChannels, lastCategory,
        )
        requestFocusSafely(programsRequester)
    } else {
        // first() cannot throw, because the empty case returned above.
        selectedCategoryId.value = availableCategories.first().categoryId
        requestFocusSafely(sourcesRequester)
    }
}
