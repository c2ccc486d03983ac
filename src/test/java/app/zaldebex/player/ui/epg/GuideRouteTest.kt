package app.zaldebex.player.ui.epg

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.MainActivity
import app.zaldebex.player.Screen
import app.zaldebex.player.showGraphBehindTheGate
import app.zaldebex.player.waitFor
import app.zaldebex.player.ui.main.StandInSession
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class GuideRouteTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val session = StandInSession()
    private val server = session.server
    private val viewModel = session.viewModel
    private lateinit var nav: NavHostController

    @After
    fun tearDown() = session.close()

    /** Logs in on the stand-in, its clock [behindMillis] late. */
    private fun logIn(behindMillis: Long = 0L) {
        server.now = { System.currentTimeMillis() - behindMillis }
        session.login()
        session.waitFor { viewModel.streams.isNotEmpty() }
    }

    /** Logs in and shows the guide on the first group. */
    private fun openGuide(behindMillis: Long = 0L) {
        logIn(behindMillis)
        rule.activity.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Screen.Guide.route) {
                composable(Screen.Guide.route) { GuideRoute(viewModel, nav) }
                composable(PLAYER_ROUTE) { }
            }
        }
        rule.waitUntil(15_000) { loaded(101) }
        rule.waitForIdle()
    }

    /** The channel's programmes have come (the main looper run for the answers posted to it). */
    private fun loaded(streamId: Int): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.currentEpgMap[streamId].orEmpty().isNotEmpty()
    }

    private fun press(keys: List<Key>) = keys.forEach { key ->
        rule.onRoot().performKeyInput { pressKey(key) }
        rule.waitForIdle()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsCurrentAndNextProgrammesAndSetsAReminder() {
        openGuide()
        val (current, next) = viewModel.currentEpgMap.getValue(101)
        assertTrue(shown("Info Continue · ${cClock(cStart(current))} – ${cClock(cStop(current))}"))
        assertTrue(shown(current.title) && shown(next.title))
        // Right moves to the next (upcoming) programme; Up twice reaches its "Rappel" button.
        press(listOf(Key.DirectionRight))
        assertTrue(shown("Info Continue · ${cClock(cStart(next))} – ${cClock(cStop(next))}"))
        press(listOf(Key.DirectionUp, Key.DirectionUp, Key.DirectionCenter))
        assertTrue(shown("Rappel activé"))
        assertTrue(viewModel.hasReminder(viewModel.streams.first { it.streamId == 101 }, next))
    }

    @Test
    fun okOnPastProgrammeReplaysItWithArchiveOnly() {
        // The provider's clock a day late: every programme the guide loaded has ended.
        openGuide(86_400_000L)
        rule.waitUntil(15_000) { loaded(102) }
        // Left: the last ended programme of the first channel (101, with archive), then OK.
        press(listOf(Key.DirectionLeft))
        assertTrue(shown("Revoir"))
        press(listOf(Key.DirectionCenter))
        val url = nav.currentBackStackEntry?.arguments?.getString("url").orEmpty()
        assertTrue(url, url.startsWith(server.baseUrl + "/timeshift/demo/demo/") && url.endsWith("/101.ts"))
        assertEquals("catchup", nav.currentBackStackEntry?.arguments?.getString("kind"))
        // Back on the guide, channel 102 keeps no archive: no replay, OK watches it live.
        rule.runOnUiThread { nav.popBackStack() }
        rule.waitForIdle()
        press(listOf(Key.DirectionDown, Key.DirectionLeft))
        assertTrue(!shown("Revoir") && shown("Regarder la chaîne"))
        press(listOf(Key.DirectionCenter))
        assertEquals("live", nav.currentBackStackEntry?.arguments?.getString("kind"))
        assertEquals("102", nav.currentBackStackEntry?.arguments?.getString("streamId"))
    }

    @Test
    fun redKeyGivenToTheActivityOpensTheGuideGroupsOnTheGuide() {
        logIn()
        val graph = rule.activity.showGraphBehindTheGate(viewModel)
        rule.waitFor { graph()?.currentDestination?.route == Screen.Home.route }
        rule.runOnUiThread { graph()!!.navigate(Screen.Guide.route) }
        rule.waitUntil(15_000) { loaded(101) }
        rule.waitForIdle()
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)) }
        rule.waitForIdle()
        assertTrue(shown("GROUPES"))
        assertEquals(Screen.Guide.route, graph()?.currentDestination?.route)
    }
}
