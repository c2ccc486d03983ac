/*
 * Tests of AppSettings' persistence. They cover the activation licence round trip, watch history
 * ordering and deduplication, live-category recency scoped to a playlist, and the cap on category
 * usage. All tests use one settings object over the application's store, so entries from one test
 * may still be present in another.
 */
package app.zaldebex.player.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppSettingsTest {
    private val settings = AppSettings(ApplicationProvider.getApplicationContext())

    @Test
    fun licenceSavedReadAndCleared() = runBlocking {
        settings.saveActivationLicense(expiresAtMillis = 1_900_000_000_000L, serverUrl = "https://licensing.example/")
        // The stored licence reads back as an equal ActivationLicense, then clearing makes it read
        // as null.
        assertEquals(ActivationLicense(1_900_000_000_000L, "https://licensing.example/"), settings.getActivationLicense().first())
        settings.clearActivationLicense()
        assertNull(settings.getActivationLicense().first())
    }

    @Test
    fun watchProgressListedNewestFirst() = runBlocking {
        settings.saveWatchProgress(WatchHistoryItem(url = "http://h/movie/u/p/1.mkv", title = "Un", positionMs = 10_000L))
        // The short sleeps give each save a later time, so newest-first order between the two
        // items is well defined.
        Thread.sleep(5)
        settings.saveWatchProgress(WatchHistoryItem(url = "http://h/series/u/p/2.mkv", title = "Deux", seasonNumber = 1, episodeNumber = 3))
        assertEquals(listOf("Deux", "Un"), settings.watchHistory.first().take(2).map { it.title })
        Thread.sleep(5)
        // Saving the same URL again moves it to the front with its new position, instead of adding
        // a second entry.
        settings.saveWatchProgress(WatchHistoryItem(url = "http://h/movie/u/p/1.mkv", title = "Un", positionMs = 20_000L))
        val history = settings.watchHistory.first()
        assertEquals(listOf("Un", "Deux"), history.take(2).map { it.title })
        assertEquals(1, history.count { it.url.endsWith("/1.mkv") })
        assertEquals(20_000L, history.first().positionMs)
    }

    @Test
    fun categoryRecencyReadByBareCategoryId() = runBlocking {
        settings.recordLiveCategoryUsage(7, "news")
        settings.recordLiveCategoryUsage(8, "sport")
        // Recency is read for playlist 7 only. Its keys are the bare category names, never
        // "7:news".
        val recency = settings.liveCategoryRecency(7).first()
        assertTrue("news" in recency)
        // Playlist 8's "sport" must not leak into playlist 7's recency.
        assertFalse("sport" in recency || "7:news" in recency)
    }

    @Test
    fun categoryUsageRecordsANewCategoryPastAHundred() = runBlocking {
        // Fills usage to 100 categories, then records one more. The size staying 100 with "new" at
        // count 1 shows an older entry is dropped to make room.
        for (i in 0 until 100) settings.recordLiveCategoryUsage(null, "c$i")
        settings.recordLiveCategoryUsage(null, "new")
        val usage = settings.liveCategoryUsage.first()
        assertEquals(100, usage.size)
        assertEquals(1, usage["new"])
    }
}
