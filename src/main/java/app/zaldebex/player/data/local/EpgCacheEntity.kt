/*
 * Room row that caches one guide entry for a channel in one playlist, with Long timestamps and
 * optional start and stop strings.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity

/**
 * Having startTimestamp in the key allows one row per start time for each channel.
 */
@Entity(tableName = "epg_cache", primaryKeys = ["channelId", "playlistId", "startTimestamp"])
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
