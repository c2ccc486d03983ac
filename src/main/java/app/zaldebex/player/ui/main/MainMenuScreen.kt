package app.zaldebex.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.vod.mediaCleanTitle
import app.zaldebex.player.ui.vod.mediaYear
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.Screen
import app.zaldebex.player.ui.player.playerRoute
import app.zaldebex.player.ui.vod.SEARCH_ROUTE
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import app.zaldebex.player.ui.ContinueWindow
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.WindowActions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import kotlinx.coroutines.launch

/** The view model of the home route; the continue window's "Depuis le début" sets its flag. */
val LocalHomeViewModel = staticCompositionLocalOf<MainViewModel?> { null }

/**
 * The "Continuer" window over the home: OK resumes [items]' selected title through [onSelect],
 * "Depuis le début" does the same with the view model's playFromStart set, the yellow key removes
 * the title from the watch history.
 */
@Composable
fun ContinueWatchingDialog(
    items: List<WatchHistoryItem>,
    onDismiss: () -> Unit,
    onSelect: (WatchHistoryItem) -> Unit,
) {
    val context = LocalContext.current
    val viewModel = LocalHomeViewModel.current
    val settings = remember(context) { viewModel?.appSettings ?: AppSettings(context) }
    val scope = rememberCoroutineScope()
    // Removed titles leave the window at once; the stored history follows.
    var removed by remember { mutableStateOf(emptySet<String>()) }
    val shown = items.filter { it.url !in removed }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ContinueWindow(
            shown,
            onDismiss,
            onSelect,
            { item ->
                // "Depuis le début" is WindowActions case 2 when the home gives its view model.
                if (viewModel != null) WindowActions(viewModel, 0x2, { onSelect(item) })() else onSelect(item)
            },
            { item ->
                removed = removed + item.url
                scope.launch { settings.removeWatchProgress(item.url) }
            },
        )
    }
}

/** The edition suffix drawn after the wordmark: the TV edition of the legacy 5 line. */
const val HOME_LICENCE_SUFFIX = "TV5"

/** A free direct channel as a live stream of the home: negative ids, counted from -1. */
fun directChannelStreams(channels: List<DirectChannel>): List<LiveStream> =
    channels.mapIndexed { index, channel ->
        LiveStream(num = index + 1, name = channel.title, streamId = -(index + 1), streamIcon = channel.imageUrl)
    }

/**
 * The home route: [ZaldebexTvHomeScreen] on the active account's data. Its live shelf shows the
 * account's channels (favourites first); without any, the home body of [TvHomeBody] offers the free
 * [directChannels]. The pills open the Live, Films, Séries, catch-up and playlist routes; channels,
 * films and continue-watching titles open the player. Below come the shelves the settings ask for:
 * the titles to continue, the newest films and the best-rated documentaries.
 */
@Composable
fun MainMenuScreen(
    viewModel: MainViewModel,
    navController: NavHostController,
    directChannels: List<DirectChannel> = emptyList(),
) {
    val context = LocalContext.current
    val settings = remember(context) { viewModel.appSettings ?: AppSettings(context) }
    val favorites by viewModel.favorites.collectAsState()
    val history by settings.watchHistory.collectAsState(emptyList())
    val usage by settings.liveCategoryUsage.collectAsState(emptyMap())
    val showBanner by settings.showHomeBanner.collectAsState(true)
    val showContinue by settings.showContinueWatching.collectAsState(true)
    val showDocumentaries by settings.showTopDocumentaries.collectAsState(true)
    val showRecentMovies by settings.showRecentMovies.collectAsState(false)
    val favoriteIds = favorites.map { it.streamId }.toSet()
    val accountChannels = viewModel.streams.sortedByDescending { it.streamId in favoriteIds }
    val freeChannels = remember(directChannels) { directChannelStreams(directChannels) }
    val movies = remember(viewModel.vodStreams) {
        viewModel.vodStreams.sortedByDescending { it.added?.toLongOrNull() ?: 0L }
    }
    val navigate: (String) -> Unit = { route -> navController.navigate(route) { launchSingleTop = true } }
    val playChannel: (LiveStream) -> Unit = { stream ->
        val url = if (stream.streamId < 0) directChannels.getOrNull(-stream.streamId - 1)?.streamUrl
            else viewModel.liveStreamUrl(stream.streamId)
        if (url != null) navigate(playerRoute(url, stream.name, "live", stream.streamId, stream.categoryId))
    }
    val resume: (WatchHistoryItem) -> Unit = { item ->
        navigate(playerRoute(item.url, item.title, if (item.seriesId != null) "series" else "movie"))
    }
    val playMovie: (Movie) -> Unit = { movie ->
        viewModel.movieUrl(movie)?.let { navigate(playerRoute(it, movie.name, "movie", movie.streamId)) }
    }
    val continueItems = remember(history) { tvContinueHistory(history) }
    val recentMovies = remember(viewModel.vodStreams) { viewModel.recentMovies.take(SHELF_SIZE) }
    val documentaries = remember(viewModel.vodStreams, viewModel.vodCategories) { topDocumentaries(viewModel) }
    val shelves: LazyListScope.() -> Unit = {
        if (showContinue) homeShelf("CONTINUER À REGARDER", continueItems.map { it.toShelfItem() }) { resume(continueItems[it]) }
        if (showRecentMovies) homeShelf("FILMS RÉCENTS", recentMovies.map { it.toShelfItem() }) { playMovie(recentMovies[it]) }
        if (showDocumentaries) homeShelf("TOP DOCUMENTAIRES", documentaries.map { it.toShelfItem() }) { playMovie(documentaries[it]) }
    }
    CompositionLocalProvider(
        LocalHomeViewModel provides viewModel,
        LocalWgmProgramLoader provides { id ->
            val repository = viewModel.repository
            if (repository == null) null
            else repository.getShortEpg(viewModel.username, viewModel.password, id, 1).firstOrNull()
        },
    ) {
        ZaldebexTvHomeScreen(
            categories = viewModel.categories,
            liveStreams = accountChannels.ifEmpty { freeChannels },
            onPlayChannel = playChannel,
            watchHistory = history,
            recentChannels = emptyList(),
            movies = movies,
            showHeroPreview = showBanner,
            continueWatchingEnabled = showContinue,
            showRecentChannels = false,
            streamIconMap = freeChannels.associate { it.streamId.toString() to it.streamIcon.orEmpty() },
            categoryCounts = usage,
            showCategories = true,
            onSelectCategory = { category ->
                viewModel.fetchStreams(category.categoryId)
                navigate(Screen.Live.route)
            },
            onDirect = { navigate(Screen.Live.route) },
            onMovies = { navigate(Screen.Films.route) },
            onSeries = { navigate(Screen.Series.route) },
            onCatchup = { navigate("catchup") },
            onLists = { navigate(Screen.Playlists.route) },
            onSearch = { navigate(SEARCH_ROUTE) },
            onRefresh = { viewModel.viewModelScope.launch { viewModel.checkAutoLogin() } },
            onSettings = { navigate(Screen.Settings.route) },
            isRefreshing = viewModel.isLoading,
            onPlayMovie = playMovie,
            onResumeHistory = resume,
            topChannels = accountChannels.take(6),
            onPlayRecent = playChannel,
            licenceSuffix = HOME_LICENCE_SUFFIX,
            menuFocusRequester = null,
            onOpenMenu = {},
            drawerCategories = viewModel.categories,
            isFavoriteLoading = { false },
            onToggleFavorite = viewModel::toggleFavorite,
            onToggleRecentFavorite = viewModel::toggleFavorite,
            streamSelectionGateActive = false,
            favoriteStates = favoriteIds.associate { it.toString() to true },
            shelves = shelves,
        )
    }
}

/** Cards per home shelf. */
private const val SHELF_SIZE = 12

/** The films of the documentary categories, best rated first. */
private fun topDocumentaries(viewModel: MainViewModel): List<Movie> {
    val ids = viewModel.vodCategories
        .filter { it.categoryName.contains("documentaire", ignoreCase = true) }
        .map { it.categoryId }
        .toSet()
    return viewModel.vodStreams
        .filter { it.categoryId in ids }
        .sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }
        .take(SHELF_SIZE)
}

private fun WatchHistoryItem.toShelfItem() = ShelfItem(
    title = title,
    subtitle = if (seasonNumber != null && episodeNumber != null) "S%02dE%02d".format(seasonNumber, episodeNumber) else "Film",
    imageUrl = imageUrl,
    progress = if (durationMs > 0) positionMs.toFloat() / durationMs else null,
)

private fun Movie.toShelfItem() = ShelfItem(
    title = mediaCleanTitle(name),
    subtitle = mediaYear(name),
    badge = rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
    imageUrl = streamIcon,
)

/**
 * A titled row of home cards ([MainMenuShelfContent]); nothing when [items] is empty. [onSelect]
 * gets the index of the chosen card.
 */
private fun LazyListScope.homeShelf(title: String, items: List<ShelfItem>, onSelect: (Int) -> Unit) {
    if (items.isEmpty()) return
    item(key = title) {
        val selectedIndex = remember { mutableStateOf(-1) }
        Column {
            Text(
                title, Modifier.padding(start = 32.dp, bottom = 8.dp),
                color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = MainMenuShelfContent(items, true, true, true, 140.dp, onSelect, selectedIndex),
            )
        }
    }
}

/** One card of a home shelf. */
data class ShelfItem(
    val title: String,
    val subtitle: String? = null,
    val badge: String? = null,
    val imageUrl: String? = null,
    val progress: Float? = null,
)

@Composable
fun ShelfCard(
    item: ShelfItem,
    isSelected: Boolean,
    showTitle: Boolean,
    showSubtitle: Boolean,
    showBadge: Boolean,
    cardWidth: Dp,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .width(cardWidth)
            .onFocusChanged { if (it.isFocused) onFocus() }
            .clickable(onClick = onClick),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shape)
                .background(TvC.Chip)
                .border(if (isSelected) 3.dp else 1.dp, if (isSelected) Color.White else TvC.PanelBorder, shape)
        ) {
            if (!item.imageUrl.isNullOrBlank()) {
                GlideImage(
                    imageModel = { item.imageUrl },
                    modifier = Modifier.fillMaxSize(),
                    imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                )
            }
            if (showBadge && !item.badge.isNullOrBlank()) {
                Text(
                    item.badge,
                    modifier = Modifier.padding(8.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xD907111F)).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
            item.progress?.let { progress ->
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(10.dp).fillMaxWidth().height(5.dp)
                        .clip(RoundedCornerShape(3.dp)).background(Color(0x99000000))
                ) {
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(TvC.Cyan))
                }
            }
        }
        if (showTitle) {
            Text(
                item.title, Modifier.padding(top = 6.dp),
                color = if (isSelected) TvC.Text else TvC.Soft, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (showSubtitle && !item.subtitle.isNullOrBlank()) {
            Text(item.subtitle, color = TvC.Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
