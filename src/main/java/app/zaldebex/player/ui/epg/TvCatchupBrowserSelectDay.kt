package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState

/** Selects the day at [index], clamped to the indices of [TvDayOffsets]. */
internal fun tvCatchupBrowserSelectDay(
    selectedDay: MutableIntState,
    index: Int,
) {
    // Example: -1 → 0; a value past the end → TvDayOffsets.lastIndex.
    selectedDay.intValue = index.coerceIn(0, TvDayOffsets.lastIndex)
}

/** Sets the day to [index] as given, without clamping. */
internal fun tvCatchupBrowserSelectDayRestoringPosition(
    selectedDay: MutableIntState,
    index: Int,
) {
    // The caller must pass an index within TvDayOffsets.
    selectedDay.intValue = index
}
