/*
 * Supplies the content of four navigation routes and the login submit through one Function4
 * object, dispatched on classId. For ids 0 to 3, each callback a screen needs is kept in its own
 * remembered slot inside a replaceable group. A slot is rebuilt when a captured instance changes
 * or when it is still empty, so across recompositions the screen receives the same callback
 * objects. The callbacks are small id-driven objects that either call MainViewModel or navigate
 * with the NavHostController. The screen data itself is read from the view model on each
 * invocation and passed as plain values.
 */
package app.zaldebex.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.NavigateHomeOnLogin
import app.zaldebex.player.ui.channels.ChannelScreen
import app.zaldebex.player.ui.epg.SeriesScreen
import app.zaldebex.player.ui.vod.SearchScreen
import app.zaldebex.player.ui.vod.VodScreen

/**
 * Merged lambda: [classId] selects the channel, search, VOD or series destination,
 * or the login callback.
 */
class GraphRouteContent(
    @JvmField val viewModel: MainViewModel,
    @JvmField val navController: NavHostController,
    @JvmField val classId: Int
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    /**
     * Dispatches on classId. Ids 0 to 3 are composable content that takes a scope, a back-stack
     * entry, a composer and an Int. Any other id treats the four arguments as login strings. An
     * argument of the wrong type fails with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?, obj4: Any?): Any? {
        // rememberedValue returns Composer.Empty for a slot that has never been written, so each
        // identity check below detects the first composition.
        val emptySlot = Composer.Empty
        // MainContent passes 0 for the live route, 1 for search and 4 for login. Ids 2 and 3 build
        // the films and series screens with the same caching pattern.
        when (classId) {
            0 -> {
                obj as AnimatedContentScope
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                // The favourites are collected with this invocation's composer, so a change in
                // favourites recomposes the route. FavoriteChannelCheck reads state.value when it
                // is called, so a cached check still sees the latest list.
                val favoritesState = (@Composable { viewModel.favorites.collectAsState() } as (Composer, Int) -> State<List<FavoriteChannel>>)(composer, 0)
                val streams = viewModel.streams
                val selectedStreamId = viewModel.selectedLiveStreamId
                // Every startReplaceableGroup must be matched by composer.end before the screen
                // call. An unbalanced group breaks the slot table for later recompositions.
                composer.startReplaceableGroup(5004770)
                // changed stores favoritesState in the group's slot and reports whether it differs
                // from the value stored on the previous composition.
                val favoritesChanged = composer.changed(favoritesState)
                var isFavoriteCached = composer.rememberedValue()
                // The isFavorite lambda is rebuilt only when the collected favorites state object
                // changes. Otherwise the cached instance is reused, so the screen receives the
                // same parameter.
                if (favoritesChanged || isFavoriteCached === emptySlot) {
                    // Example: on the first composition rememberedValue gives Composer.Empty, so a
                    // check is created and stored. The next composition with the same state object
                    // gets that stored instance back.
                    isFavoriteCached = FavoriteChannelCheck(favoritesState, 0)
                    composer.updateRememberedValue(isFavoriteCached)
                }
                // The cast only checks that the slot holds a Function1. The parameter type is
                // applied where the screen is called.
                val isFavorite = isFavoriteCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(5004770)
                // changedInstance compares by identity, so only a different MainViewModel object
                // rebuilds the toggle callback.
                val toggleFavoriteChanged = composer.changedInstance(viewModel)
                var toggleFavoriteCached = composer.rememberedValue()
                if (toggleFavoriteChanged || toggleFavoriteCached === emptySlot) {
                    // Id 4 toggles the favourite of the LiveStream it is handed.
                    toggleFavoriteCached = LiveAndSearchItemActions(viewModel, 4)
                    composer.updateRememberedValue(toggleFavoriteCached)
                }
                val onToggleFavorite = toggleFavoriteCached as Function1<*, *>
                // The lambda captures both viewModel and navController, so either change forces a
                // rebuild. Dropping one key would leave a stale reference in the cache.
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val channelSelectedChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var channelSelectedCached = composer.rememberedValue()
                if (channelSelectedChanged || channelSelectedCached === emptySlot) {
                    // Id 2 resolves the channel's live URL and opens the player. A channel without
                    // a URL leaves navigation untouched.
                    channelSelectedCached = ItemNavigationActions(viewModel, navController, 2)
                    composer.updateRememberedValue(channelSelectedCached)
                }
                val onChannelSelected = channelSelectedCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(5004770)
                val channelFocusedChanged = composer.changedInstance(viewModel)
                var channelFocusedCached = composer.rememberedValue()
                if (channelFocusedChanged || channelFocusedCached === emptySlot) {
                    // Id 5 hands the focused channel to the view model without navigating.
                    channelFocusedCached = LiveAndSearchItemActions(viewModel, 5)
                    composer.updateRememberedValue(channelFocusedCached)
                }
                val onChannelFocused = channelFocusedCached as Function1<*, *>
                // Remembered slots are read in call order. Reordering these blocks would hand each
                // cached value to a different slot.
                composer.end(false)
                composer.startReplaceableGroup(5004770)
                val backChanged = composer.changedInstance(navController)
                var backCached = composer.rememberedValue()
                if (backChanged || backCached === emptySlot) {
                    // Only navController is captured, so it is the only key. Id 1 pops the back
                    // stack.
                    backCached = NavigationActions(navController, 1)
                    composer.updateRememberedValue(backCached)
                }
                val onBack = backCached as Function0<*>
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val openGuideChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var openGuideCached = composer.rememberedValue()
                if (openGuideChanged || openGuideCached === emptySlot) {
                    openGuideCached = ItemNavigationActions(viewModel, navController, 3)
                    composer.updateRememberedValue(openGuideCached)
                }
                val onOpenGuide = openGuideCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val openArchiveChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var openArchiveCached = composer.rememberedValue()
                if (openArchiveChanged || openArchiveCached === emptySlot) {
                    // Id 4 stores the channel with openCatchup first and then navigates to
                    // "catchup", so the view model holds the channel before the catch-up route
                    // composes.
                    openArchiveCached = ItemNavigationActions(viewModel, navController, 4)
                    composer.updateRememberedValue(openArchiveCached)
                }
                val onOpenArchive = openArchiveCached as Function1<*, *>
                composer.end(false)
                // The argument order must match ChannelScreen's parameters exactly. The nulls and
                // the false fill the positions this call does not supply.
                val content: @Composable () -> Unit = {
                    ChannelScreen(streams, selectedStreamId = selectedStreamId, isFavorite = isFavorite as (Int) -> Boolean,
                            onToggleFavorite = onToggleFavorite as (LiveStream) -> Unit,
                            onChannelSelected = onChannelSelected as (LiveStream) -> Unit,
                            onChannelFocused = onChannelFocused as (LiveStream) -> Unit, onBack = onBack as () -> Unit,
                            onOpenGuide = onOpenGuide as (LiveStream) -> Unit, onOpenArchive = onOpenArchive as (LiveStream) -> Unit,
                            epg = viewModel.currentEpgMap)
                }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            1 -> {
                obj as AnimatedContentScope
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                val searchQuery = viewModel.searchQuery
                composer.startReplaceableGroup(5004770)
                // Only viewModel is captured here, so it is the only key for the cache.
                val queryChangeChanged = composer.changedInstance(viewModel)
                var queryChangeCached = composer.rememberedValue()
                if (queryChangeChanged || queryChangeCached === emptySlot) {
                    // Id 6 forwards each edit of the search field to the view model. The text
                    // shown comes back through viewModel.searchQuery on the next invocation.
                    queryChangeCached = LiveAndSearchItemActions(viewModel, 6)
                    composer.updateRememberedValue(queryChangeCached)
                }
                val onQueryChange = queryChangeCached as Function1<*, *>
                composer.end(false)
                // Results are split by kind. Each list goes to its own SearchScreen argument and
                // is paired with its own click callback below.
                val channels = viewModel.searchResultsChannels
                val movies = viewModel.searchResultsMovies
                val series = viewModel.searchResultsSeries
                val isIndexing: Boolean = viewModel.isSearchIndexing
                composer.startReplaceableGroup(-1633490746)
                // The keys are combined with or rather than ||. This means each changedInstance
                // call runs on every composition and records its key.
                val channelClickChanged = composer.changedInstance(viewModel) or composer.changedInstance(navController)
                var channelClickCached = composer.rememberedValue()
                if (channelClickChanged || channelClickCached === emptySlot) {
                    // Id 5 plays a found channel the same way id 2 does on the live route: when
                    // there is no URL, there is no navigation.
                    channelClickCached = ItemNavigationActions(viewModel, navController, 5)
                    composer.updateRememberedValue(channelClickCached)
                }
                val onChannelClick = channelClickCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val movieClickChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var movieClickCached = composer.rememberedValue()
                if (movieClickChanged || movieClickCached === emptySlot) {
                    // Id 6 selects the film in the view model, then opens MOVIE_DETAIL_ROUTE. The
                    // selection is always made before the navigation.
                    movieClickCached = ItemNavigationActions(viewModel, navController, 6)
                    composer.updateRememberedValue(movieClickCached)
                }
                val onMovieClick = movieClickCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val seriesClickChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var seriesClickCached = composer.rememberedValue()
                if (seriesClickChanged || seriesClickCached === emptySlot) {
                    // Id 7 does the same for a series, with selectSeries and SERIES_DETAIL_ROUTE.
                    seriesClickCached = ItemNavigationActions(viewModel, navController, 7)
                    composer.updateRememberedValue(seriesClickCached)
                }
                val onSeriesClick = seriesClickCached as Function1<*, *>
                composer.end(false)
                val content: @Composable () -> Unit = {
                    SearchScreen(searchQuery, onQueryChange as (String) -> Unit, channels, movies, series, isIndexing,
                            onChannelClick as (LiveStream) -> Unit, onMovieClick as (Movie) -> Unit, onSeriesClick as (Series) -> Unit)
                }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            2 -> {
                obj as AnimatedContentScope
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                val vodStreams = viewModel.vodStreams
                composer.startReplaceableGroup(1849434622)
                var isFavoriteCached = composer.rememberedValue()
                // This slot has no key. The lambda is created on the first composition and is
                // never rebuilt afterwards.
                if (isFavoriteCached === emptySlot) {
                    isFavoriteCached = { _: String -> } // the screen's third parameter, onCategorySelected: no categories here
                    composer.updateRememberedValue(isFavoriteCached)
                }
                val isFavorite = isFavoriteCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val movieClickChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var movieClickCached = composer.rememberedValue()
                if (movieClickChanged || movieClickCached === emptySlot) {
                    // Id 8 behaves like id 6: it selects the film, then opens its detail route.
                    movieClickCached = ItemNavigationActions(viewModel, navController, 8)
                    composer.updateRememberedValue(movieClickCached)
                }
                val onMovieClick = movieClickCached as Function1<*, *>
                composer.end(false)
                // vodStreams is passed as given. The second list is always empty here.
                val content: @Composable () -> Unit = {
                    VodScreen(vodStreams, emptyList(), isFavorite as (String) -> Unit, false,
                            onOpenMovie = onMovieClick as (Movie) -> Unit)
                }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            3 -> {
                obj as AnimatedContentScope
                obj2 as NavBackStackEntry
                val composer = obj3 as Composer
                obj4 as Int
                // This branch mirrors the films branch: a keyless no-op category callback, then a
                // keyed click callback.
                val seriesList = viewModel.seriesList
                composer.startReplaceableGroup(1849434622)
                var isFavoriteCached = composer.rememberedValue()
                if (isFavoriteCached === emptySlot) {
                    isFavoriteCached = { _: String -> } // the screen's third parameter, onCategorySelected: no categories here
                    composer.updateRememberedValue(isFavoriteCached)
                }
                val isFavorite = isFavoriteCached as Function1<*, *>
                composer.end(false)
                composer.startReplaceableGroup(-1633490746)
                val seriesClickChanged = composer.changedInstance(viewModel) or
                        composer.changedInstance(navController)
                var seriesClickCached = composer.rememberedValue()
                if (seriesClickChanged || seriesClickCached === emptySlot) {
                    // Id 21 behaves like id 7: it calls selectSeries, then opens
                    // SERIES_DETAIL_ROUTE.
                    seriesClickCached = ItemNavigationActions(viewModel, navController, 21)
                    composer.updateRememberedValue(seriesClickCached)
                }
                val onSeriesClick = seriesClickCached as Function1<*, *>
                composer.end(false)
                val content: @Composable () -> Unit = {
                    SeriesScreen(seriesList, emptyList(), isFavorite as (String) -> Unit, false,
                            onOpenSeries = onSeriesClick as (Series) -> Unit)
                }
                (content as (Composer, Int) -> Unit)(composer, 0)
            }
            else -> {
                // Any id other than 0 to 3 reaches this branch. All four arguments must be
                // non-null Strings, or the cast throws before login runs.
                val name = obj as String
                val host = obj2 as String
                val user = obj3 as String
                val pass = obj4 as String
                // This callback is created anew on every call and is not remembered.
                val onLoginResult = NavigateHomeOnLogin(navController, 1)
                // Null is passed for the two optional login fields. The result callback carries
                // navController for the navigation that follows.
                viewModel.login(name, host, user, pass, null, null, onLoginResult)
            }
        }
        // Every branch returns Unit, so the value carries no result.
        return Unit
    }
}

/**
 * The end of a remember block's replaceable group as the compiled form writes it (the composer's
 * end(isNode) with false): a group ends, never a node.
 */
@Suppress("UNUSED_PARAMETER")
private fun Composer.end(isNode: Boolean) = endReplaceableGroup()
