package app.zaldebex.player.ui.main

import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.model.Category

/** Applies [primaryOrder] first, then puts categories with a higher [liveCategoryRecency] value ahead. */
class ThenByRecencyComparator(
    private val primaryOrder: Comparator<Category>,
    private val liveCategoryRecency: Map<String, Long>,
) : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int {
        var primary = primaryOrder.compare(a, b)
        if (primary == 0) {
            // On a tie, b's value is read first so higher recency sorts earlier; ids absent from
            // the map count as 0 and go last.
            primary = compareValues(
                liveCategoryRecency[b.categoryId] ?: 0L,
                liveCategoryRecency[a.categoryId] ?: 0L,
            )
        }
        return primary
    }
}

/** Orders favorite channels by their `"listId:streamId"` value in [channelOrder], highest first. */
class FavoriteChannelOrderComparator(
    private val channelOrder: Map<String, Int>,
    private val listId: Int,
) : Comparator<FavoriteChannel> {
    /**
     * Keys are scoped to listId, so other lists' entries never match; unknown channels count as 0,
     * and b-before-a makes the order descending.
     */
    override fun compare(a: FavoriteChannel, b: FavoriteChannel): Int =
        compareValues(
            channelOrder["$listId:${b.streamId}"] ?: 0,
            channelOrder["$listId:${a.streamId}"] ?: 0,
        )
}
