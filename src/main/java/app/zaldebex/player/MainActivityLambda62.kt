package app.zaldebex.player

import androidx.navigation.NavHostController
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.player.playerRoute
import app.zaldebex.player.ui.vod.MOVIE_DETAIL_ROUTE
import app.zaldebex.player.ui.vod.SERIES_DETAIL_ROUTE

/**
 * Navigation callbacks taking one item; [id] picks the action: 5 plays a channel found by search,
 * 6 and 8 open a film's page, 7 and 21 a series' page, 18 plays an episode.
 */
class MainActivityLambda62(
    @JvmField val viewModel: MainViewModel,
    @JvmField val navController: NavHostController,
    @JvmField val id: Int,
) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (id) {
            5 -> {
                val stream = item as LiveStream
                val url = viewModel.liveStreamUrl(stream.streamId) ?: return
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
                navController.navigate(playerRoute(url, viewModel.episodeTitle(episode), "series", viewModel.selectedSeries?.seriesId ?: 0))
            }
        }
    }
}

/** Callbacks of the view model taking one item; [id] 5 toggles a series' favourite. */
class MainActivityLambda30(
    @JvmField val viewModel: MainViewModel,
    @JvmField val id: Int,
) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (id) {
            5 -> viewModel.toggleFavorite(item as Series)
        }
    }
}
