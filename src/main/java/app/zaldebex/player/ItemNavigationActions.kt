/*
 * Holds the small callback objects that route content hands to its screens. Each is a function
 * object whose id or classId picks one action when it is invoked, and an id without a branch makes
 * the call do nothing. Each object keeps its view model, nav controller or state in fields. This
 * lets the remembering code in GraphRouteContent reuse one instance across compositions and build
 * a new one when those captured objects change.
 */
package app.zaldebex.player

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.player.playerRoute
import app.zaldebex.player.ui.vod.MOVIE_DETAIL_ROUTE
import app.zaldebex.player.ui.vod.SERIES_DETAIL_ROUTE

/**
 * Navigation callbacks taking one item; [id] picks the action: 2 plays a live channel, 3 opens the
 * guide, 4 the channel's archive (catch-up), 5 plays a channel found by search, 6 and 8 open a
 * film's page, 7 and 21 a series' page, 18 plays an episode.
 */
class ItemNavigationActions(
    @JvmField val viewModel: MainViewModel,
    @JvmField val navController: NavHostController,
    @JvmField val id: Int,
) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (id) {
            3 -> navController.navigate(Screen.Guide.route)
            4 -> {
                // openCatchup runs before navigate, so the channel is already in the view model
                // when the catch-up route opens.
                viewModel.openCatchup(item as LiveStream)
                navController.navigate("catchup")
            }
            2, 5 -> {
                val stream = item as LiveStream
                // A null URL returns early without navigating, so selecting a channel that has no
                // address does nothing here.
                val url = viewModel.liveStreamUrl(stream.streamId) ?: return
                // The route carries kind "live" plus the stream and category ids. MainContent's
                // player destination reads these back as its url, title, kind, streamId and
                // categoryId arguments.
                navController.navigate(playerRoute(url, stream.name, "live", stream.streamId, stream.categoryId))
            }
            6, 8 -> {
                viewModel.selectMovie(item as Movie)
                navController.navigate(MOVIE_DETAIL_ROUTE)
            }
            7, 21 -> {
                viewModel.selectSeries(item as Series)
                navController.navigate(SERIES_DETAIL_ROUTE)
            }
            18 -> {
                val episode = item as Episode
                val url = viewModel.playEpisode(episode) ?: return
                // No category is passed for an episode. When no series is selected, the id passed
                // is 0.
                navController.navigate(playerRoute(url, viewModel.episodeTitle(episode), "series", viewModel.selectedSeries?.seriesId ?: 0))
            }
        }
    }
}

/** Callbacks of the view model taking one item; [id] 5 toggles a series' favourite. */
class SeriesItemActions(
    @JvmField val viewModel: MainViewModel,
    @JvmField val id: Int,
) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (id) {
            5 -> viewModel.toggleFavorite(item as Series)
        }
    }
}

/**
 * Callbacks of the view model taking one item, for the live and search routes; [classId] 4
 * toggles a channel's favourite, 5 tells that a channel has the focus, 6 changes the search query.
 */
class LiveAndSearchItemActions(
    @JvmField val viewModel: MainViewModel,
    @JvmField val classId: Int
) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (classId) {
            4 -> viewModel.toggleFavorite(item as LiveStream)
            5 -> viewModel.onChannelFocused(item as LiveStream)
            6 -> viewModel.onSearchQueryChange(item as String)
        }
    }
}

/** Whether a stream id is among the collected favourite channels of [state] ([classId] 0). */
class FavoriteChannelCheck(
    @JvmField val state: State<List<FavoriteChannel>>,
    @JvmField val classId: Int
) : (Int) -> Boolean {
    /**
     * Scans the current list on every call. An empty favourites list gives false for every id.
     */
    override fun invoke(streamId: Int): Boolean = state.value.any { it.streamId == streamId }
}

/** Navigation without an argument; [classId] 1 goes back. */
class NavigationActions(
    @JvmField val navController: NavHostController,
    @JvmField val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            1 -> navController.popBackStack()
        }
    }
}
