package app.zaldebex.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.channels.ChannelScreen
import app.zaldebex.player.ui.player.playerRoute
import app.zaldebex.player.ui.vod.FilmsRoute
import app.zaldebex.player.ui.vod.SearchRoute
import app.zaldebex.player.ui.vod.SeriesRoute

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
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                val streams = viewModel.streams
                val selectedStreamId = viewModel.selectedLiveStreamId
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
                        { stream: LiveStream ->
                            viewModel.liveStreamUrl(stream.streamId)?.let {
                                navController.navigate(playerRoute(it, stream.name, "live", stream.streamId, stream.categoryId))
                            }
                            Unit
                        }
                    }
                    // Remembered slots are read in call order. Reordering these blocks would hand each
                    // cached value to a different slot.
                    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
                    val onOpenGuide = remember(navController) { { _: LiveStream -> navController.navigate(Screen.Guide.route) } }
                    val onOpenArchive = remember(navController) { { _: LiveStream -> navController.navigate("catchup") } }
                    ChannelScreen(
                        streams = streams,
                        viewModel = viewModel,
                        selectedStreamId = selectedStreamId,
                        isFavorite = isFavorite,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onChannelSelected = onChannelSelected,
                        onChannelFocused = viewModel::onChannelFocused,
                        onBack = onBack,
                        onOpenGuide = onOpenGuide,
                        onOpenArchive = onOpenArchive,
                        epg = viewModel.currentEpgMap,
                    )
                }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            1 -> {
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                val searchQuery = viewModel.searchQuery
                val channels = viewModel.searchResultsChannels
                val movies = viewModel.searchResultsMovies
                val series = viewModel.searchResultsSeries
                val isIndexing: Boolean = viewModel.isSearchIndexing
                val content: @Composable () -> Unit = {
                    SearchRoute(viewModel, navController, searchQuery, channels, movies, series, isIndexing)
                }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            2 -> {
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                val vodStreams = viewModel.vodStreams
                val content: @Composable () -> Unit = { FilmsRoute(viewModel, navController, vodStreams) }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            3 -> {
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                val seriesList = viewModel.seriesList
                val content: @Composable () -> Unit = { SeriesRoute(viewModel, navController, seriesList) }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            else -> {
                // Any id other than 0 to 3 reaches this branch. All four arguments must be
                // non-null Strings, or the cast throws before login runs.
                val username = obj as String
                val password = obj2 as String
                val portal = obj3 as String
                val mac = obj4 as String
                // This callback is created anew on every call and is not remembered.
                val onLoginResult = { ok: Boolean, _: String? ->
                    if (ok) navController.navigate(Screen.Home.route) { popUpTo("login") { inclusive = true } }
                }
                // Null is passed for the two optional login fields. The result callback carries
                // navController for the navigation that follows.
                viewModel.login(username, password, portal, mac, null, null, onLoginResult)
            }
        }
        // Every branch returns Unit, so the value carries no result.
        return Unit
    }
}
