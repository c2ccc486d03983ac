/*
 * Builds the TV home screen in Jetpack Compose. It starts with a banner holding the wordmark, an
 * optional edition suffix, round utility buttons and pill-shaped destination buttons. Below the
 * banner come a shelf of live channels, a row of the most populated categories and any shelves the
 * caller adds. ZaldebexTvHomeScreen owns the continue-watching dialog state and the category
 * ordering, and it passes its callbacks down into ZaldebexHomeHero. When there are no top
 * channels, it hands the whole screen to another call instead. Each button and channel tile tracks
 * its own focus in local state to switch colours and borders. letterTopDp and suffixStartDp turn
 * wordmark artwork coordinates into dp offsets so the suffix image lines up with the fitted logo.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.legacy5.R
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * Draws the top banner, which is 330 dp tall with the hero movie's artwork when largePreview is
 * true, and otherwise 190 dp with no artwork, title or play button. The layers are stacked in one
 * Box in this order: artwork, gradient, logo row, utility buttons, then the destination row, so
 * later layers paint over earlier ones.
 */
@Composable
fun ZaldebexHomeHero(
    movie: Movie?, largePreview: Boolean, onPlayMovie: () -> Unit,
    onDirect: () -> Unit, onMovies: () -> Unit, onSeries: () -> Unit,
    onCatchup: () -> Unit, onLists: () -> Unit, onSearch: () -> Unit,
    onRefresh: () -> Unit, onSettings: () -> Unit, onContinueWatching: () -> Unit,
    continueWatchingVisible: Boolean, isRefreshing: Boolean, licenceSuffix: String?,
    menuFocusRequester: FocusRequester?,
) {
    // A caller-supplied requester is used as given; without one, a requester is remembered here so
    // the first destination button still has one to attach.
    val focusRequester = menuFocusRequester ?: remember { FocusRequester() }
    // The list is rebuilt only when one of the five callbacks changes. Its instance stability
    // matters because the focus target below is picked by identity against destinations.first().
    val destinations = remember(onDirect, onMovies, onSeries, onCatchup, onLists) {
        listOf(
            HomeDestination("DIRECT", Icons.Filled.Tv, onDirect),
            HomeDestination("FILMS", Icons.Filled.Movie, onMovies),
            HomeDestination("SÉRIES", Icons.Filled.VideoLibrary, onSeries),
            HomeDestination("RATTRAPAGE", Icons.Filled.CalendarMonth, onCatchup),
            HomeDestination("LISTES", Icons.Filled.PlaylistPlay, onLists),
        )
    }
    // Runs on first composition and again whenever the requester instance changes, moving focus to
    // the DIRECT button, which carries this requester.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    Box(
        Modifier.fillMaxWidth().height(if (largePreview) 330.dp else 190.dp)
            .background(SurfaceDark)
    ) {
        // Artwork is drawn only in the large preview, and only when the movie exists and its icon
        // URL is non-blank; otherwise the plain SurfaceDark background shows.
        if (largePreview) movie?.streamIcon?.takeIf { it.isNotBlank() }?.let {
            GlideImage(
                imageModel = { it },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop)
            )
        }
        // The overlay runs left to right from the opaque theme background, to 90 percent, to 12
        // percent in the large preview (so the artwork shows mostly on the right) or 70 percent in
        // the small banner.
        val appBackgroundColor = MaterialTheme.colorScheme.background
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        appBackgroundColor,
                        appBackgroundColor.copy(alpha = 0.9f),
                        appBackgroundColor.copy(alpha = if (largePreview) 0.12f else 0.7f)
                    )
                )
            )
        )
        // These values match the logo Image's 300 by 82 dp size. letterTopDp hard-codes the same
        // 82 dp height, so changing heroHeight alone would misplace the suffix.
        val heroWidth = 300.dp
        val heroHeight = 82.dp
        // Scale of the 2009x783 wordmark artwork fitted into the logo box.
        val logoScale = minOf(heroWidth.value / 2009f, heroHeight.value / 783f)
        Row(
            Modifier.align(Alignment.TopStart).padding(start = 40.dp, top = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The box is 350 dp wide, 50 dp wider than the logo, which leaves room on the right
            // for the suffix placed by absolute padding offsets.
            Box(Modifier.width(350.dp).height(82.dp)) {
                Image(
                    painter = painterResource(R.drawable.zaldebex_logo_uhd),
                    contentDescription = "ZALDEBEX",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.width(300.dp).height(82.dp)
                )
                // A null suffix draws nothing. Any suffix other than the five listed maps to null
                // and is also skipped, with no fallback image.
                licenceSuffix?.let { suffix ->
                    // Edition suffix artwork and its width in artwork units (161 units tall).
                    val suffixArt = when (suffix) {
                        "5" -> R.drawable.zaldebex_suffix_5 to 140f
                        "WG" -> R.drawable.zaldebex_suffix_wg to 396f
                        "MOB" -> R.drawable.zaldebex_suffix_mob to 592f
                        "TV5" -> R.drawable.zaldebex_suffix_tv5 to 538f
                        "WGM" -> R.drawable.zaldebex_suffix_wgm to 620f
                        else -> null
                    }
                    if (suffixArt != null) {
                        val (suffixRes, suffixWidth) = suffixArt
                        // The suffix artwork's 161-unit height is scaled like the logo. For the
                        // 300 by 82 box, the scale is min(300/2009, 82/783) ≈ 0.1047
                        // (height-bound), giving about 16.9 dp. The "5" artwork's width then
                        // becomes 140 × 0.1047 ≈ 14.7 dp.
                        val letterHeight = logoScale * 161f
                        // For a 300 dp logo, the padding places the image about 256.9 dp from the
                        // start and 32.2 dp from the top. The widest suffix, WGM at about 64.9 dp,
                        // then ends near 321.8 dp, inside the 350 dp box.
                        Image(
                            painter = painterResource(suffixRes),
                            contentDescription = suffix,
                            modifier = Modifier
                                .padding(
                                    start = suffixStartDp(heroWidth.value).dp,
                                    top = letterTopDp(heroWidth.value).dp,
                                )
                                .size(
                                    width = (suffixWidth * letterHeight / 161f).dp,
                                    height = letterHeight.dp
                                )
                        )
                    }
                }
            }
        }
        // The utility buttons sit at the top right, 10 dp apart. Only Refresh can show a spinner,
        // and only the continue-watching button can be disabled.
        Row(
            Modifier.align(Alignment.TopEnd)
                .padding(start = 0.dp, top = 24.dp, end = 38.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            HomeUtilityButton(Icons.Filled.Search, "Recherche", onSearch)
            // isRefreshing fills the isLoading parameter, so the button shows a spinner and
            // ignores clicks while a refresh runs.
            HomeUtilityButton(
                Icons.Filled.Refresh, "Actualiser", onRefresh, isRefreshing
            )
            // Disabled when the caller reports nothing to resume; the button stays visible but is
            // dimmed and cannot be clicked.
            HomeUtilityButton(
                Icons.Filled.History,
                "Continuer à regarder",
                onContinueWatching,
                enabled = continueWatchingVisible
            )
            HomeUtilityButton(Icons.Filled.PlaylistPlay, "Listes", onLists)
            HomeUtilityButton(
                Icons.Filled.Settings, "Réglages", onSettings
            )
        }
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 44.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title and the Regarder button appear only in the large preview. A null movie
            // shows the fallback title, while the button still calls onPlayMovie, which the home
            // screen makes a no-op when there is no movie.
            if (largePreview) {
                Text(
                    movie?.name ?: "À découvrir",
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    fontSize = 30.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(520.dp)
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = onPlayMovie
                ) { Text("Regarder") }
                Spacer(Modifier.height(12.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the first destination gets the requester. The identity check works because
                // destinations is the same remembered list, so exactly one button is the focus
                // target.
                destinations.forEach { destination ->
                    HomeDestinationButton(
                        destination = destination,
                        focusRequester = focusRequester.takeIf { destination === destinations.first() }
                    )
                }
            }
        }
    }
}

/**
 * Lays out the home screen as one LazyColumn: the hero, the live channel shelf, up to eight
 * category buttons, then whatever shelves the caller adds through the LazyListScope lambda.
 */
@Composable
fun ZaldebexTvHomeScreen(
    categories: List<Category>,
    liveStreams: List<LiveStream>,
    onPlayChannel: (LiveStream) -> Unit,
    watchHistory: List<WatchHistoryItem>,
    recentChannels: List<LiveStream>,
    movies: List<Movie>,
    showHeroPreview: Boolean,
    continueWatchingEnabled: Boolean,
    showRecentChannels: Boolean,
    streamIconMap: Map<String, String>,
    categoryCounts: Map<String, Int>,
    showCategories: Boolean,
    onSelectCategory: (Category) -> Unit,
    onDirect: () -> Unit,
    onMovies: () -> Unit,
    onSeries: () -> Unit,
    onCatchup: () -> Unit,
    onLists: () -> Unit,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
    isRefreshing: Boolean,
    onPlayMovie: (Movie) -> Unit,
    onResumeHistory: (WatchHistoryItem) -> Unit,
    topChannels: List<LiveStream>,
    onPlayRecent: (LiveStream) -> Unit,
    licenceSuffix: String?,
    menuFocusRequester: FocusRequester?,
    onOpenMenu: () -> Unit,
    drawerCategories: List<Category>,
    isFavoriteLoading: (LiveStream) -> Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onToggleRecentFavorite: (LiveStream) -> Unit,
    streamSelectionGateActive: Boolean,
    favoriteStates: Map<String, Boolean>,
    shelves: LazyListScope.() -> Unit = {},
) {
    // With no top channels, the whole screen is handed to TvHomeBody and nothing below runs.
    // Parameters such as movies and showHeroPreview are then ignored.
    if (topChannels.isEmpty()) {
        // TvHomeBody runs through its recomposition callback, which takes the suffix and the
        // requester as non-null values (TvHomeBody treats a blank suffix and a new requester alike).
        TvHomeOrLiveBarCall(
            categories, liveStreams, favoriteStates, streamIconMap, categoryCounts, watchHistory,
            continueWatchingEnabled, licenceSuffix.orEmpty(), isRefreshing, onPlayChannel, onSelectCategory,
            onDirect, onMovies, onSeries, onCatchup, onLists, onSearch, onRefresh, onSettings,
            onResumeHistory, menuFocusRequester ?: remember { FocusRequester() }, 0, 0, 0,
        )()
        // Because of this early return, the remember calls below belong only to the other branch.
        // When topChannels switches between empty and non-empty, their state is dropped and starts
        // fresh, so an open continue-watching dialog closes.
        return
    }
    // Only the first movie is used as the hero; an empty list gives a null hero and the fallback
    // title.
    val heroMovie = movies.firstOrNull()
    // Recomputed only when the history list changes and capped at five entries. The same list
    // decides whether the continue-watching button is enabled.
    val continueWatching = remember(watchHistory) { tvContinueHistory(watchHistory).take(5) }
    val continueWatchingOpen = remember { mutableStateOf(false) }
    // The dialog belongs to this composition rather than to a LazyColumn item, so it stays shown
    // regardless of list scrolling.
    if (continueWatchingOpen.value) {
        ContinueWatchingDialog(
            continueWatching,
            { continueWatchingOpen.value = false },
            { item ->
                continueWatchingOpen.value = false
                // Choosing an item clears the flag and then resumes that item; dismissing only
                // clears the flag.
                onResumeHistory(item)
            },
        )
    }
    // Duplicates by categoryId keep their first occurrence. Categories are then ordered by item
    // count, highest first, with missing counts treated as 0, and the stable sort keeps input
    // order for ties. Example: A=3, B=10 and C with no count give B, A, C, and only the first
    // eight are kept.
    val visibleCategories = remember(categories, categoryCounts) {
        categories
            .distinctBy { it.categoryId }
            .sortedWith(compareByDescending<Category> { categoryCounts[it.categoryId] ?: 0 })
            .take(8)
    }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            // The play action calls onPlayMovie only when a hero movie exists. The
            // continue-watching button is enabled only when the caller allows it and there is at
            // least one entry. The menu requester passes through as given, so a null one lets the
            // hero remember its own.
            ZaldebexHomeHero(
                heroMovie, showHeroPreview, { heroMovie?.let(onPlayMovie) },
                onDirect, onMovies, onSeries, onCatchup, onLists, onSearch, onRefresh, onSettings,
                { continueWatchingOpen.value = true },
                continueWatchingEnabled && continueWatching.isNotEmpty(), isRefreshing,
                licenceSuffix, menuFocusRequester,
            )
        }
        item {
            TopChannelsShelf(topChannels, onPlayChannel)
        }
        // The category row is added only when enabled and non-empty, so no empty LazyRow takes up
        // height and list spacing.
        if (showCategories && visibleCategories.isNotEmpty()) {
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Category buttons reuse the destination button with a TV icon and no focus
                    // requester; a null category name shows an empty label.
                    items(visibleCategories) { category ->
                        HomeDestinationButton(
                            HomeDestination(category.categoryName.orEmpty(), Icons.Filled.Tv) {
                                onSelectCategory(category)
                            },
                            null
                        )
                    }
                }
            }
        }
        // The home's card rows (continue watching, recent films, documentaries) come last.
        shelves()
    }
}

/**
 * A pill-shaped button that switches to primary colours and a thicker white border while focused.
 */
@Composable
fun HomeDestinationButton(destination: HomeDestination, focusRequester: FocusRequester?) {
    // Focus is read from onFocusChanged into this local state, which recolours the background,
    // border, icon and label.
    val isFocused = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(23.dp)
    // Modifier order matters here. Clipping before background and border keeps both rounded.
    // focusRequester and onFocusChanged come before clickable so they apply to the focus target
    // that clickable creates. Padding comes last so it insets only the content inside the pill.
    Row(
        Modifier.height(46.dp).clip(shape)
            .background(
                color = if (isFocused.value) colors.primary else Color.Black.copy(alpha = 0.35f)
            )
            .border(
                if (isFocused.value) 2.dp else 1.dp,
                if (isFocused.value) Color.White.copy(alpha = 0.9f) else PanelBorder,
                shape
            )
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { isFocused.value = it.isFocused }
            .clickable(onClick = destination.onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            destination.icon, null, Modifier.size(20.dp),
            tint = if (isFocused.value) colors.onPrimary else Color.White
        )
        Spacer(Modifier.width(8.dp))
        Text(
            destination.label, fontWeight = FontWeight.Bold,
            color = if (isFocused.value) colors.onPrimary else Color.White,
            maxLines = 1
        )
    }
}

/**
 * A round 44 dp icon button; clicks are accepted only when it is enabled and not loading.
 */
@Composable
fun HomeUtilityButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    isLoading: Boolean = false,
    enabled: Boolean = true,
) {
    val isFocused = remember { mutableStateOf(false) }
    val shape = CircleShape
    // Switching off the clickable while loading means repeated presses cannot fire onClick again
    // during a refresh that is shown as running.
    Box(
        Modifier.size(44.dp).clip(shape)
            .background(
                if (isFocused.value) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    Color.Black.copy(alpha = 0.3f)
                }
            )
            .border(
                if (isFocused.value) 2.dp else 1.dp,
                if (isFocused.value) {
                    MaterialTheme.colorScheme.primary
                } else {
                    PanelBorder
                },
                shape
            )
            .onFocusChanged { isFocused.value = it.isFocused }
            .clickable(enabled = enabled && !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // While loading, the spinner replaces the icon entirely, so the icon's content description
        // is absent for that time.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            // A disabled button keeps its icon but tints it white at 35 percent alpha.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(22.dp),
                tint = if (enabled) Color.White else Color.White.copy(alpha = 0.35f)
            )
        }
    }
}

/**
 * Shows up to six live channels as equal-width 16:9 tiles, each with a single-line name under it.
 */
@Composable
fun TopChannelsShelf(
    streams: List<LiveStream>, onPlayChannel: (LiveStream) -> Unit
) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "TV EN DIRECT", Modifier.padding(start = 32.dp, bottom = 8.dp),
            color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the first six streams are shown, and each tile takes one equal weight share of
            // the row.
            for (stream in streams.take(6)) {
                // This state is remembered by loop position, so if the stream list reorders, the
                // focus flag stays with the slot rather than with the stream.
                val isFocused = remember { mutableStateOf(false) }
                Column(
                    Modifier.weight(1f).onFocusChanged { isFocused.value = it.isFocused }
                        .clickable { onPlayChannel(stream) }, horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
                            .background(SurfaceDark).border(
                                if (isFocused.value) 3.dp else 1.dp,
                                if (isFocused.value) MaterialTheme.colorScheme.primary else PanelBorder,
                                RoundedCornerShape(12.dp)
                            ), contentAlignment = Alignment.TopStart
                    ) {
                        // Logos are loaded through Glide with all disk caching enabled and fitted
                        // inside a 10 dp inset. A null or blank logo falls back to a centred TV
                        // icon.
                        if (!stream.streamIcon.isNullOrBlank()) GlideImage(
                            imageModel = { stream.streamIcon },
                            modifier = Modifier.fillMaxSize().padding(10.dp),
                            requestOptions = { RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL) },
                            imageOptions = ImageOptions(contentScale = ContentScale.Fit)
                        )
                        else Icon(
                            Icons.Filled.Tv, null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.align(Alignment.Center).size(46.dp)
                        )
                    }
                    Text(
                        stream.name, color = if (isFocused.value) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }
            // Empty slots are filled with weighted spacers so each tile keeps one sixth of the
            // width. With four streams, two spacers are added and the tiles stay the same size as
            // in a full row.
            repeat(6 - streams.take(6).size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

// Top offset of the edition suffix: y = 307 in wordmark artwork units, centred vertically in the 82 dp box.
fun letterTopDp(logoWidth: Float): Float {
    // This is the same scale as the hero's logoScale, because the box height is 82 dp in both
    // places. For a 300 dp width it is min(0.1493, 0.1047) ≈ 0.1047.
    val scale = minOf(logoWidth / 2009f, 82f / 783f)
    // The second term is the vertical gap left by Fit centring. With the height-bound scale, 783 ×
    // 0.1047 ≈ 82, so the gap is 0 and the result is 307 × 0.1047 ≈ 32.2 dp.
    return scale * 307f + (82f - 783f * scale) / 2f
}

// Start offset of the edition suffix: x = 2025 in wordmark artwork units, centred horizontally in the logo width.
fun suffixStartDp(logoWidth: Float): Float {
    // Uses the same fitted scale as letterTopDp, so the suffix follows the logo if the width
    // passed in changes.
    val scale = minOf(logoWidth / 2009f, 82f / 783f)
    // For a 300 dp width, the fitted artwork is about 210.4 dp wide, leaving (300 − 210.4)/2 ≈
    // 44.8 dp on each side. Adding 2025 × 0.1047 ≈ 212.1 gives about 256.9 dp, just past the
    // artwork's right edge at 2009 units.
    return scale * 2025f + (logoWidth - 2009f * scale) / 2f
}
