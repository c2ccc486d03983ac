package app.zaldebex.player.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.zaldebex.player.MainActivityLambda62
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.WindowsLambda15
import app.zaldebex.player.ui.player.playerRoute
import kotlinx.coroutines.flow.flowOf

/** The film page, opened on the view model's selected film. */
const val MOVIE_DETAIL_ROUTE = "movie_detail"

/** The series page, opened on the view model's selected series. */
const val SERIES_DETAIL_ROUTE = "series_detail"

/** The global search. */
const val SEARCH_ROUTE = "search"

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
        WindowsLambda15(0x1, movie, viewModel),
        onPlay,
        WindowsLambda15(0x2, viewModel, onPlay),
        MainActivityLambda62(viewModel, navController, 8),
    )
}
