package app.zaldebex.player.ui

import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import app.zaldebex.player.data.local.AppDatabase
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.dataStore
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import stubs.xtream.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainViewModelLoginTest {
    /**
     * Started at construction, so baseUrl is already live when setUp builds the view model and a
     * test logs in.
     */
    private val server = XtreamStandIn().start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built in memory, so playlists inserted by one test vanish with its instance; only the
     * DataStore needs clearing by hand.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val settings = AppSettings(context)
    private lateinit var viewModel: MainViewModel

    @Before
    fun setUp() {
        viewModel = MainViewModel(context, settings, database.playlistDao())
    }

    @After
    fun tearDown() {
        // The view model's coroutines and the DataStore outlive the test: both go, so that later
        // test classes start clean.
        viewModel.viewModelScope.cancel()
        runBlocking { context.dataStore.edit { it.clear() } }
        server.close()
        database.close()
    }

    /**
     * Polls the condition for up to 15 s of wall time. Each pass advances the main looper by 20 ms
     * so posted callbacks run, and sleeps 5 ms so work on other threads can progress. On timeout,
     * check throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * Returns the callback's pair of success flag and message. The null-initialised holder doubles
     * as the "has answered" signal for waitFor, so a login that never calls back fails with a
     * timeout rather than a null.
     */
    private fun login(password: String): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>? = null
        viewModel.login("Stand-in", server.baseUrl, "demo", password, null, null) { ok, message -> result = ok to message }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun loginLoadsCategoriesAndFirstCategoryChannels() {
        assertEquals(true to null, login("demo"))
        assertTrue(viewModel.currentPlaylistId.value != null)
        assertEquals(listOf("1", "2", "3", "4", "9"), viewModel.categories.map { it.categoryId })
        assertEquals(listOf(101, 102, 103), viewModel.streams.map { it.streamId })
        // Films and series arrive after the login callback, so they are waited for rather than
        // asserted at once.
        waitFor { viewModel.vodStreams.isNotEmpty() && viewModel.seriesList.isNotEmpty() }
    }

    @Test
    fun startLogsInAgainToTheLastPlaylist() {
        runBlocking {
            // The stored id is the one Room returned, so onStart finds this exact playlist and
            // logs in again with its saved host, user and password.
            val id = database.playlistDao().insertPlaylist(Playlist(name = "Salon", host = server.baseUrl, user = "demo", pass = "demo"))
            settings.setLastPlaylistId(id.toInt())
        }
        viewModel.onStart()
        waitFor { !viewModel.isAutoLoggingIn }
        assertEquals("demo", viewModel.username)
        assertEquals(5, viewModel.categories.size)
    }

    @Test
    fun wrongPasswordGivesErrorAndNoSession() {
        val (ok, message) = login("wrong")
        assertFalse(ok)
        // The failure message given to the callback is also the one kept in errorMessage for the
        // screen.
        assertEquals(message, viewModel.errorMessage)
        assertNull(viewModel.repository)
        assertEquals("", viewModel.username)
        assertNull(viewModel.currentPlaylistId.value)
        assertTrue(viewModel.categories.isEmpty())
    }

    @Test
    fun parentalFilterHidesAdultCategoryUntilTurnedOff() {
        login("demo")
        // Asserted right after the call with no wait, so the filter applies to live and film
        // categories synchronously: "9" drops from live and "19" from films.
        viewModel.applyParentalFilter(true)
        assertEquals(listOf("1", "2", "3", "4"), viewModel.categories.map { it.categoryId })
        assertFalse(viewModel.vodCategories.any { it.categoryId == "19" })
        viewModel.applyParentalFilter(false)
        assertTrue(viewModel.categories.any { it.categoryId == "9" })
    }

    @Test
    fun searchIgnoresAccentsAndHonoursTheParentalFilter() {
        login("demo")
        viewModel.applyParentalFilter(true)
        // "CINE" matches "Ciné" only if both case and accents are folded before comparing.
        viewModel.onSearchQueryChange("CINE")
        waitFor { viewModel.searchResultsChannels.isNotEmpty() }
        assertEquals(listOf("Ciné Classique", "Ciné Frissons"), viewModel.searchResultsChannels.map { it.name })
        // With the filter on, the adult channel is left out of the results; waiting for an empty
        // list proves the earlier matches were replaced.
        viewModel.onSearchQueryChange("rose")
        waitFor { viewModel.searchResultsChannels.isEmpty() }
        viewModel.applyParentalFilter(false)
        viewModel.onSearchQueryChange("rose")
        waitFor { viewModel.searchResultsChannels.map { it.name } == listOf("Nuit Rose") }
    }

    @Test
    fun catchupUrlOfAPastProgrammeIsServed() {
        login("demo")
        val now = System.currentTimeMillis() / 1000
        // Picks the last programme whose stop is more than 600 s before now. A programme without a
        // stop counts as ending now, so it is never chosen. For example, with now at 10000, a stop
        // of 9300 qualifies and a stop of 9500 does not.
        val past = runBlocking { viewModel.fullEpg(101) }.last { (it.stopTimestamp?.toLong() ?: now) < now - 600 }
        val url = viewModel.catchupUrl(101, past)!!
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    }

    @Test
    fun guideLoadsEveryProgrammeApartAndFallsBackToTheCacheWithoutTheProvider() {
        login("demo")
        val stream = viewModel.streams.first { it.streamId == 101 }
        // The guide map gets the full day, including programmes already ended, unlike
        // currentEpgMap, which this call leaves without 101.
        viewModel.loadGuideEpg(stream)
        waitFor { 101 in viewModel.guideEpgMap }
        val full = viewModel.guideEpgMap.getValue(101)
        assertTrue(full.first().stopTimestamp!!.toLong() < System.currentTimeMillis() / 1000)
        assertFalse(101 in viewModel.currentEpgMap)
        // Logged in again, the provider then gone: the cached programmes that still run or are to come.
        login("demo")
        server.close()
        val now = System.currentTimeMillis() / 1000
        viewModel.loadGuideEpg(stream)
        waitFor { 101 in viewModel.guideEpgMap }
        // From the cache, only programmes whose stop lies after now are kept, in their original
        // order.
        assertEquals(full.filter { it.stopTimestamp!!.toLong() > now }.map { it.title },
            viewModel.guideEpgMap.getValue(101).map { it.title })
    }
}
