/*
 * Connects the view model to the four VOD screens of the navigation graph. Each route reads
 * view-model state and favourites, turns them into plain values and callbacks, and hands them to a
 * screen composable. Navigation to the player or to a detail page happens only through those
 * callbacks. The film page works out its watch progress by matching the film's stream URL against
 * the watch history, and its restart action sets playFromStart before navigating.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.zaldebex.player.SeriesItemActions
import app.zaldebex.player.NavigationActions
import app.zaldebex.player.ItemNavigationActions
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.epg.SeriesScreen
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.WindowBodiesAndKeys
import app.zaldebex.player.ui.player.playerRoute
import kotlinx.coroutines.flow.flowOf

/**
 * The film page route: the selected film's VOD info, its watch progress (resume or start again),
 * favourite, and the other films of its category.
 */
@Composable
fun MovieDetailRoute(viewModel: MainViewModel, navController: NavHostController) {
    val movie = viewModel.selectedMovie
    // Keyed on viewModel so the same flow is kept across recompositions. Without app settings the
    // history is an empty list, so no progress is shown.
    val history by remember(viewModel) { viewModel.appSettings?.watchHistory ?: flowOf(emptyList()) }
        .collectAsState(emptyList<WatchHistoryItem>())
    val favorites by viewModel.favoriteMovies.collectAsState()
    val url = movie?.let { viewModel.movieUrl(it) }
    // The entry is the first history item whose url equals the film's URL, so only an exact URL
    // match counts.
    val entry = history.firstOrNull { it.url == url }
    // A zero or negative duration gives null progress instead of dividing by it; otherwise 30000
    // ms watched of 120000 ms gives 0.25.
    val progress = entry?.takeIf { it.durationMs > 0 }?.let { it.positionMs.toFloat() / it.durationMs }
    // Same-category films other than this one, kept in vodStreams order.
    val similar = viewModel.vodStreams.filter { it.categoryId == movie?.categoryId && it.streamId != movie?.streamId }
    // Navigating needs both a selected film and its URL; without either, the play action does
    // nothing.
    val onPlay = {
        if (movie != null && url != null) {
            navController.navigate(playerRoute(url, mediaCleanTitle(movie.name), "movie", movie.streamId, movie.categoryId))
        }
    }
    MovieDetailScreen(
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
            // Set before onPlay, so the flag is already true when the player route opens; nothing
            // here resets it.
            viewModel.playFromStart = true
            onPlay()
        },
        ItemNavigationActions(viewModel, navController, 8),
    )
}

/**
 * The series page route: the selected series' info with its seasons and episodes, opened on the
 * season last played; favourite; an episode plays in the player route.
 */
@Composable
fun SeriesDetailRoute(viewModel: MainViewModel, navController: NavHostController) {
    // The three states are passed as State objects rather than read values, so WindowBodiesAndKeys
    // reads them itself.
    val season = viewModel.playingSeason.collectAsState()
    val episodes = viewModel.playingEpisodes.collectAsState()
    val favorites = viewModel.favoriteSeries.collectAsState()
    // WindowBodiesAndKeys kind 1 draws CinemaSeriesDetail with the selected series' arguments.
    WindowBodiesAndKeys(viewModel, navController, season, episodes, favorites, 1).invoke(currentComposer, 0)
}

/** The films route (GraphRouteContent classId 2): the films of the chosen category. */
@Composable
fun FilmsRoute(viewModel: MainViewModel, navController: NavHostController, vodStreams: List<Movie> = viewModel.vodStreams) {
    // Choosing a category loads its films.
    val onCategorySelected = remember(viewModel) { { id: String -> viewModel.fetchVodStreams(id) } }
    // Each callback is remembered on its keys, so the screen receives the same lambda instances
    // across recompositions.
    val onSearch = remember(viewModel) { { query: String -> viewModel.onBrowserSearch(query) } }
    val onMovieClick = remember(viewModel, navController) { ItemNavigationActions(viewModel, navController, 8) }
    // The hero's star shows and toggles the film's favourite.
    val favorites by viewModel.favoriteMovies.collectAsState()
    // vodStreams is passed as given, with the categories they are chosen from.
    VodScreen(vodStreams, viewModel.vodCategories, onCategorySelected, false,
            onBack = remember(navController) { NavigationActions(navController, 1) },
            searchResults = viewModel.vodSearchResults, onSearch = onSearch,
            onToggleFavorite = remember(viewModel) { { movie: Movie -> viewModel.toggleFavorite(movie) } },
            isFavorite = { m -> favorites.any { it.contentId == m.streamId } }, onOpenMovie = onMovieClick)
}

/** The series route (GraphRouteContent classId 3): the series of the chosen category. */
@Composable
fun SeriesRoute(viewModel: MainViewModel, navController: NavHostController, seriesList: List<Series> = viewModel.seriesList) {
    // Collected here so isFavorite, rebuilt on each composition, always checks the latest
    // favourite series by seriesId.
    val favorites by viewModel.favoriteSeries.collectAsState()
    // Choosing a category loads its series.
    val onCategorySelected = remember(viewModel) { { id: String -> viewModel.fetchSeries(id) } }
    val onSearch = remember(viewModel) { { query: String -> viewModel.onBrowserSearch(query) } }
    val onSeriesClick = remember(viewModel, navController) { ItemNavigationActions(viewModel, navController, 21) }
    // Search goes through viewModel.onBrowserSearch as in the films route; only the results list
    // read back differs.
    SeriesScreen(seriesList, viewModel.seriesCategories, onCategorySelected, false,
            onBack = remember(navController) { NavigationActions(navController, 1) },
            searchResults = viewModel.seriesSearchResults, onSearch = onSearch,
            onToggleFavorite = remember(viewModel) { SeriesItemActions(viewModel, 5) },
            isFavorite = { s -> favorites.any { it.contentId == s.seriesId } }, onOpenSeries = onSeriesClick)
}
