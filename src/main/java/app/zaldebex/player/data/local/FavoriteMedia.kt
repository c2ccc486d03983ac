/*
 * Room row that marks a content item as a favorite for each playlist and media type, keeping its
 * title, image, rating and container extension.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity

/**
 * Putting mediaType in the key keeps equal contentIds of different types apart.
 */
@Entity(tableName = "favorite_media", primaryKeys = ["contentId", "playlistId", "mediaType"])
data class FavoriteMedia(
    val contentId: Int,
    val playlistId: Int,
    val mediaType: String,
    val title: String,
    val imageUrl: String?,
    val rating: String?,
    val categoryId: String?,
    val containerExtension: String?
)
