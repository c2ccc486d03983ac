/*
 * Composes SettingsScreen with a MainViewModel backed by an XtreamStandIn server and an in-memory
 * Room database, and checks that switching a setting changes the view model and reaches the
 * DataStore. Each test clicks its way to a switch, then polls the stored flow, because the save
 * finishes after the click. tearDown clears the store and closes the server and database, so one
 * test's saved choices never reach the next.
 */
package app.zaldebex.player.ui.settings

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import app.zaldebex.player.data.local.AppDatabase
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.dataStore
import app.zaldebex.player.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.xtream.XtreamStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = XtreamStandIn().start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built per test instance and closed in tearDown; it holds the playlist the auto-login test
     * saves.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val settings = AppSettings(context)

    @After
    fun tearDown() {
        // The DataStore lives for the whole test JVM: what these tests saved goes.
        runBlocking { context.dataStore.edit { it.clear() } }
        server.close()
        database.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves the looper clock by 20 ms each pass, so delayed tasks run too, not
            // just the ones already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun autoLoginTurnedOffIsSavedAndTheNextStartStaysLoggedOut() {
        runBlocking {
            // insertPlaylist returns the new row id as a Long, converted for setLastPlaylistId;
            // this stored playlist is what an auto-login would reuse.
            val id = database.playlistDao().insertPlaylist(Playlist(name = "Salon", host = server.baseUrl, user = "demo", pass = "demo"))
            settings.setLastPlaylistId(id.toInt())
        }
        val viewModel = MainViewModel(context, settings, database.playlistDao())
        rule.setContent { SettingsScreen(viewModel) }
        // The switch lives in the account section, which must be opened first.
        rule.onNodeWithText("Compte & listes").performClick()
        rule.onNodeWithText("Connexion automatique").performClick()
        rule.waitForIdle()
        // Polls until the stored value is false, since the click saves asynchronously.
        waitFor { runBlocking { !settings.autoLogin.first() } }

        // A second view model over the same settings and database plays the part of the next app
        // start.
        val next = MainViewModel(context, settings, database.playlistDao())
        next.onStart()
        waitFor { !next.isAutoLoggingIn }
        // With auto-login off, onStart leaves no user logged in, so username stays empty.
        assertEquals("", next.username)
    }

    @Test
    fun parentalSwitchHidesTheAdultCategoryAndIsSaved() {
        val viewModel = MainViewModel(context, settings, database.playlistDao())
        var ok = false
        viewModel.login("Stand-in", server.baseUrl, "demo", "demo", null, null) { success, _ -> ok = success }
        waitFor { ok }
        // Category 9 is present after login, so its absence later comes from the switch.
        assertTrue(viewModel.categories.any { it.categoryId == "9" })
        rule.setContent { SettingsScreen(viewModel) }
        rule.onNodeWithText("Contrôle parental").performClick()
        rule.onNodeWithText("Masquer les catégories adultes").performClick()
        rule.waitForIdle()
        // The category leaves the view model's list as soon as the click has been handled, before
        // the save is seen.
        assertFalse(viewModel.categories.any { it.categoryId == "9" })
        // The switch must also end up stored as on.
        waitFor { runBlocking { settings.parentalControl.first() } }
    }
}
