package app.zaldebex.player.data.local

/**
 * Numeric start and stop are always present; their string forms may be null.
 */
data class EpgCacheEntity(
    val channelId: String,
    val playlistId: Int,
    val title: String,
    val description: String?,
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val startStr: String?,
    val stopStr: String?
)
