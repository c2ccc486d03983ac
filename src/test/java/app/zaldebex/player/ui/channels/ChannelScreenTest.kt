package app.zaldebex.player.ui.channels

import android.app.Application
import android.view.KeyEvent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.StandInSession
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import app.zaldebex.player.ui.player.playerRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35], qualifiers = "w1280dp-h720dp")
class ChannelScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Backed by a database, so favourites written by one view model are read by a new one in the
     * same test.
     */
    private val session = StandInSession(withDatabase = true)
    private lateinit var nav: NavHostController

    @After
    fun tearDown() = session.close()

    /** The live route as the navigation graph gives it (GraphRouteContent classId 0). */
    private fun showLive(viewModel: MainViewModel) {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "live") {
                composable("live") {
                    // Collected as state so the favourite mark updates when toggleFavorite changes
                    // the list.
                    val favorites by viewModel.favorites.collectAsState()
                    ChannelScreen(
                        streams = viewModel.streams,
                        viewModel = viewModel,
                        selectedStreamId = viewModel.selectedLiveStreamId,
                        isFavorite = { id -> favorites.any { it.streamId == id } },
                        onToggleFavorite = viewModel::toggleFavorite,
                        onChannelSelected = { s ->
                            nav.navigate(playerRoute(viewModel.liveStreamUrl(s.streamId)!!, s.name, "live", s.streamId, s.categoryId))
                        },
                        onChannelFocused = viewModel::onChannelFocused,
                        onBack = { nav.popBackStack() },
                        onOpenGuide = { nav.navigate("guide") },
                        onOpenArchive = { nav.navigate("catchup") },
                        epg = viewModel.currentEpgMap,
                    )
                }
                // Empty screens give each navigate call a destination to land on without drawing
                // the player, guide or archive.
                listOf(PLAYER_ROUTE, "guide", "catchup").forEach { route -> composable(route) {} }
            }
        }
        rule.waitForIdle()
    }

    private fun press(keys: List<Key>) = rule.onRoot().performKeyInput { keys.forEach { pressKey(it) } }

    /** Lets the typing pause of the number entry (1.2 s on the main looper's clock) run out. */
    private fun settle() {
        // 3 × 600 ms = 1.8 s on both clocks, past the 1.2 s pause; both must move, because the
        // Compose clock and the looper are advanced separately.
        repeat(3) {
            rule.mainClock.advanceTimeBy(600)
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        }
        rule.waitForIdle()
    }

    /**
     * Null while the current destination carries no url argument, as on the live route.
     */
    private fun openedUrl() = nav.currentBackStackEntry?.arguments?.getString("url")

    @Test
    fun listsGroupsAndChannelsThenOkPreviewsAndSecondOkOpensThePlayer() {
        val viewModel = session.login()
        showLive(viewModel)
        rule.onNodeWithText("FR | Sport").assertExists()
        rule.onNodeWithText("Info Régions").assertExists()
        // The first OK only selects the focused channel, 101, and stays on the list.
        press(listOf(Key.DirectionCenter))
        rule.runOnIdle {
            assertEquals(101, viewModel.selectedLiveStreamId)
            assertEquals("live", nav.currentDestination?.route)
        }
        press(listOf(Key.DirectionCenter))
        // The second OK on the selected channel opens the player with its live URL.
        rule.runOnIdle { assertEquals(viewModel.liveStreamUrl(101), openedUrl()) }
    }

    @Test
    fun favouriteSurvivesARestartOfTheViewModel() {
        showLive(session.login())
        press(listOf(Key.DirectionDown))
        // Down moves to the second channel, 102; the blue key, built from the Android key code,
        // toggles it as a favourite.
        press(listOf(Key(KeyEvent.KEYCODE_PROG_BLUE)))
        // A fresh view model is logged in on the same session; finding 102 in its favourites shows
        // the toggle was saved, not just held in memory.
        val restarted = session.login(session.newViewModel())
        session.waitFor { restarted.favorites.value.map { it.streamId } == listOf(102) }
    }

    @Test
    fun typedNumberOpensThatChannelAndAnUnknownNumberChangesNothing() {
        val viewModel = session.login()
        showLive(viewModel)
        press(listOf(Key.Seven, Key.Seven))
        // The typed digits stay on screen until the pause ends.
        rule.onNodeWithText("77").assertExists()
        settle()
        rule.onNodeWithText("77").assertDoesNotExist()
        rule.runOnIdle {
            assertEquals("live", nav.currentDestination?.route)
            // 77 matches no channel, so nothing is selected and the route stays on the list.
            assertNull(viewModel.selectedLiveStreamId)
        }
        press(listOf(Key.Three))
        settle()
        // A known number goes straight to the player, without the preview step that OK takes.
        rule.runOnIdle { assertEquals(viewModel.liveStreamUrl(103), openedUrl()) }
    }
}
