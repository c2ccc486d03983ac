package app.zaldebex.player.ui.epg

import android.app.Application
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.xtream.XtreamStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class CatchupRouteTest {
    @get:Rule
    val rule = createComposeRule()
    private val server = XtreamStandIn().start()
    private val viewModel = RuntimeEnvironment.getApplication().let { MainViewModel(it, AppSettings(it), null) }
    private lateinit var nav: NavHostController

    @After
    fun tearDown() = server.close()

    /** Logs in on the stand-in and shows the archive route opened on yesterday of [streamId]. */
    private fun openCatchup(streamId: Int) {
        var done = false
        viewModel.login("Stand-in", server.baseUrl, "demo", "demo", null, null) { _, _ -> done = true }
        val end = System.currentTimeMillis() + 15_000
        while (!(done && viewModel.streams.isNotEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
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
        rule.waitUntil(15_000) { rule.onAllNodesWithText("\u25B6  Revoir").fetchSemanticsNodes().isNotEmpty() }
        // From the channel list to the programmes, then OK on the focused (first ended) programme.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        val url = nav.currentBackStackEntry?.arguments?.getString("url").orEmpty()
        assertTrue(url, url.startsWith(server.baseUrl + "/timeshift/demo/demo/") && url.endsWith("/101.ts"))
        assertEquals("catchup", nav.currentBackStackEntry?.arguments?.getString("kind"))
    }

    @Test
    fun channelWithoutArchiveOffersNoReplay() {
        openCatchup(102)
        assertTrue(rule.onAllNodesWithText("\u25B6  Revoir").fetchSemanticsNodes().isEmpty())
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        assertEquals("catchup", nav.currentDestination?.route)
    }
}
