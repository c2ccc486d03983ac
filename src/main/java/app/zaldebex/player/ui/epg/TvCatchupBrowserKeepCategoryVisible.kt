package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.vod.keepVisible

/**
 * Keeps the cursor row (clamped to the list) visible while the categories are shown,
 * i.e. while [showingChannels] is false.
 */
internal suspend fun tvCatchupBrowserKeepCategoryVisibleUnlessShowing(
    availableCategories: List<Category>,
    categoryListState: LazyListState,
    showingChannels: MutableState<Boolean>,
    categoryCursor: MutableIntState,
) {
    if (!showingChannels.value && availableCategories.isNotEmpty()) {
        // coerceIn needs a non-empty range, hence the isNotEmpty check. Example: cursor 9 with 5
        // categories → 4.
        val idx = categoryCursor.intValue
            .coerceIn(0, availableCategories.size - 1)
        keepVisible(idx, categoryListState)
    }
}

/** Same as [tvCatchupBrowserKeepCategoryVisibleUnlessShowing], but while [showingChannels] is true. */
internal suspend fun tvCatchupBrowserKeepCategoryVisibleWhenShowing(
    availableCategories: List<Category>,
    categoryListState: LazyListState,
    showingChannels: MutableState<Boolean>,
    channelCursor: MutableIntState,
) {
    if (showingChannels.value && availableCategories.isNotEmpty()) {
        // The channel cursor is kept as it is: the open category can hold more channels than
        // there are categories, and keepVisible ignores a negative index.
        val idx = channelCursor.intValue
        keepVisible(idx, categoryListState)
    }
}
