package app.zaldebex.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.channels.ChannelScreen
import app.zaldebex.player.ui.epg.SeriesScreen
import app.zaldebex.player.ui.player.playerRoute
import app.zaldebex.player.ui.vod.SearchScreen
import app.zaldebex.player.ui.vod.VodScreen

/**
 * Merged lambda: [classId] selects the channel, search, VOD or series destination,
 * or the login callback.
 */
class `MainActivityKt$$ExternalSyntheticLambda38`(
    @JvmField val viewModel: MainViewModel,
    @JvmField val navController: NavHostController,
    @JvmField val classId: Int
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    /**
     * Dispatches on classId. Ids 0 to 3 are composable content that takes a scope, a back-stack
     * entry, a composer and an Int. Any other id treats the four arguments as login strings. An
     * argument of the wrong type fails with ClassCastException.
     */
    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?, obj4: Any?): Any? {
        when (classId) {
            0 -> {
                val content: @Composable () -> Unit = {
                    val favoritesState = viewModel.favorites.collectAsState()
                    val favorites by favoritesState
                    // The isFavorite lambda is rebuilt only when the collected favorites state object
                    // changes. Otherwise the cached instance is reused, so the screen receives the
                    // same parameter.
                    val isFavorite = remember(favorites) { { id: Int -> favorites.any { it.streamId == id } } }
                    // The lambda captures both viewModel and navController, so either change forces a
                    // rebuild. Dropping one key would leave a stale reference in the cache.
                    val onChannelSelected = remember(viewModel, navController) {
                        { stream: app.zaldebex.player.data.model.LiveStream ->
                            viewModel.liveStreamUrl(stream.streamId)?.let {
                                navController.navigate(playerRoute(it, stream.name, "live", stream.streamId, stream.categoryId))
                            }
                            Unit
                        }
                    }
                    // The argument order must match ChannelScreen's parameters exactly. The nulls and
                    // the false fill the positions this call does not supply.
                    ChannelScreen(
                        streams = viewModel.streams,
                        viewModel = viewModel,
                        selectedStreamId = viewModel.selectedLiveStreamId,
                        isFavorite = isFavorite,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onChannelSelected = onChannelSelected,
                        onChannelFocused = viewModel::onChannelFocused,
                        onBack = remember(navController) { { navController.popBackStack(); Unit } },
                        onOpenGuide = remember(navController) { { _: Any? -> navController.navigate(Screen.Guide.route) } },
                        onOpenArchive = remember(navController) { { _: Any? -> navController.navigate("catchup") } },
                        epg = viewModel.currentEpgMap,
                    )
                }
                (content as (Composer, Int) -> Unit)(obj3 as Composer, 0)
            }
            1 -> {
                val content: @Composable () -> Unit = {
                    // Only viewModel is captured here, so it is the only key for the cache.
                    val onQueryChange = remember(viewModel) { { query: String -> viewModel.onSearchQueryChange(query) } }
                    val isIndexing: Boolean = viewModel.isSearchIndexing
                    SearchScreen(
                        viewModel.searchQuery,
                        onQueryChange,
                        viewModel.searchResultsChannels,
                        viewModel.searchResultsMovies,
                        viewModel.searchResultsSeries,
                        isIndexing,
                        remember(viewModel, navController) { MainActivityLambda62(viewModel, navController, 5) },
                        remember(viewModel, navController) { MainActivityLambda62(viewModel, navController, 6) },
                        remember(viewModel, navController) { MainActivityLambda62(viewModel, navController, 7) },
                    )
                }
                (content as (Composer, Int) -> Unit)(obj3 as Composer, 0)
            }
            2 -> {
                val content: @Composable () -> Unit = {
                    // The films of the chosen category; choosing another loads its films.
                    VodScreen(
                        viewModel.vodStreams,
                        viewModel.vodCategories,
                        remember(viewModel) { { id: String -> viewModel.fetchVodStreams(id) } },
                        false,
                        searchResults = viewModel.vodSearchResults,
                        onSearch = remember(viewModel) { { query: String -> viewModel.onBrowserSearch(query) } },
                        onOpenMovie = remember(viewModel, navController) { MainActivityLambda62(viewModel, navController, 8) },
                    )
                }
                (content as (Composer, Int) -> Unit)(obj3 as Composer, 0)
            }
            3 -> {
                val content: @Composable () -> Unit = {
                    val favorites by viewModel.favoriteSeries.collectAsState()
                    // The series of the chosen category; choosing another loads its series.
                    SeriesScreen(
                        viewModel.seriesList,
                        viewModel.seriesCategories,
                        remember(viewModel) { { id: String -> viewModel.fetchSeries(id) } },
                        false,
                        searchResults = viewModel.seriesSearchResults,
                        onSearch = remember(viewModel) { { query: String -> viewModel.onBrowserSearch(query) } },
                        onToggleFavorite = remember(viewModel) { MainActivityLambda30(viewModel, 5) },
                        isFavorite = { series -> favorites.any { it.contentId == series.seriesId } },
                        onOpenSeries = remember(viewModel, navController) { MainActivityLambda62(viewModel, navController, 21) },
                    )
                }
                (content as (Composer, Int) -> Unit)(obj3 as Composer, 0)
            }
            else -> {
                // Any id other than 0 to 3 reaches this branch. All four arguments must be
                // non-null Strings, or the cast throws before login runs.
                val username = obj as String
                val password = obj2 as String
                val portal = obj3 as String
                val mac = obj4 as String
                // Null is passed for the two optional login fields. The result callback carries
                // navController for the navigation that follows.
                viewModel.login(username, password, portal, mac, null, null) { ok, _ ->
                    if (ok) navController.navigate(Screen.Home.route) { popUpTo("login") { inclusive = true } }
                }
            }
        }
        // Every branch returns Unit, so the value carries no result.
        return Unit
    }
}
