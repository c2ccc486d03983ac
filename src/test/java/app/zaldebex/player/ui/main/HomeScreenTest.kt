/*
 * Drives MainMenuScreen under Robolectric at a 1280×720 dp TV size, with a view model that
 * StandInSession has already logged in. showHome builds a NavHost whose only drawn screen is home;
 * every other route, the player included, is an empty destination, so each test checks only where
 * a click or key leads and with which url argument. Tests seed watch progress and shelf switches
 * through session.settings before showHome, so the screen composes with them already stored. The
 * last test composes ContinueWatchingDialog on its own. tearDown closes the session and its server
 * after every test.
 */
package app.zaldebex.player.ui.main

import android.app.Application
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Running under the plain Application class keeps the app's own Application out of the test, and
 * the w1280dp-h720dp qualifier gives every test the same landscape layout for the bounds
 * comparisons below.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35], qualifiers = "w1280dp-h720dp")
class HomeScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and a settings
     * store that the session's init has just emptied.
     */
    private val session = StandInSession()
    /**
     * Only assigned inside setContent, so reading it before showHome throws as an uninitialised
     * lateinit.
     */
    private lateinit var nav: NavHostController

    @After
    fun tearDown() = session.close()

    private fun showHome() {
        // Returns only once the demo/demo login has succeeded, so the first composition already
        // has the live channels and categories.
        val viewModel = session.login()
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { MainMenuScreen(viewModel, nav) }
                // Registering every route the home can open as an empty destination lets navigate
                // succeed without drawing anything; PLAYER_ROUTE is among them so resume clicks
                // land there.
                listOf("live", "films", "series", "catchup", "playlists", "search", "settings", PLAYER_ROUTE)
                    .forEach { route -> composable(route) {} }
            }
        }
        rule.waitForIdle()
    }

    @Test
    fun homeShowsChannelsAndCategoriesAndEachPillOpensItsRoute() {
        showHome()
        // Both names come from the server's live list: a channel and a category drawn on the home.
        rule.onNodeWithText("Info Continue").assertExists()
        rule.onNodeWithText("FR | Informations").assertExists()
        for ((pill, route) in listOf("DIRECT" to "live", "FILMS" to "films", "SÉRIES" to "series",
            "RATTRAPAGE" to "catchup", "LISTES" to "playlists")) {
            // Each pass starts on home, because the previous pass popped back to it; without that
            // pop the next pill would not be on screen.
            rule.onNodeWithText(pill).performClick()
            rule.runOnIdle {
                assertEquals(route, nav.currentDestination?.route)
                // Runs inside runOnIdle so the route read above and this pop both see navigation
                // that has settled.
                nav.popBackStack()
            }
        }
    }

    @Test
    fun shelvesShowTheStartedTitleAndTheRecentFilmsNewestFirst() {
        // 600 000 ms is 10 minutes into a 58-minute film (3 480 000 ms), so the title counts as
        // started and belongs on the continue shelf.
        val started = WatchHistoryItem("http://x/movie/demo/demo/5201.mp4", "Océans entamé", positionMs = 600_000, durationMs = 3_480_000, updatedAt = 1_000)
        runBlocking {
            session.settings.saveWatchProgress(started)
            // Both switches are stored before showHome, so the home composes with the recent-films
            // shelf shown and the documentaries shelf hidden.
            session.settings.setShowRecentMovies(true)
            session.settings.setShowTopDocumentaries(false)
        }
        showHome()
        // Login completes before the film list is loaded, and the recent-films shelf has nothing
        // to draw until vodStreams is filled.
        session.waitFor { session.viewModel.vodStreams.isNotEmpty() }
        // The first node that can scroll to a child is used as the home's list; both shelves are
        // reached through it.
        val home = rule.onAllNodes(hasScrollToNodeAction())[0]
        home.performScrollToNode(hasText("FILMS RÉCENTS"))
        // Volcans was added today, Vol 714 yesterday.
        assertTrue(rule.onNodeWithText("Volcans").getBoundsInRoot().left < rule.onNodeWithText("Vol 714 pour Lisbonne").getBoundsInRoot().left)
        home.performScrollToNode(hasText("CONTINUER À REGARDER"))
        // The click must open the player with the saved url as its argument, which is what the two
        // assertions read back.
        rule.onNodeWithText("Océans entamé").performClick()
        rule.runOnIdle {
            assertEquals(PLAYER_ROUTE, nav.currentDestination?.route)
            assertEquals(started.url, nav.currentBackStackEntry?.arguments?.getString("url"))
        }
    }

    @Test
    fun continueWindowListsNewestFirstResumesAndYellowKeyRemoves() {
        // updatedAt 1 000 is older than 2 000 on the next line, so Film Récent must come first in
        // the window.
        val older = WatchHistoryItem("http://x/movie/demo/demo/5001.mp4", "Film Ancien", positionMs = 600_000, durationMs = 5_400_000, updatedAt = 1_000)
        // 65 000 ms is 65 seconds, drawn as 1:05 in the resume label checked below.
        val newer = WatchHistoryItem("http://x/movie/demo/demo/5002.mp4", "Film Récent", positionMs = 65_000, durationMs = 5_400_000, updatedAt = 2_000)
        runBlocking {
            session.settings.saveWatchProgress(older)
            session.settings.saveWatchProgress(newer)
        }
        showHome()
        rule.onNodeWithContentDescription("Continuer à regarder").performClick()
        // The header counts the history: two saved items give the plural form.
        rule.onNodeWithText("2 titres commencés").assertExists()
        // The titles show on the home's shelf too: these are the window's.
        val newLeft = rule.onAllNodes(hasText("Film Récent") and hasAnyAncestor(isDialog()))[0].getBoundsInRoot().left
        assertTrue(newLeft < rule.onNode(hasText("Film Ancien") and hasAnyAncestor(isDialog())).getBoundsInRoot().left)
        rule.onNodeWithText("Reprendre à 1:05").assertExists()

        // The yellow key removes Film Récent, the first card; the wait below checks that only
        // older is left in the stored history.
        rule.onNodeWithText("2 titres commencés").performKeyInput { pressKey(Key(KeyEvent.KEYCODE_PROG_YELLOW)) }
        rule.waitForIdle()
        // The removal reaches the settings store asynchronously, so the test polls the stored flow
        // instead of asserting at once.
        session.waitFor { runBlocking { session.settings.watchHistory.first() } == listOf(older) }
        // With one item left the header becomes singular, and centre resumes that remaining title.
        rule.onNodeWithText("1 titre commencé").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.runOnIdle {
            assertEquals(PLAYER_ROUTE, nav.currentDestination?.route)
            assertEquals(older.url, nav.currentBackStackEntry?.arguments?.getString("url"))
            // A resume from this window keeps playFromStart false, so the player continues from
            // the saved position.
            assertEquals(false, session.viewModel.playFromStart)
        }
    }

    @Test
    fun continueWindowRightStopsAtTheFifthDrawnTitle() {
        // TvHomeBody hands the whole history to the window, which draws five cards.
        val titles = (1..6).map { WatchHistoryItem("http://x/movie/demo/demo/510$it.mp4", "Titre $it", positionMs = 60_000, durationMs = 5_400_000) }
        var resumed: WatchHistoryItem? = null
        // The first callback is a no-op; the second records which item the window asks to resume.
        rule.setContent { ContinueWatchingDialog(titles, {}) { resumed = it } }
        // From the first card, four presses reach index 4 and the last two change nothing, so
        // centre then resumes titles[4], Titre 5, not the sixth, undrawn title.
        rule.onNodeWithText("6 titres commencés").performKeyInput { repeat(6) { pressKey(Key.DirectionRight) } }
        rule.onNodeWithText("6 titres commencés").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.runOnIdle { assertEquals(titles[4], resumed) }
    }
}
