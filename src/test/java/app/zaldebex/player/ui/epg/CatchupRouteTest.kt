package app.zaldebex.player.ui.epg

import android.app.Application
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.main.StandInSession
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class CatchupRouteTest {
    @get:Rule
    val rule = createComposeRule()
    private val session = StandInSession()
    private val server = session.server
    private val viewModel = session.viewModel
    private lateinit var nav: NavHostController

    @After
    fun tearDown() = session.close()

    /** Logs in on the stand-in and shows the archive route opened on yesterday of [streamId]. */
    private fun openCatchup(streamId: Int) {
        session.login()
        session.waitFor { viewModel.streams.isNotEmpty() }
        // Must run before the content is shown so the route opens on this channel and day; the
        // index is the position of −1 in TvDayOffsets.
        viewModel.openCatchup(viewModel.streams.first { it.streamId == streamId }, TvDayOffsets.indexOf(-1))
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "catchup") {
                composable("catchup") { CatchupRoute(viewModel, nav) }
                composable(PLAYER_ROUTE) { }
            }
        }
        rule.waitUntil(15_000) { viewModel.catchupPrograms.isNotEmpty() }
        rule.waitForIdle()
    }

    @Test
    fun okOnPastProgrammeWithArchivePlaysItsTimeshiftUrl() {
        openCatchup(101)
        // For a channel with archive, the replay label appears only once its programmes are drawn.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("\u25B6  Revoir").fetchSemanticsNodes().isNotEmpty() }
        // From the channel list to the programmes, then OK on the focused (first ended) programme.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        val url = nav.currentBackStackEntry?.arguments?.getString("url").orEmpty()
        // The middle of the URL varies with the programme, so only the provider prefix with user
        // and password and the stream suffix are checked.
        assertTrue(url, url.startsWith(server.baseUrl + "/timeshift/demo/demo/") && url.endsWith("/101.ts"))
        assertEquals("catchup", nav.currentBackStackEntry?.arguments?.getString("kind"))
    }

    @Test
    fun channelWithoutArchiveOffersNoReplay() {
        openCatchup(102)
        // Channel 102 keeps no archive, so no programme offers a replay.
        assertTrue(rule.onAllNodesWithText("\u25B6  Revoir").fetchSemanticsNodes().isEmpty())
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        // OK on such a programme opens nothing, and the route stays on the archive.
        assertEquals("catchup", nav.currentDestination?.route)
    }

    @Test
    fun upAndDownMoveOneDayAPress() {
        val days = mutableListOf<Int>()
        // Starts on day index 3; the last lambda handles other keys and here declines them all.
        val keys = CatchupKeyHandler(3, { days += it }, FocusRequester()) { false }
        // 19 and 20 are the Android D-pad up and down key codes, and 0 and 1 are the down and up
        // actions. Only the down half moves the day, and nothing feeds the new day back, so both
        // steps start from 3: up gives 2, down gives 4, and the up halves add nothing.
        for (key in listOf(19, 20)) for (action in listOf(0, 1)) keys(key, action)
        assertEquals(listOf(2, 4), days)
    }

    @Test
    fun channelCursorPastTheCategoryCountIsScrolledTo() {
        val state = LazyListState()
        rule.setContent {
            // 40 rows of 40 dp sit in a 200 dp column, so only about five are visible at first.
            LazyColumn(Modifier.height(200.dp), state) { items(40) { Text("Chaîne $it", Modifier.height(40.dp)) } }
            LaunchedEffect(Unit) {
                // There are three categories and a cursor of 30. The cursor lies past the category
                // count, so while the browser is showing, the helper must scroll the list until
                // row 30 is displayed.
                tvCatchupBrowserKeepCategoryVisibleWhenShowing(List(3) { Category("$it") }, state, mutableStateOf(true), mutableIntStateOf(30))
            }
        }
        rule.onNodeWithText("Chaîne 30").assertIsDisplayed()
    }
}
