package app.zaldebex.player.data.local

import kotlin.comparisons.compareValues

// Orders watch history items by most recent update first
internal class WatchHistoryNewestFirst<T> : Comparator<WatchHistoryItem> {
    /**
     * Arguments are swapped so the larger updatedAt sorts first.
     */
    override fun compare(a: WatchHistoryItem, b: WatchHistoryItem) =
        compareValues(b.updatedAt, a.updatedAt)
}
