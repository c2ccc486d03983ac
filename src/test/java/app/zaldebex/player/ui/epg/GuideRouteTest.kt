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
import java.util.Calendar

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

    /** Logs in on the stand-in. */
    private fun logIn() {
        session.login()
        session.waitFor { viewModel.streams.isNotEmpty() }
    }

    /** Logs in and shows the guide on the first group. */
    private fun openGuide() {
        logIn()
        // Replaces the activity's own content with a guide-only graph and an empty player route.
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
        // Without running the looper, answers already posted would not reach guideEpgMap, and
        // waitUntil would time out.
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.guideEpgMap[streamId].orEmpty().isNotEmpty()
    }

    private fun press(keys: List<Key>) = keys.forEach { key ->
        rule.onRoot().performKeyInput { pressKey(key) }
        rule.waitForIdle()
    }

    /**
     * Matching is by substring, so a detail line is found even inside longer text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsCurrentAndNextProgrammesAndSetsAReminder() {
        openGuide()
        val programmes = viewModel.guideEpgMap.getValue(101)
        val now = System.currentTimeMillis() / 1000
        // Finds the programme covering now, with start inclusive and stop exclusive; the test
        // takes the one after it as the next programme.
        val i = programmes.indexOfFirst { guideStartSeconds(it) <= now && now < guideStopSeconds(it) }
        val (current, next) = programmes[i] to programmes[i + 1]
        assertTrue(shown("Info Continue · ${guideTimeLabel(guideStartSeconds(current))} – ${guideTimeLabel(guideStopSeconds(current))}"))
        assertTrue(shown(current.title) && shown(next.title))
        // Right moves to the next (upcoming) programme; Up twice reaches its "Rappel" button.
        press(listOf(Key.DirectionRight))
        assertTrue(shown("Info Continue · ${guideTimeLabel(guideStartSeconds(next))} – ${guideTimeLabel(guideStopSeconds(next))}"))
        // The reminder is checked both on screen and in the view model.
        press(listOf(Key.DirectionUp, Key.DirectionUp, Key.DirectionCenter))
        assertTrue(shown("Rappel activé"))
        assertTrue(viewModel.hasReminder(viewModel.streams.first { it.streamId == 101 }, next))
    }

    @Test
    fun leftReachesEndedProgrammesToReplayAndGreenTheNextDayAtEight() {
        openGuide()
        // Down later reaches 102, so its programmes must be loaded too.
        rule.waitUntil(15_000) { loaded(102) }
        // Left from the current programme of the first channel (101, with archive): the one that
        // ended before it, replayed on OK.
        press(listOf(Key.DirectionLeft))
        assertTrue(shown("RATTRAPAGE") && shown("Revoir"))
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
        // Without archive, OK opens the live stream instead, with kind "live" and the stream id
        // passed as text.
        assertEquals("live", nav.currentBackStackEntry?.arguments?.getString("kind"))
        assertEquals("102", nav.currentBackStackEntry?.arguments?.getString("streamId"))
        // Green: the next day at 20:00, the programme of 102 that covers it.
        rule.runOnUiThread { nav.popBackStack() }
        rule.waitForIdle()
        press(listOf(Key.ProgramGreen))
        // Local time tomorrow at 20:00. Seconds and milliseconds keep their current values, so the
        // instant lies within the first minute after eight.
        val eight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0)
        }.timeInMillis / 1000
        // The same covering rule as in the guide finds the programme the green key should land on;
        // first throws unless 102's list reaches tomorrow evening.
        val program = viewModel.guideEpgMap.getValue(102).first { guideStartSeconds(it) <= eight && eight < guideStopSeconds(it) }
        val name = viewModel.streams.first { it.streamId == 102 }.name
        // "À VENIR" marks a programme that has not started yet.
        assertTrue(shown("À VENIR") && shown("$name · ${guideTimeLabel(guideStartSeconds(program))} – ${guideTimeLabel(guideStopSeconds(program))}"))
        assertTrue(shown(program.title))
    }

    @Test
    fun redKeyGivenToTheActivityOpensTheGuideGroupsOnTheGuide() {
        logIn()
        // Returns a getter for the graph's controller, read afresh each time because it may be
        // null until the graph is composed.
        val graph = rule.activity.showGraphBehindTheGate(viewModel)
        rule.waitFor { graph()?.currentDestination?.route == Screen.Home.route }
        rule.runOnUiThread { graph()!!.navigate(Screen.Guide.route) }
        rule.waitUntil(15_000) { loaded(101) }
        rule.waitForIdle()
        // Only the down half is sent, straight to the activity's dispatch, so the activity's own
        // key handling, not a Compose node, must turn red into the guide's groups.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)) }
        rule.waitForIdle()
        assertTrue(shown("GROUPES"))
        // The groups open on the guide itself, and the route does not change.
        assertEquals(Screen.Guide.route, graph()?.currentDestination?.route)
    }
}
