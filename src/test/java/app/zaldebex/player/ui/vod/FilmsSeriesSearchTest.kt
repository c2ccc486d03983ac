/*
 * Drives the films, series and search screens with a MainViewModel logged in to an XtreamStandIn
 * server. setUp logs in before every test; show builds a NavHost with the chosen start screen plus
 * the movie detail, series detail and player routes, and the player destination only records the
 * url it was given in playedUrl. Tests click through lists and details and compare that url, or
 * the view model's state, with the server's paths. Waits use the compose clock, while idleUntil
 * pumps the Robolectric looper for work outside the composition.
 */
package app.zaldebex.player.ui.vod

import android.app.Application
import android.os.Looper
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.routeContent
import app.zaldebex.player.data.local.WatchHistoryItem
import kotlinx.coroutines.runBlocking
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import app.zaldebex.player.ui.theme.ZaldeBexTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.xtream.XtreamStandIn

/** Films, series and search behind the gate, with the real view model on the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp")
class FilmsSeriesSearchTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = XtreamStandIn().start()
    private lateinit var viewModel: MainViewModel
    /**
     * Set when the player destination is composed; tests wait for it to become non-null after a
     * play click.
     */
    private var playedUrl: String? = null

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        viewModel = MainViewModel(context, AppSettings(context), null)
        var done = false
        // done is set whatever the outcome, so a failed login does not stall setUp; the later
        // waits fail instead.
        viewModel.login("Stand-in", server.baseUrl, "demo", "demo", null, null) { _, _ -> done = true }
        idleUntil { done }
    }

    @After
    fun tearDown() = server.close()

    /**
     * Unlike the other helpers here, it does not throw on timeout: after 15 s it just returns and
     * leaves the failure to the next assertion.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The graph with the detail and player routes, starting at [start] drawn by [screen]. */
    private fun show(start: String, screen: @Composable AnimatedContentScope.(NavHostController) -> Unit) = compose.setContent {
        ZaldeBexTheme {
            val nav = rememberNavController()
            NavHost(nav, start) {
                composable(start) { screen(nav) }
                // Only the home start also gets the films and series routes, which the back test
                // navigates to.
                if (start == "home") {
                    composable("films") { FilmsRoute(viewModel, nav) }
                    composable("series") { SeriesRoute(viewModel, nav) }
                }
                composable(MOVIE_DETAIL_ROUTE) { MovieDetailRoute(viewModel, nav) }
                composable(SERIES_DETAIL_ROUTE) { SeriesDetailRoute(viewModel, nav) }
                // Declaring url as a string argument lets the destination read it from the back
                // stack entry.
                composable(PLAYER_ROUTE, listOf(navArgument("url") { type = NavType.StringType })) {
                    playedUrl = it.arguments?.getString("url")
                }
            }
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun filmsListACategoryAndTheDetailShowsInfoAndPlays() {
        show("films") { nav -> FilmsRoute(viewModel, nav) }
        waitForText("Course contre la nuit")
        // Only the first category's films show at first; this film appears only once its category
        // is chosen.
        compose.onNodeWithText("Mon voisin le chef").assertDoesNotExist()
        compose.onNodeWithText("Films | Comédie").performClick()
        waitForText("Mon voisin le chef")
        // The title can match more than one node; the last one is clicked.
        compose.onAllNodesWithText("Mon voisin le chef").onLast().performClick()
        // Anne Leroy appears only in the loaded detail, so the wait confirms the detail has its
        // info.
        waitForText("Anne Leroy")
        compose.waitForIdle()
        compose.onNodeWithText("Un restaurateur étoilé emménage au-dessus d'une friterie.").assertExists()
        compose.onNodeWithText("Regarder").performClick()
        compose.waitUntil(5_000) { playedUrl != null }
        assertEquals("${server.baseUrl}/movie/demo/demo/5101.mp4", playedUrl)
    }

    @Test
    fun aStartedFilmOffersResumeOrPlayingFromTheStart() {
        idleUntil { viewModel.vodStreams.isNotEmpty() }
        val movie = viewModel.vodStreams.first { it.streamId == 5001 }
        val url = viewModel.movieUrl(movie)!!
        // 3 725 000 ms is 1 h 2 min 5 s of a 7 200 000 ms (2 h) film, hence the label Reprendre à
        // 1:02:05.
        runBlocking { viewModel.appSettings!!.saveWatchProgress(WatchHistoryItem(url, "Course", null, null, null, null, 3_725_000, 7_200_000, 1)) }
        // The detail route draws the selected movie, so it is selected before composing.
        viewModel.selectMovie(movie)
        show("detail") { nav -> MovieDetailRoute(viewModel, nav) }
        waitForText("Reprendre à 1:02:05")
        compose.onNodeWithText("Depuis le début").performClick()
        compose.waitUntil(5_000) { playedUrl != null }
        assertEquals(url, playedUrl)
        // Depuis le début opens the same url but sets playFromStart.
        assertTrue(viewModel.playFromStart)
    }

    @Test
    fun seriesDetailListsSeasonsAndEpisodesAndPlaysOne() {
        show("series") { nav -> SeriesRoute(viewModel, nav) }
        waitForText("Les Gardiens du Phare")
        compose.onAllNodesWithText("Les Gardiens du Phare").onLast().performClick()
        // Waits for both the season header and the episode title before clicking.
        waitForText("Saison 2")
        waitForText("La tempête")
        compose.waitForIdle()
        compose.onNodeWithText("La tempête", substring = true).performClick()
        compose.waitUntil(5_000) { playedUrl != null }
        assertEquals("${server.baseUrl}/series/demo/demo/700112.mp4", playedUrl)
        // After a season's last episode comes the next season's first.
        assertEquals(
            "${server.baseUrl}/series/demo/demo/700121.mp4",
            viewModel.nextEpisodeAfter("${server.baseUrl}/series/demo/demo/700113.mp4")?.first,
        )
    }

    @Test
    fun searchFindsChannelFilmAndSeriesAndAnEmptyQueryNothing() {
        // The graph's search route: GraphRouteContent classId 1.
        show(SEARCH_ROUTE) { nav -> routeContent(viewModel, nav, 1)(this, nav.getBackStackEntry(SEARCH_ROUTE)) }
        val field = compose.onNode(hasSetTextAction())
        // The two letters in match a channel, a film and a series, each shown under its own tab.
        field.performTextInput("in")
        waitForText("Info Continue")
        compose.onNodeWithText("FILMS").performClick()
        waitForText("Mon voisin le chef")
        compose.onNodeWithText("SÉRIES").performClick()
        waitForText("Hôpital Saint-Roch")
        field.performTextClearance()
        compose.waitForIdle()
        // An empty query must empty the result lists, not keep the previous ones.
        assertTrue(viewModel.searchResultsChannels.isEmpty() && viewModel.searchResultsMovies.isEmpty())
        compose.onNodeWithText("Hôpital Saint-Roch").assertDoesNotExist()
    }

    @Test
    fun backLeavesABrowserForTheScreenUnderItAndADetailForItsBrowser() {
        lateinit var nav: NavHostController
        lateinit var back: OnBackPressedDispatcher
        // The lambda runs inside the composition, which is the only place the nav controller and
        // back dispatcher can be read.
        show("home") { n -> nav = n; back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher }
        for ((route, title, detail) in listOf(
            Triple("films", "Course contre la nuit", MOVIE_DETAIL_ROUTE),
            Triple("series", "Les Gardiens du Phare", SERIES_DETAIL_ROUTE),
        )) {
            compose.runOnIdle { nav.navigate(route) }
            waitForText(title)
            // Opening a title leads to its detail route.
            compose.onAllNodesWithText(title).onLast().performClick()
            // Back is pressed once on the detail, which must return to the browser, and once on
            // the browser, which must return to home.
            for (expected in listOf(detail, route)) {
                compose.waitUntil(5_000) { nav.currentDestination?.route == expected }
                compose.waitForIdle()
                compose.runOnIdle { back.onBackPressed() }
            }
            compose.waitUntil(5_000) { nav.currentDestination?.route == "home" }
        }
    }
}
