/*
 * Builds the series catalogue and the series page for a TV remote. SeriesScreen holds the
 * category, sort, search and cursor state, derives the list to show, and hands that state and a
 * setter for each part of it to TvMediaBrowser. SeriesItem and SeriesPreviewPanel draw the cards
 * and the side preview. CinemaSeriesDetail gets its seasons and episodes from SeriesInfo through
 * seriesSeasons and seasonEpisodes. It splits the page into three focus zones: actions, seasons
 * and episodes. D-pad keys move focus between the zones through FocusRequesters, and a shared zone
 * string decides which zone draws its cursor.
 */
package app.zaldebex.player.ui.epg

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.main.TvScaled720
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.vod.ActionPill
import app.zaldebex.player.ui.vod.CinemaBackdrop
import app.zaldebex.player.ui.vod.CinemaLoadFailed
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.MediaBrowserSpec
import app.zaldebex.player.ui.vod.Tag
import app.zaldebex.player.ui.vod.TvMediaBrowser
import app.zaldebex.player.ui.vod.cinemaTitle
import app.zaldebex.player.ui.vod.cleanGroupName
import app.zaldebex.player.ui.vod.mediaCleanTitle
import app.zaldebex.player.ui.vod.mediaDurationLabel
import app.zaldebex.player.ui.vod.mediaRatingLabel
import app.zaldebex.player.ui.vod.mediaYear
import app.zaldebex.player.ui.vod.onTap
import app.zaldebex.player.ui.vod.requestFocusSafely
import app.zaldebex.player.ui.vod.tvZone
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/** The series catalogue: categories, the series of the chosen one, a preview, search and sort. */
@Composable
fun SeriesScreen(
    series: List<Series>,
    categories: List<Category>,
    onCategorySelected: (String) -> Unit,
    overlayOpen: Boolean = false,
    initialIndex: Int? = null,
    onExitUp: () -> Unit = {},
    searchFocusRequester: FocusRequester? = null,
    onExitStart: () -> Unit = {},
    onBack: () -> Unit = {},
    subtitleOf: (Series) -> String? = { null },
    searchResults: List<Series>? = null,
    onSearch: (String) -> Unit = {},
    onToggleFavorite: (Series) -> Unit = {},
    isFavorite: (Series) -> Boolean = { false },
    onOpenSeries: (Series) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Compact when the width is under 600 dp or the height is under 480 dp; a 960×540 screen is
    // not compact, but a 540 dp wide one is.
    val compact = configuration.screenWidthDp < 600 || configuration.screenHeightDp < 480
    // Saved across recreation. The categories effect replaces it with the first category whenever
    // it matches none of the current list.
    val selectedCategoryId = rememberSaveable { mutableStateOf("") }
    // "title" and "rating" choose those orders; any other value sorts newest first.
    val sortOption = rememberSaveable { mutableStateOf("") }
    // While this is non-blank, the screen shows searchResults instead of the sorted catalogue.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    // Used only when the caller passes no searchFocusRequester.
    val localSearchRequester = remember { FocusRequester() }
    // Same orders as the films: newest first by default, then by title or by rating.
    val sorted = remember(series, sortOption.value) {
        // Recomputed only when the list or the sort option changes. Ratings and lastModified are
        // parsed from strings. Values that are null or can't be parsed compare as null, and
        // compareByDescending puts those last. For ratings "8.1", "7" and "abc" the order is 8.1,
        // 7, then "abc", with ties broken by name.
        when (sortOption.value) {
            "title" -> series.sortedBy { it.name }
            "rating" -> series.sortedWith(compareByDescending<Series> { it.rating?.toDoubleOrNull() }.thenBy { it.name })
            else -> series.sortedWith(compareByDescending<Series> { it.lastModified?.toLongOrNull() }.thenBy { it.name })
        }
    }
    // Runs for every distinct query value, including a change back to blank, so onSearch is called
    // once per edit. There is no debounce.
    LaunchedEffect(searchQuery.value) {
        onSearch(searchQuery.value)
    }
    // Search results are shown in the order they arrive, without the sort. While they are still
    // null, an empty list is shown.
    val displayed = if (!searchQuery.value.isBlank()) searchResults ?: emptyList() else sorted
    // Disabled while overlayOpen is true, so back presses then don't reach onBack.
    BackHandler(enabled = !overlayOpen) {
        onBack()
    }
    // Re-checked whenever the categories list changes. If the saved id isn't in the list, the
    // first category is selected and reported to onCategorySelected. An empty list leaves the
    // selection as it is.
    LaunchedEffect(categories) {
        if (categories.none { it.categoryId == selectedCategoryId.value }) {
            categories.firstOrNull()?.let {
                selectedCategoryId.value = it.categoryId
                onCategorySelected(it.categoryId)
            }
        }
    }
    // Keyed on the category id, so switching category starts a new cursor at index 0.
    val selectedIndex = rememberSaveable(selectedCategoryId.value) { mutableIntStateOf(0) }
    // Resets the cursor when the list shrinks under it; a cursor at 12 with a 5-item list goes
    // back to 0.
    LaunchedEffect(displayed) {
        if (selectedIndex.intValue > displayed.lastIndex) selectedIndex.intValue = 0
    }
    // True while a query is typed but no results have come yet. It switches the empty-state
    // message to the one about searching all series.
    val searchingAll = !searchQuery.value.isBlank() && searchResults == null
    // The arguments are positional, so their order must follow MediaBrowserSpec's parameters. The
    // subtitle falls back to the genre when subtitleOf gives null.
    val spec = MediaBrowserSpec<Series>(
        { subtitleOf(it) ?: it.genre },
        { mediaCleanTitle(it.name) },
        { it.cover },
        { null },
        true,
        onToggleFavorite,
        onOpenSeries,
        null,
        false,
        isFavorite,
        { it.plot },
    )
    // All browser state is owned here. Each value is passed down with a setter lambda, so the
    // browser changes state only by calling these lambdas.
    TvMediaBrowser(
        "SÉRIES",
        "Rechercher une série",
        if (searchingAll) "Recherche dans toutes les séries :" else "Aucune série ne correspond à",
        categories,
        selectedCategoryId.value,
        { id: String ->
            selectedCategoryId.value = id
            // The caller is told of every pick, even a repeat of the current id.
            onCategorySelected(id)
        },
        displayed,
        initialIndex,
        selectedIndex.intValue,
        { index: Int -> selectedIndex.intValue = index },
        searchQuery.value,
        { query: String ->
            searchQuery.value = query
            // A new query changes the list, so the cursor goes back to the first item.
            selectedIndex.intValue = 0
        },
        sortOption.value,
        { option: String ->
            sortOption.value = option
            // Re-sorting reorders the items, so an old index would point at a different series.
            selectedIndex.intValue = 0
        },
        searchFocusRequester ?: localSearchRequester,
        compact,
        onExitStart,
        onExitUp,
        onOpenSeries,
        { item: Series, focused: Boolean -> SeriesItem(item, focused) },
        { item: Series, modifier: Modifier ->
            SeriesPreviewPanelContent(item, mediaCleanTitle(item.name), modifier, 0).invoke()
        },
        { item: Series -> item.seriesId },
        searchingAll,
        spec,
    )
}

/** A 2:3 cover card with the cleaned title under it. */
@Composable
fun SeriesItem(series: Series, focused: Boolean) {
    // Cover card with the cleaned title under it.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // An aspect of 0.6666667 is width over height, 2:3, so a card 150 dp wide is 225 dp tall.
        // Focus thickens the border and switches it to the primary colour.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.6666667f)
                .clip(RoundedCornerShape(12.dp))
                .border(if (focused) 2.dp else 1.dp, if (focused) MaterialTheme.colorScheme.primary else PanelBorder, RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The image is cropped to fill the card.
            GlideImage(
                imageModel = { series.cover },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop),
            )
        }
        // Gap between the cover and the title.
        Spacer(Modifier.height(6.dp))
        // The title stays on one line and is cut with an ellipsis.
        Text(
            mediaCleanTitle(series.name),
            color = if (focused) MaterialTheme.colorScheme.primary else Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The preview panel beside the series grid: cover, title, year and rating, plot. */
@Composable
fun SeriesPreviewPanel(series: Series, title: String, modifier: Modifier) {
    // Panel drawn inside whatever bounds the caller's modifier gives.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = SurfaceDark,
        border = BorderStroke(1.dp, PanelBorder),
    ) {
        Column(Modifier.fillMaxSize()) {
            // Same 2:3 cropped cover as the grid card.
            Box(Modifier.fillMaxWidth().aspectRatio(0.6666667f).background(MaterialTheme.colorScheme.surfaceVariant)) {
                GlideImage(
                    imageModel = { series.cover },
                    modifier = Modifier.fillMaxSize(),
                    imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                )
            }
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title may wrap to two lines here, unlike the single line on the grid card.
                Text(title, fontWeight = FontWeight.Bold, maxLines = 2, style = MaterialTheme.typography.titleMedium)
                // The year comes from the name first, or else the first four characters of
                // releaseDate. Null parts are dropped, giving for example "2019 · ★ 7.5".
                val meta = listOfNotNull(
                    mediaYear(series.name) ?: series.releaseDate?.take(4),
                    mediaRatingLabel(series.rating)?.let { "★ $it" },
                ).joinToString(" · ")
                // When neither the year nor the rating exists, the meta line is left out entirely.
                if (meta.isNotEmpty()) Text(meta, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                // A null or blank plot shows a loading placeholder; a real plot is cut at eight
                // lines.
                Text(
                    series.plot?.takeIf { it.isNotBlank() } ?: "Synopsis en cours de chargement…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The series page: cover, title, meta and plot, the actions (watch, favourite), the seasons and the
 * episodes of the chosen season. [season] and [episodes] are the season last played and its
 * episodes, which the page opens on; otherwise it opens on the first season.
 */
@Composable
fun CinemaSeriesDetail(
    info: SeriesInfo?,
    failed: Boolean,
    series: Series?,
    seriesId: Int?,
    season: Int?,
    episodes: List<*>?,
    isFavorite: Boolean,
    onToggleFavorite: (Series) -> Unit,
    onPlayEpisode: (Episode) -> Unit,
) {
    // Sorted numeric season keys; keys that aren't numbers are dropped. The list is empty while
    // info is null.
    val seasons = seriesSeasons(info)
    // Keyed on seriesId, so opening another series starts over. The value -1 means no season.
    val chosenSeason = remember(seriesId) { mutableIntStateOf(-1) }
    // Runs during composition whenever the chosen season is missing from the list, at first and
    // again when info arrives. It takes the given season if present, then the first season, then
    // -1. With seasons [1, 2, 4], a season of 3 gives 1 and a season of 4 gives 4.
    if (chosenSeason.intValue !in seasons) {
        chosenSeason.intValue = season?.takeIf { it in seasons } ?: seasons.firstOrNull() ?: -1
    }
    // Read once so the whole page uses one season value.
    val shownSeason = chosenSeason.intValue
    @Suppress("UNCHECKED_CAST")
    val seasonList = if (shownSeason == season && !episodes.isNullOrEmpty()) {
        episodes as List<Episode>
    } else {
        seasonEpisodes(info, shownSeason)
    }
    // One requester per zone lets key handlers move focus from zone to zone.
    val actionsRequester = remember { FocusRequester() }
    val seasonsRequester = remember { FocusRequester() }
    val episodesRequester = remember { FocusRequester() }
    // Each zone gets its own latch, passed to tvZone with that zone's requester.
    val actionsLatch = remember { ConfirmLatch() }
    val seasonsLatch = remember { ConfirmLatch() }
    val episodesLatch = remember { ConfirmLatch() }
    // Holds "actions", "seasons" or "episodes". Each zone's focus callback sets it, and only the
    // zone named here draws its cursor.
    val zone = remember { mutableStateOf("actions") }
    // Index into actions, moved by Left and Right in the actions zone.
    val actionIndex = remember { mutableIntStateOf(0) }
    // Keyed on shownSeason, so changing season puts the episode cursor back on the first episode.
    val episodeIndex = remember(shownSeason) { mutableIntStateOf(0) }
    // Lets the episode list scroll to follow the cursor.
    val episodesState = rememberLazyListState()
    // May be null; then Back in the actions zone is consumed and does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Rebuilt on every recomposition, so the star follows isFavorite and "Regarder" uses the
    // current season's episodes. Each triple is a label, an icon and a handler.
    val actions = buildList<Triple<String, ImageVector, () -> Unit>> {
        // Built from the shown season's episode list and season number.
        add(Triple("Regarder", Icons.Filled.PlayArrow, EpisodeSelectAction(null, seasonList, { onPlayEpisode(it as Episode) }, shownSeason, 1)))
        // Does nothing while series is null.
        add(Triple("Favori", if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder, { series?.let(onToggleFavorite) ?: Unit }))
    }
    // Keyed on whether info exists, so it focuses the actions once when info first becomes
    // non-null. It does not run again when info changes to another non-null value.
    LaunchedEffect(info != null) {
        if (info != null) actionsRequester.requestFocusSafely()
    }
    // Scrolls again when either the cursor or the season changes. The index check skips empty
    // seasons.
    LaunchedEffect(episodeIndex.intValue, shownSeason) {
        if (episodeIndex.intValue in seasonList.indices) episodesState.animateScrollToItem(episodeIndex.intValue)
    }
    TvScaled720 {
        Box(Modifier.fillMaxSize().background(TvC.Background)) {
            // Until info exists, the page shows only a spinner, or the failure message once failed
            // is true; return@Box skips the rest.
            if (info == null) {
                if (failed) {
                    CinemaLoadFailed("Impossible de charger cette série.", Modifier.align(Alignment.Center))
                } else {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = TvC.Cyan)
                }
                return@Box
            }
            // Each field prefers the loaded details and falls back to the Series when it is null
            // or blank.
            val details = info.info
            val title = details?.name?.takeIf { it.isNotBlank() } ?: series?.name
            val cover = details?.cover?.takeIf { it.isNotBlank() } ?: series?.cover
            CinemaBackdrop(cover)
            Column(
                Modifier.padding(start = 48.dp, top = 36.dp, end = 48.dp).fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keeps the first entry of a list split on commas or slashes, so "Drame, Crime"
                // gives "Drame". A blank first entry gives no genre.
                val genre = (details?.genre ?: series?.genre)?.split(',', '/')?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                // A header such as "SÉRIES · DRAME", or just "SÉRIES" when there is no genre.
                Text(
                    listOfNotNull("SÉRIES", genre?.uppercase()).joinToString(" · "),
                    color = TvC.Muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
                Text(
                    cinemaTitle(title),
                    color = TvC.Text,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(640.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A year in the title wins. Otherwise the first four characters of the release
                    // date count only if they are all digits: "2021-03-04" gives "2021", while
                    // "21/03/04" gives none.
                    val year = mediaYear(title) ?: (details?.releaseDate ?: series?.releaseDate)?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
                    // One season reads "1 saison" and three read "3 saisons".
                    Text(
                        listOfNotNull(year, "${seasons.size} saison" + if (seasons.size > 1) "s" else "").joinToString("  ·  "),
                        color = TvC.Soft,
                        fontSize = 15.sp,
                    )
                    // The rating tag appears only when mediaRatingLabel returns a label.
                    mediaRatingLabel(details?.rating ?: series?.rating)?.let { Tag("★ $it", TvC.Star, TvC.Ink) }
                }
                // A null or blank plot shows a fixed placeholder; a real plot is cut at three
                // lines.
                Text(
                    (details?.plot ?: series?.plot)?.takeIf { it.isNotBlank() } ?: "Aucun synopsis disponible.",
                    color = TvC.Soft,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(640.dp),
                )
                // Actions: Left/Right pick one, Down goes to the seasons, Back leaves the page.
                Row(
                    Modifier.tvZone(
                        actionsRequester,
                        actionsLatch,
                        { focused -> if (focused) zone.value = "actions" },
                        null,
                        { actions.getOrNull(actionIndex.intValue)?.third?.invoke() },
                    ) { key, _ ->
                        when (key) {
                            // Clamped at the first action, with no wrap-around.
                            Key.DirectionLeft -> {
                                actionIndex.intValue = (actionIndex.intValue - 1).coerceAtLeast(0)
                                true
                            }
                            Key.DirectionRight -> {
                                // Clamped at the last action; with two actions the index stays in
                                // 0..1.
                                actionIndex.intValue = (actionIndex.intValue + 1).coerceAtMost(actions.lastIndex)
                                true
                            }
                            // Consumed only when there are seasons to move to; otherwise false
                            // lets the key go on.
                            Key.DirectionDown -> {
                                if (seasons.isNotEmpty()) seasonsRequester.requestFocusSafely()
                                seasons.isNotEmpty()
                            }
                            // Back goes to the activity's dispatcher, so it acts like the system
                            // back button.
                            Key.Back -> {
                                backDispatcher?.onBackPressed()
                                true
                            }
                            else -> false
                        }
                    },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Only the actions zone shows the focus ring. The first action, "Regarder", is
                    // always highlighted.
                    actions.forEachIndexed { index, (label, icon, handler) ->
                        ActionPill(
                            label = label,
                            icon = icon,
                            focused = zone.value == "actions" && index == actionIndex.intValue,
                            highlighted = index == 0,
                            modifier = Modifier.onTap(handler),
                        )
                    }
                }
                // Seasons: Left/Right choose the season shown below.
                LazyRow(
                    Modifier.tvZone(
                        seasonsRequester,
                        seasonsLatch,
                        { focused -> if (focused) zone.value = "seasons" },
                        null,
                        { episodesRequester.requestFocusSafely() },
                    ) { key, _ ->
                        val position = seasons.indexOf(chosenSeason.intValue)
                        // If the chosen season is -1 and so not found, the position is -1. Left
                        // then finds nothing, and Right picks the first season. At either end the
                        // key is still consumed.
                        when (key) {
                            Key.DirectionLeft -> {
                                seasons.getOrNull(position - 1)?.let { chosenSeason.intValue = it }
                                true
                            }
                            Key.DirectionRight -> {
                                seasons.getOrNull(position + 1)?.let { chosenSeason.intValue = it }
                                true
                            }
                            // Up always returns to the actions row.
                            Key.DirectionUp -> {
                                actionsRequester.requestFocusSafely()
                                true
                            }
                            // Consumed even when the season has no episodes, so focus stays on the
                            // seasons row.
                            Key.DirectionDown -> {
                                if (seasonList.isNotEmpty()) episodesRequester.requestFocusSafely()
                                true
                            }
                            else -> false
                        }
                    },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per season number.
                    itemsIndexed(seasons) { _, number ->
                        val current = number == shownSeason
                        // The chip shows a cursor only while the seasons zone has focus; otherwise
                        // the current season keeps just a distinct text colour.
                        val cursor = current && zone.value == "seasons"
                        // Tapping a chip sets the season directly and skips the key handler.
                        Text(
                            "Saison $number",
                            color = if (cursor) TvC.Ink else if (current) TvC.Cyan else TvC.Text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .background(if (cursor) Color.White else TvC.Chip)
                                .onTap { chosenSeason.intValue = number }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
                // Episodes of the shown season: Up/Down move, OK plays.
                LazyColumn(
                    state = episodesState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .tvZone(
                            episodesRequester,
                            episodesLatch,
                            { focused -> if (focused) zone.value = "episodes" },
                            null,
                            EpisodeSelectAction(seasonList, episodeIndex, { onPlayEpisode(it as Episode) }, shownSeason, 2),
                        ) { key, _ ->
                            when (key) {
                                // On the first episode, Up leaves for the seasons row instead of
                                // moving the cursor.
                                Key.DirectionUp -> {
                                    if (episodeIndex.intValue > 0) episodeIndex.intValue -= 1 else seasonsRequester.requestFocusSafely()
                                    true
                                }
                                Key.DirectionDown -> {
                                    // Clamped to the last episode, so with 10 episodes the cursor
                                    // stops at 9. The coerceAtLeast(0) keeps an empty season at 0.
                                    episodeIndex.intValue = (episodeIndex.intValue + 1).coerceAtMost((seasonList.size - 1).coerceAtLeast(0))
                                    true
                                }
                                else -> false
                            }
                        },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A row shows the cursor only while the episodes zone has focus.
                    itemsIndexed(seasonList) { index, episode ->
                        val cursor = zone.value == "episodes" && index == episodeIndex.intValue
                        // The tap moves the cursor to this row first. It then builds the same
                        // action the zone's OK uses, with the same arguments, so both paths share
                        // episodeIndex.
                        EpisodeRow(episode, cursor, Modifier.onTap {
                            episodeIndex.intValue = index
                            EpisodeSelectAction(seasonList, episodeIndex, { onPlayEpisode(it as Episode) }, shownSeason, 2).invoke()
                        })
                    }
                }
            }
        }
    }
}

/** "E03 · Title" with the duration, highlighted under the cursor. */
@Composable
private fun EpisodeRow(episode: Episode, cursor: Boolean, modifier: Modifier) {
    // Rows take 60% of the width and turn white under the cursor.
    Row(
        modifier
            .fillMaxWidth(0.6f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (cursor) Color.White else TvC.Panel)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two-digit padding: 3 gives "E03" and 12 gives "E12". A null number is left out.
        val number = episode.episodeNum?.let { "E%02d".format(it) }
        // The number and the cleaned title are joined with " · "; either one alone shows without
        // the separator.
        Text(
            listOfNotNull(number, episode.title?.let { mediaCleanTitle(it) }).joinToString(" · "),
            color = if (cursor) TvC.Ink else TvC.Text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The last ":" segment is cut off before formatting, so "00:42:10" becomes "00:42". A
        // value with no ':' passes whole, and a null duration shows no label.
        mediaDurationLabel(episode.info?.duration?.substringBeforeLast(':'))?.let {
            Text(it, color = if (cursor) TvC.Ink else TvC.Muted, fontSize = 13.sp)
        }
    }
}
