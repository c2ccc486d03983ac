/*
 * Room row that marks a category as hidden for a playlist; categoryId alone is the key, so one row
 * per category id.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hidden_categories")
data class HiddenCategory(
    @PrimaryKey val categoryId: String,
    val playlistId: Int,
    val type: String
)
