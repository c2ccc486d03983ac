/*
 * Tests of the playlist DAO against a fresh in-memory Room database per test instance, closed
 * after each test. They cover playlist CRUD and lookup by credentials, and favourites toggled and
 * tied to a playlist. They also cover hidden categories, category order, and purging old EPG cache
 * entries.
 */
package app.zaldebex.player.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistDaoTest {
    /**
     * Main-thread queries are allowed because the tests call the DAO from runBlocking on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.playlistDao()

    @After
    fun close() = db.close()

    @Test
    fun playlistsAddedEditedDeleted() = runBlocking {
        val id = dao.insertPlaylist(Playlist(name = "Maison", host = "http://h:8080", user = "u", pass = "p")).toInt()
        dao.updatePlaylist(dao.getPlaylistById(id)!!.copy(name = "Salon", expiresAtMillis = 5L))
        // The whole row is compared, id included, so the update must change only the name and
        // expiry.
        assertEquals(listOf(Playlist(id, "Salon", "http://h:8080", "u", "p", expiresAtMillis = 5L)), dao.getAllPlaylists().first())
        assertEquals(id, dao.getPlaylistByCredentials("http://h:8080", "u", "p")?.id)
        // Deletion matches on id alone, so a row with blank fields still removes the stored
        // playlist.
        dao.deletePlaylist(Playlist(id, "", "", "", ""))
        assertTrue(dao.getAllPlaylists().first().isEmpty())
    }

    @Test
    fun channelFavouriteTogglesOnAndOff() = runBlocking {
        val channel = FavoriteChannel(42, 2, "Info", null, "7")
        // The toggle returns true when it adds the favourite and false when it removes it.
        assertTrue(dao.toggleChannelFavorite(channel))
        assertTrue(dao.isFavorite(42, 2).first())
        // A favourite is keyed by channel and playlist together, so channel 42 is not a favourite
        // in playlist 1.
        assertFalse(dao.isFavorite(42, 1).first())
        assertEquals(listOf(channel), dao.getFavorites(2).first())
        assertFalse(dao.toggleChannelFavorite(channel))
        assertFalse(dao.isFavoriteNow(42, 2))
    }

    @Test
    fun orphanFavouritesGoWithTheirPlaylist() = runBlocking {
        val id = dao.insertPlaylist(Playlist(name = "A", host = "h", user = "u", pass = "p")).toInt()
        dao.insertFavorite(FavoriteChannel(1, id, "Un", null, null))
        // Playlist id + 1 was never inserted, so this media favourite has no playlist and is the
        // orphan.
        dao.toggleMediaFavorite(FavoriteMedia(9, id + 1, "movie", "Film", null, null, null, "mkv"))
        dao.deleteOrphanFavorites()
        assertEquals(1, dao.getFavorites(id).first().size)
        assertTrue(dao.getFavoriteMedia(id + 1, "movie").first().isEmpty())
    }

    @Test
    fun hiddenCategoryBelongsToItsPlaylist() = runBlocking {
        dao.insertHiddenCategory(HiddenCategory("5", 3, "live"))
        assertEquals(listOf(HiddenCategory("5", 3, "live")), dao.getHiddenCategories(3).first())
        assertTrue(dao.getHiddenCategories(4).first().isEmpty())
        // A delete naming the wrong playlist leaves playlist 3's hidden category in place.
        dao.deleteHiddenCategory("5", 4)
        assertEquals(1, dao.getHiddenCategories(3).first().size)
        dao.deleteHiddenCategory("5", 3)
        assertTrue(dao.getHiddenCategories(3).first().isEmpty())
    }

    @Test
    fun categoryOrderSavedAndReadBack() = runBlocking {
        dao.replaceCachedCategories(2, "live", listOf(CategoryEntity("a", 2, "live", "A", 0, 0), CategoryEntity("b", 2, "live", "B", 0, 1)))
        dao.updateCategoryOrder("a", 5, "live", 2)
        // Category a's new order, 5, now sorts after b's order of 1.
        assertEquals(listOf("b", "a"), dao.getCachedCategories(2, "live").first().map { it.categoryId })
        assertEquals(5, dao.getCachedCategories(2, "live").first().last().order)
    }

    @Test
    fun oldEpgCachePurged() = runBlocking {
        fun entry(playlistId: Int, start: Long, stop: Long) =
            EpgCacheEntity("10", playlistId, "T$start", null, start, stop, null, null)
        dao.insertEpgCache(listOf(entry(1, 100, 200), entry(1, 200, 300), entry(2, 100, 200)))
        // For playlist 1 at time 250, the entry ending at 200 goes and the one ending at 300
        // stays. Playlist 2 is untouched.
        dao.clearOldEpgCache(1, 250)
        assertEquals(listOf(200L), dao.getEpgCache("10", 1, 0).first().map { it.startTimestamp })
        assertEquals(1, dao.getEpgCache("10", 2, 0).first().size)
        // With 300 as the last argument, the remaining 200 to 300 entry is no longer returned,
        // while 0 returned it.
        assertNull(dao.getEpgCache("10", 1, 300).first().firstOrNull())
    }
}
