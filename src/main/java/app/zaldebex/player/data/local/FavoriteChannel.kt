/*
 * Room row that marks a stream as a favorite in one playlist, keeping its name, icon and category.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity

/**
 * The same streamId can be a favorite in several playlists.
 */
@Entity(tableName = "favorite_channels", primaryKeys = ["streamId", "playlistId"])
data class FavoriteChannel(
    val streamId: Int,
    val playlistId: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?
)
