package app.zaldebex.player.data.local

/**
 * One entry of the continue-watching history, keyed by url. Series episodes carry seriesId,
 * seasonNumber and episodeNumber; films leave them null.
 */
data class WatchHistoryItem(
    val url: String = "",
    val title: String = "",
    val imageUrl: String? = null,
    val seriesId: Int? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = 0L,
)
