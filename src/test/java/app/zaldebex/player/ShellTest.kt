/*
 * UI tests of the activation screen and the gated navigation graph. The first refuses a short PIN
 * locally. The second auto-logs into a seeded playlist, opens Live by key code 183 and exits by
 * double back. The third learns F1 as a colour key in the settings and uses it to reach Live. Each
 * test builds its own view model. Only the colour-key test clears the shared DataStore at its end.
 */
package app.zaldebex.player

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.datastore.preferences.core.edit
import app.zaldebex.player.data.local.dataStore
import kotlinx.coroutines.flow.first
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import app.zaldebex.player.data.local.AppDatabase
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.ui.AppNotice
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.activation.ActivationScreen
import app.zaldebex.player.utils.ActivationManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.xtream.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp-land")
class ShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val dnsFailure = "Connexion Internet ou DNS indisponible. Essayez un autre réseau."

    @Test
    fun fiveDigitPinIsRefusedBeforeAnyRequest() {
        // The view model gets no settings and no DAO, because only the activation screen's
        // validation is exercised.
        rule.activity.setContent { ActivationScreen(ActivationManager(rule.activity), MainViewModel(rule.activity, null, null), {}, {}) }
        // The licence and trial checks run on their own at start. The test waits for both network
        // failures before typing, so their notices do not arrive mid-test.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(dnsFailure)).fetchSemanticsNodes().size == 2 }
        rule.onNode(hasSetTextAction()).performTextInput("12345")
        rule.onNodeWithText("Récupérer les playlists").performClick()
        // The five-digit PIN is refused by the length rule, and only that message is awaited.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Le code PIN doit contenir 6 chiffres.")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun behindTheGateAutoLoginReachesHomeAndRedKeyOpensLive() {
        XtreamStandIn().start().use { server ->
            val context = rule.activity
            val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
            val settings = AppSettings(context)
            runBlocking {
                // The playlist id is stored as the last used one, so the view model logs into it
                // automatically.
                val id = db.playlistDao().insertPlaylist(Playlist(name = "Stand-in", host = server.baseUrl, user = "demo", pass = "demo"))
                settings.setLastPlaylistId(id.toInt())
            }
            val viewModel = MainViewModel(context, settings, db.playlistDao())
            val nav = rule.activity.showGraphBehindTheGate(viewModel)
            rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route }
            assertTrue(viewModel.categories.isNotEmpty())
            // Categories loaded and the auto-login flag cleared together show that the login
            // completed.
            assertFalse(viewModel.isAutoLoggingIn)

            // Only a key-down with code 183 is dispatched. The activity's key handling must route
            // it to Live.
            rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 183)) }
            rule.waitFor { nav()?.currentDestination?.route == Screen.Live.route }
            // The live route's content (GraphRouteContent classId 0) lists the channels.
            rule.onNodeWithText("Info Régions").assertExists()

            // Back pops to home (the live screen leaves once its transition ends); on home (nothing
            // left to pop) the first press only warns. (Frames held, so the notice stays up to be read.)
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route }
            // Idle before holding frames, so the pop's transition has ended and the next back
            // press reaches Home's handler.
            rule.waitForIdle()
            rule.mainClock.autoAdvance = false
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            // The first back press on Home only warns and keeps the activity open.
            assertEquals("Appuyez encore sur Retour pour quitter", AppNotice.current.value?.text)
            assertFalse(rule.activity.isFinishing)
            // A second press while the warning is still up, with frames held, finishes the
            // activity.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            assertTrue(rule.activity.isFinishing)
        }
    }

    @Test
    fun aColourKeyLearnedInTheSettingsOpensItsRoute() {
        val context = rule.activity
        val viewModel = MainViewModel(context, null, null)
        val nav = rule.activity.showGraphBehindTheGate(viewModel)
        rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route }
        rule.runOnUiThread { nav()!!.navigate(Screen.Settings.route) }
        rule.onNodeWithText("Interface").performClick()
        // The entry sits below the fold of the Interface section, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("Touches de couleur").performScrollTo().performClick()
        // F1 is learned for the red key (the key waiting first); OK only presses Terminer.
        rule.onNodeWithText("Terminer").performKeyPress(ComposeKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)))
        // The learned key is shown by its Android code, and KEYCODE_F1 is 131.
        rule.onNodeWithText("Code 131").assertExists()
        rule.onNodeWithText("Terminer").performClick()
        // Four stored slots. Only the first one is learned, and the others stay 0.
        rule.waitFor { runBlocking { AppSettings(context).colorKeyCodes.first() } == listOf(131, 0, 0, 0) }

        rule.runOnUiThread { nav()!!.popBackStack() }
        rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route }
        // Back on Home, F1 alone now opens the red key's route.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)) }
        rule.waitFor { nav()?.currentDestination?.route == Screen.Live.route }
        // The DataStore outlives the activity, so the learned key is cleared here to keep it from
        // reaching other tests.
        runBlocking { context.dataStore.edit { it.clear() } }
    }
}
