/*
 * Room row that caches a category's name, parent and sort order for one playlist.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity

/**
 * The composite key lets the same categoryId repeat across playlists and types.
 */
@Entity(tableName = "cached_categories", primaryKeys = ["categoryId", "playlistId", "type"])
data class CategoryEntity(
    val categoryId: String,
    val playlistId: Int,
    val type: String,
    val categoryName: String,
    val parentId: Int,
    val order: Int = 0
)
