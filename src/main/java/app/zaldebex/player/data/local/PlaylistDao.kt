/*
 * Room data-access interface for saved playlists, per-playlist favorites, cached and hidden
 * categories, and cached guide entries. Rows in the other tables point to a playlist through
 * playlistId, and the orphan cleanup deletes favorites whose id no longer matches a playlists row.
 * Methods that return Flow re-run their query whenever the tables they read change, while the
 * suspend methods run once. The default-bodied methods group several calls into one transaction.
 */
package app.zaldebex.player.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists")
    fun getAllPlaylists(): Flow<List<Playlist>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM playlists WHERE id = :playlistId LIMIT 1")
    suspend fun getPlaylistById(playlistId: Int): Playlist?

    @Query("SELECT * FROM playlists WHERE managedPlaylistId = :managedId LIMIT 1")
    suspend fun getPlaylistByManagedId(managedId: String): Playlist?

    @Query("SELECT managedPlaylistId FROM playlists WHERE managedPlaylistId IS NOT NULL")
    suspend fun getManagedPlaylistIds(): List<String>

    /**
     * Needs an exact match on all three fields; if several rows match, LIMIT 1 without ORDER BY
     * returns any one of them.
     */
    @Query("SELECT * FROM playlists WHERE host = :host AND user = :user AND pass = :pass LIMIT 1")
    suspend fun getPlaylistByCredentials(host: String, user: String, pass: String): Playlist?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(playlist: Playlist): Long

    /**
     * Matches the row by its primary key id, so only id must be correct in the passed object.
     */
    @Delete
    suspend fun deletePlaylist(playlist: Playlist)

    /**
     * Does nothing when no row has this managed id.
     */
    @Query("DELETE FROM playlists WHERE managedPlaylistId = :managedId")
    suspend fun deletePlaylistByManagedId(managedId: String)

    /**
     * Rewrites the row whose id matches; if none matches, nothing changes.
     */
    @Update
    suspend fun updatePlaylist(playlist: Playlist)

    /**
     * Emits again whenever favorite_channels changes, even for another playlist.
     */
    @Query("SELECT * FROM favorite_channels WHERE playlistId = :playlistId")
    fun getFavorites(playlistId: Int): Flow<List<FavoriteChannel>>

    /**
     * One-shot check used inside toggleChannelFavorite; isFavorite below is the observable form of
     * the same query.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_channels WHERE streamId = :streamId AND playlistId = :playlistId)")
    suspend fun isFavoriteNow(streamId: Int, playlistId: Int): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM favorite_channels WHERE streamId = :streamId AND playlistId = :playlistId)")
    fun isFavorite(streamId: Int, playlistId: Int): Flow<Boolean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(channel: FavoriteChannel)

    @Query("DELETE FROM favorite_channels WHERE streamId = :streamId AND playlistId = :playlistId")
    suspend fun deleteFavorite(streamId: Int, playlistId: Int)

    /**
     * Ordered by title, ignoring ASCII case.
     */
    @Query("SELECT * FROM favorite_media WHERE playlistId = :playlistId AND mediaType = :type ORDER BY title COLLATE NOCASE")
    fun getFavoriteMedia(playlistId: Int, type: String): Flow<List<FavoriteMedia>>

    /**
     * Media favorites are keyed by content id, playlist and media type together, so one content id
     * can be a favorite under two types.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_media WHERE contentId = :contentId AND playlistId = :playlistId AND mediaType = :mediaType)")
    suspend fun isFavoriteMediaNow(contentId: Int, playlistId: Int, mediaType: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavoriteMedia(media: FavoriteMedia)

    @Query("DELETE FROM favorite_media WHERE contentId = :contentId AND playlistId = :playlistId AND mediaType = :mediaType")
    suspend fun deleteFavoriteMedia(contentId: Int, playlistId: Int, mediaType: String)

    /**
     * Channel favorites whose playlistId matches no playlists row, for example after
     * deletePlaylist, are removed.
     */
    @Query("DELETE FROM favorite_channels WHERE playlistId NOT IN (SELECT id FROM playlists)")
    suspend fun deleteOrphanFavoriteChannels()

    @Query("DELETE FROM favorite_media WHERE playlistId NOT IN (SELECT id FROM playlists)")
    suspend fun deleteOrphanFavoriteMedia()

    /**
     * Removes favorites whose playlist row no longer exists. The two calls run as one
     * transaction: if the second fails, channel orphans stay too.
     */
    @Transaction
    suspend fun deleteOrphanFavorites() {
        deleteOrphanFavoriteChannels()
        deleteOrphanFavoriteMedia()
    }

    /**
     * The order column is quoted with backticks because ORDER is an SQL keyword; rows come back in
     * ascending order of that value.
     */
    @Query("SELECT * FROM cached_categories WHERE playlistId = :playlistId AND type = :type ORDER BY `order` ASC")
    fun getCachedCategories(playlistId: Int, type: String): Flow<List<CategoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<CategoryEntity>)

    @Query("DELETE FROM cached_categories WHERE playlistId = :playlistId AND type = :type")
    suspend fun deleteCategoriesByType(playlistId: Int, type: String)

    /**
     * Delete and insert commit together, so if the insert throws, the delete is rolled back and
     * the old categories remain.
     */
    @Transaction
    suspend fun replaceCachedCategories(playlistId: Int, type: String, categories: List<CategoryEntity>) {
        deleteCategoriesByType(playlistId, type)
        insertCategories(categories)
    }

    @Query("SELECT * FROM hidden_categories WHERE playlistId = :playlistId")
    fun getHiddenCategories(playlistId: Int): Flow<List<HiddenCategory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHiddenCategory(category: HiddenCategory)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHiddenCategories(categories: List<HiddenCategory>)

    /**
     * Unhides a single category of one playlist, whatever its type.
     */
    @Query("DELETE FROM hidden_categories WHERE categoryId = :categoryId AND playlistId = :playlistId")
    suspend fun deleteHiddenCategory(categoryId: String, playlistId: Int)

    @Query("DELETE FROM hidden_categories WHERE playlistId = :playlistId AND type = :type")
    suspend fun deleteAllHiddenByType(playlistId: Int, type: String)

    /**
     * Keeps only entries that end after beforeMillis: with beforeMillis 1000, an entry stopping at
     * 1500 is returned and one stopping at 1000 is not.
     */
    @Query("SELECT * FROM epg_cache WHERE channelId = :streamId AND playlistId = :playlistId AND stopTimestamp > :beforeMillis ORDER BY startTimestamp ASC")
    fun getEpgCache(streamId: String, playlistId: Int, beforeMillis: Long): Flow<List<EpgCacheEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpgCache(entries: List<EpgCacheEntity>)

    /**
     * Matches on playlist only, so old entries are removed for every channel of that playlist.
     */
    @Query("DELETE FROM epg_cache WHERE playlistId = :playlistId AND stopTimestamp < :beforeMillis")
    suspend fun clearOldEpgCache(playlistId: Int, beforeMillis: Long)

    /**
     * Reading the current state and writing the change run in one transaction, so no other write
     * lands between them. Returns the new state: true when the channel was just added, false when
     * it was removed.
     */
    @Transaction
    suspend fun toggleChannelFavorite(channel: FavoriteChannel): Boolean {
        val current = isFavoriteNow(channel.streamId, channel.playlistId)
        if (!current) insertFavorite(channel) else deleteFavorite(channel.streamId, channel.playlistId)
        return !current
    }

    /**
     * Same read-then-write as toggleChannelFavorite for media, but returns no result.
     */
    @Transaction
    suspend fun toggleMediaFavorite(media: FavoriteMedia) {
        val current = isFavoriteMediaNow(media.contentId, media.playlistId, media.mediaType)
        if (!current) insertFavoriteMedia(media) else deleteFavoriteMedia(media.contentId, media.playlistId, media.mediaType)
    }

    /**
     * Sets the sort position read by getCachedCategories; nothing changes when no cached row
     * matches all three keys.
     */
    @Query("UPDATE cached_categories SET `order` = :position WHERE categoryId = :categoryId AND type = :type AND playlistId = :playlistId")
    suspend fun updateCategoryOrder(categoryId: String, position: Int, type: String, playlistId: Int)
}
