package app.zaldebex.player.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.zaldebex.player.MainActivityLambda30
import app.zaldebex.player.MainActivityLambda62
import app.zaldebex.player.ui.epg.CinemaSeriesDetail
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.player.playerRoute
import kotlinx.coroutines.flow.flowOf

/**
 * The film page route: the selected film's VOD info, its watch progress (resume or start again),
 * favourite, and the other films of its category.
 */
@Composable
fun MovieDetailRoute(viewModel: MainViewModel, navController: NavHostController) {
    val movie = viewModel.selectedMovie
    val history by remember(viewModel) { viewModel.appSettings?.watchHistory ?: flowOf(emptyList()) }
        .collectAsState(emptyList<WatchHistoryItem>())
    val favorites by viewModel.favoriteMovies.collectAsState()
    val url = movie?.let { viewModel.movieUrl(it) }
    val entry = history.firstOrNull { it.url == url }
    val progress = entry?.takeIf { it.durationMs > 0 }?.let { it.positionMs.toFloat() / it.durationMs }
    val similar = viewModel.vodStreams.filter { it.categoryId == movie?.categoryId && it.streamId != movie?.streamId }
    val onPlay = {
        if (movie != null && url != null) {
            navController.navigate(playerRoute(url, mediaCleanTitle(movie.name), "movie", movie.streamId, movie.categoryId))
        }
    }
    MovieDetailC(
        viewModel.movieInfo,
        viewModel.movieInfoLoading,
        movie?.streamIcon,
        null,
        progress,
        entry?.positionMs,
        movie != null && favorites.any { it.contentId == movie.streamId },
        ArrayList(similar),
        { movie?.let { viewModel.toggleFavorite(it) } },
        onPlay,
        {
            viewModel.playFromStart = true
            onPlay()
        },
        MainActivityLambda62(viewModel, navController, 8),
    )
}

/**
 * The series page route: the selected series' info with its seasons and episodes, opened on the
 * season last played; favourite; an episode plays in the player route.
 */
@Composable
fun SeriesDetailRoute(viewModel: MainViewModel, navController: NavHostController) {
    val season by viewModel.playingSeason.collectAsState()
    val episodes by viewModel.playingEpisodes.collectAsState()
    val favorites by viewModel.favoriteSeries.collectAsState()
    val series = viewModel.selectedSeries
    CinemaSeriesDetail(
        viewModel.seriesInfo,
        viewModel.seriesInfoFailed,
        series,
        series?.seriesId,
        season,
        episodes,
        series?.let { selected -> favorites.any { it.contentId == selected.seriesId } } ?: false,
        MainActivityLambda30(viewModel, 5),
        MainActivityLambda62(viewModel, navController, 18),
    )
}
