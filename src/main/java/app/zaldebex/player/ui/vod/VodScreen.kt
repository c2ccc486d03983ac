/*
 * Provides the building blocks for the film-browsing screens. These include small presentational
 * composables (pills, buttons, badges, tags, cards and search rows), two stateful screens and
 * plain string helpers that derive a clean title, year, quality tag, rating and duration from
 * catalogue text. VodScreen owns the saved category, sort order, query and selection, picks either
 * the sorted catalogue or the search results, and hands them with a MediaBrowserSpec and item and
 * preview lambdas to TvMediaBrowser. TvShowcaseBrowser tracks which zone holds focus and moves
 * FocusRequesters between the top bar, hero, chips and row, and it opens MediaSearchDialog on
 * request. MovieDetailScreen builds its action list from the resume position and favourite flag
 * before delegating layout to MovieDetailContent. VodItem runs the same parsing helpers that the
 * search rows and detail screens rely on, so one set of regex rules drives both the displayed
 * titles and the badges.
 */
package app.zaldebex.player.ui.vod

import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.util.ListenerSet
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.ui.isWgmTv
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.main.TvScaled720
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.theme.focusGlow
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import java.util.Locale
import java.util.regex.Pattern

/**
 * Draws a labelled icon pill whose look depends only on its parameters, because the pill tracks no
 * focus of its own. The caller's modifier comes first in the chain, so any focus or click handling
 * it carries sits outside the clip and padding. Focus is the strongest state: it fills the pill
 * white and switches icon and text to TvC.Ink. Highlighted only changes the outline alpha and has
 * no visible effect while focused.
 */
@Composable
fun ActionPill(
    label: String,
    icon: ImageVector,
    focused: Boolean,
    highlighted: Boolean,
    modifier: Modifier,
) {
    // One shape instance is shared by clip and border, so the outline follows exactly the clipped
    // corners.
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .background(if (focused) Color.White else Color.Transparent)
            .border(
                1.dp,
                if (focused) {
                    Color.White
                } else {
                    // Unfocused pills keep a faint outline, which is stronger when highlighted.
                    Color.White.copy(alpha = if (highlighted) 0.40f else 0.14f)
                },
                shape,
            )
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the label text is the only accessible name of
        // the pill.
        Icon(icon, null, Modifier.size(20.dp), tint = if (focused) TvC.Ink else TvC.Text)
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = if (focused) TvC.Ink else TvC.Text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Places a label and its value side by side, aligned to the top. Only the value is limited to one
 * ellipsized line, so a long label squeezes the value. No separator is inserted, so any spacing or
 * colon must already be part of label.
 */
@Composable
fun CreditLine(
    label: String,
    value: String,
) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            color = TvC.Muted,
            fontSize = 14.sp,
        )
        Text(
            text = value,
            color = TvC.Text,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Background precedence is focused, then selected, then the default chip colour. The white border
 * exists only while focused and has zero width otherwise. Clicks are not handled here, so the
 * caller decides what each state means.
 */
@Composable
fun HeroButton(
    label: String,
    selected: Boolean,
    focused: Boolean,
    withPlayIcon: Boolean,
    starred: Boolean,
) {
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier = Modifier
            .height(44.dp)
            .clip(shape)
            .background(if (focused) TvC.Cyan else if (selected) Color.White else TvC.Chip)
            .border(if (focused) 3.dp else 0.dp, Color.White, shape)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Focus or selection takes precedence over the starred colour, so the text stays readable
        // on the light backgrounds.
        val contentColor = if (focused || selected) TvC.Ink else if (starred) TvC.Star else TvC.Text
        // With the play icon, the label is preceded by a 20 dp icon and a 4 dp gap, both tinted
        // with the same content colour as the text.
        if (withPlayIcon) {
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(20.dp), tint = contentColor)
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = label,
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

/**
 * Puts a short text on a fixed background colour at 82% alpha, with the text colour chosen by the
 * caller. VodItem uses it for the quality tag and for the star rating over a poster.
 */
@Composable
fun MediaBadge(
    text: String,
    color: Color,
) {
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = Color(4278456348L).copy(alpha = 0.82f),
    ) {
        Text(
            text = text,
            color = color,
        )
    }
}

/**
 * Holds the dialog's state (two focus targets, the cursor index and the list scroll state) and
 * passes it all to MediaSearchWindow. Both the nullable results and their non-null form are
 * passed, so the window can tell an external search apart from an empty local one. The index given
 * to onResultClick is resolved by the caller against its own list.
 */
@Composable
fun MediaSearchDialog(
    title: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onDismiss: () -> Unit,
    results: List<SearchResult>?,
    onResultClick: (Int) -> Unit,
) {
    // Both requesters are remembered, so the same focus targets survive recomposition while the
    // dialog is open.
    val fieldRequester = remember { FocusRequester() }
    val listRequester = remember { FocusRequester() }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // The query field takes focus once, when the dialog opens.
    LaunchedEffect(Unit) {
        fieldRequester.requestFocusSafely()
    }
    // Each new result list puts the cursor back on the first entry, so it never points past a
    // shorter list.
    LaunchedEffect(results) {
        selectedIndex.intValue = 0
    }
    // Null results, as in external search, are treated as an empty list for lookup and display.
    val shownResults = results ?: emptyList()
    // Null when the list is empty or the cursor lies past its end, so the window must cope with no
    // selected result.
    val selected = shownResults.getOrNull(selectedIndex.intValue)
    // Turning off the platform default width lets MediaSearchWindow size itself rather than being
    // squeezed into the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        MediaSearchWindow(
            title,
            query,
            results,
            shownResults,
            listState,
            onResultClick,
            onQueryChange,
            fieldRequester,
            listRequester,
            selectedIndex,
            selected,
        )
    }
}

/**
 * Prepares the detail page. It works out whether resuming is offered, builds the ordered action
 * list, trims the similar list and sets initial focus, then passes everything to
 * MovieDetailContent inside TvScaled720. Focus state lives here as an area key plus separate
 * cursors for the actions and the similar list. Each cursor has its own latch and requester.
 */
@Composable
fun MovieDetailScreen(
    info: MovieInfo?,
    isLoading: Boolean,
    posterUrl: String?,
    backdropUrl: String?,
    progress: Float?,
    positionMs: Long?,
    isFavorite: Boolean,
    similar: ArrayList<Movie>,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onPlayFromStart: () -> Unit,
    onSimilarClick: (Movie) -> Unit,
) {
    val playRequester = remember { FocusRequester() }
    val similarRequester = remember { FocusRequester() }
    val actionsLatch = remember { ConfirmLatch() }
    val similarLatch = remember { ConfirmLatch() }
    // The area is a string key starting at "actions", so navigation begins in the action row
    // rather than the similar list, with both cursors at index 0.
    val focusArea = remember { mutableStateOf("actions") }
    val actionIndex = remember { mutableIntStateOf(0) }
    val similarIndex = remember { mutableIntStateOf(0) }
    // Offer resuming only for a position past one minute and not at the very start or end.
    val resumePositionMs = if (positionMs != null && positionMs > 60_000) {
        // Missing progress counts as 0, which falls outside 0.01..0.97, so no resume is offered
        // without progress, however large the position. Worked example: 90_000 ms at 0.5 offers
        // "1:30", while the same position at 0.99 gives null.
        val fraction = progress ?: 0.0f
        if (fraction in 0.01f..0.97f) positionMs else null
    } else {
        null
    }
    // The first entry is always a play action, so the initial focus from playRequester lands on
    // play or resume. The favourite toggle is always last.
    val actions = buildList<Triple<String, ImageVector, () -> Unit>> {
        if (resumePositionMs != null) {
            // Worked example: 3_725_000 ms is 3725 s, shown as "1:02:05". 125_000 ms has no hours
            // and is shown as "2:05".
            val totalSeconds = resumePositionMs / 1000
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            val time = if (hours > 0) {
                "%d:%02d:%02d".format(hours, minutes, seconds)
            } else {
                "%d:%02d".format(minutes, seconds)
            }
            // With a resume position there are three actions: resume wired to onPlay, restart
            // wired to onPlayFromStart, then the favourite toggle. Without one there are two.
            add(
                Triple(
                    "Reprendre à $time",
                    Icons.Filled.PlayArrow,
                    onPlay,
                ),
            )
            add(
                Triple(
                    "Depuis le début",
                    Icons.Filled.Replay,
                    onPlayFromStart,
                ),
            )
        } else {
            add(
                Triple(
                    "Regarder",
                    Icons.Filled.PlayArrow,
                    onPlay,
                ),
            )
        }
        // The list is rebuilt on every recomposition, so the star swaps as soon as the caller
        // passes a new isFavorite.
        val favoriteIcon = if (isFavorite) {
            Icons.Filled.Star
        } else {
            Icons.Filled.StarBorder
        }
        add(Triple("Favori", favoriteIcon, onToggleFavorite))
    }
    // Only the first 40 similar movies are passed on. The similar index ranges over this shortened
    // list, not over `similar`.
    val shownSimilar = similar.take(40)
    // Keyed on whether info is present, not on info itself. Focus moves to play once, when the
    // details first arrive, and is not pulled back when info is later replaced.
    LaunchedEffect(info != null) {
        if (info != null) {
            playRequester.requestFocusSafely()
        }
    }
    // onToggleFavorite goes to the content both inside the action list and as its own argument, so
    // the content can toggle it without looking up its position in the list.
    TvScaled720 {
        MovieDetailContent(
            info,
            isLoading,
            posterUrl,
            shownSimilar,
            backdropUrl,
            playRequester,
            actionsLatch,
            actions,
            onToggleFavorite,
            resumePositionMs,
            progress,
            focusArea,
            actionIndex,
            similarRequester,
            similarLatch,
            onSimilarClick,
            similarIndex,
        )
    }
}

/**
 * Only frames the preview with a rounded surface and a thin panel border. All content comes from
 * MoviePreviewContent.
 */
@Composable
fun MoviePreviewPanel(
    movie: Movie,
    subtitle: String?,
    progress: Float?,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = SurfaceDark,
        border = BorderStroke(1.dp, PanelBorder),
    ) {
        MoviePreviewContent(movie, progress, subtitle)
    }
}

/**
 * Focus is tracked locally through onFocusChanged, while selected comes from the caller. Either
 * one makes the title bold, but only real focus changes the background, border and detail colour.
 * The focus observer sits before clickable in the chain, so it sees the focus of the clickable
 * node.
 */
@Composable
fun SearchResultRow(
    result: SearchResult,
    selected: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    val focused = remember {
        mutableStateOf(false)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(12.dp),
            )
            .background(
                brush = if (focused.value) {
                    // Focused rows get a horizontal two-colour gradient and a 2 dp border in
                    // getWindowCyan(). Unfocused rows get a flat fill and a 1 dp border.
                    Brush.horizontalGradient(listOf(Color(1713297126), Color(1142844415)))
                } else {
                    SolidColor(Color(268435455))
                },
            )
            .border(
                width = if (focused.value) 2.dp else 1.dp,
                color = if (focused.value) getWindowCyan() else Color(526089126),
                shape = RoundedCornerShape(
                    12.dp,
                ),
            )
            .onFocusChanged { state ->
                focused.value = state.isFocused
                // onFocused runs only when focus is gained, not on loss, so the caller's cursor
                // follows the row that currently holds focus.
                if (state.isFocused) {
                    onFocused()
                }
            }
            .clickable(onClick = onClick)
            .padding(
                horizontal = 8.dp,
                vertical = 5.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 26 by 38 dp thumbnail slot keeps every row the same height, whether or not a
        // poster is loaded.
        Box(
            modifier = Modifier
                .width(26.dp)
                .height(38.dp)
                .clip(
                    RoundedCornerShape(5.dp),
                )
                .background(Color(4279382106L)),
        ) {
            val poster = result.poster
            // A blank or missing poster leaves only the placeholder box, with no image request.
            if (poster != null && !poster.isBlank()) {
                GlideImage(
                    imageModel = { result.poster },
                    modifier = Modifier.fillMaxSize(),
                    imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = result.title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = if (focused.value || selected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Year and quality are joined, e.g. "2021 · 4K". When both are missing the line is
            // omitted.
            val details = listOfNotNull(result.year, result.quality).joinToString(" · ")
            if (details.isNotEmpty()) {
                Text(
                    text = details,
                    color = if (focused.value) getWindowCyan() else getWindowMuted(),
                    fontSize = 12.sp,
                )
            }
        }
        // The rating is shown as given after a star, with no reformatting, and is left out
        // entirely when null.
        val rating = result.rating
        if (rating != null) {
            Text(
                text = "★ $rating",
                color = Color(4294951465L),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws a fixed-size card with an optional cropped image and a caption strip. Large cards get
 * rounder corners, more padding and a bigger title. imageFill only picks the background colour
 * behind or instead of the image. The focus border is drawn only when focused, and the tap is
 * forwarded through onTap.
 */
@Composable
fun ShowcaseCard(
    imageUrl: String?,
    title: String,
    subtitle: String?,
    large: Boolean,
    focused: Boolean,
    imageFill: Boolean,
    width: Dp,
    height: Dp,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(if (large) 14.dp else 12.dp)
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(shape)
            .background(if (imageFill) TvC.Image else TvC.FocusFill)
            .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape)
            .onTap(onClick),
    ) {
        // A blank or missing URL skips the image load and leaves only the background fill.
        if (imageUrl != null && !imageUrl.isBlank()) {
            GlideImage(
                imageModel = { imageUrl },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop),
            )
        }
        // The caption is aligned to the bottom over the image and spans the full width. Its
        // semi-opaque background keeps the title readable on any poster.
        Column(
            modifier = Modifier.align(
                Alignment.BottomStart,
            ).fillMaxWidth().background(
                TvC.Background.copy(alpha = 0.82f),
            ).padding(horizontal = if (large) 10.dp else 6.dp, vertical = if (large) 8.dp else 5.dp),
        ) {
            Text(
                text = title,
                color = TvC.Text,
                fontSize = if (large) 13.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A blank subtitle is skipped like a null one, so the caption then holds only the
            // title line.
            if (subtitle != null && !subtitle.isBlank()) {
                Text(
                    text = subtitle,
                    color = TvC.Cyan,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws a small bold label. The clip comes before the background, so the fill takes the rounded
 * shape, and the padding comes last, so it lies inside the fill.
 */
@Composable
fun Tag(
    text: String,
    background: Color,
    color: Color,
) {
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier
            .clip(
                RoundedCornerShape(8.dp),
            )
            .background(background)
            .padding(
                horizontal = 8.dp,
                vertical = 3.dp,
            ),
    )
}

/**
 * Selection inverts the pill: white fill with TvC.Ink content instead of the chip colour with
 * light text. The optional search icon is tinted TvC.Cyan unless selected.
 */
@Composable
fun TopPill(
    label: String,
    selected: Boolean,
    showSearchIcon: Boolean = false,
) {
    Row(
        modifier = Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Color.White else TvC.Chip)
            .border(1.dp, if (selected) Color.White else Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showSearchIcon) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (selected) TvC.Ink else TvC.Cyan,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = label,
            color = if (selected) TvC.Ink else TvC.Text,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * Generic over the item type. It keeps zone focus, cursors and latches, while the spec turns an
 * item into showcase data and the caller owns the selection through selectedIndex and
 * onSelectedIndexChange. Up and down movement between zones runs through move(), and
 * TvShowcaseBrowserContent reports focus back through onZoneChange.
 */
@Composable
fun <T> TvShowcaseBrowser(
    title: String?,
    searchTitle: String?,
    categories: List<Category>,
    selectedCategoryId: String?,
    onCategorySelected: (String) -> Unit,
    items: List<T>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    sortOption: String,
    onSortOptionChange: (String) -> Unit,
    topFocusRequester: FocusRequester,
    onItemClick: (T) -> Unit,
    toSearchResult: (T) -> SearchResult,
    externalSearch: Boolean,
    spec: MediaBrowserSpec<T>,
) {
    // Compactness here follows spec.isSeries, not the screen size. It sets the zone order, the
    // visible row count and the content height.
    val compact = spec.isSeries
    val rowRequester = remember { FocusRequester() }
    val heroRequester = remember { FocusRequester() }
    val chipsRequester = remember { FocusRequester() }
    // Each interactive zone gets its own ConfirmLatch, and all are passed unchanged to
    // TvShowcaseBrowserContent.
    val rowLatch = remember { ConfirmLatch() }
    val heroLatch = remember { ConfirmLatch() }
    val sortLatch = remember { ConfirmLatch() }
    val categoryLatch = remember { ConfirmLatch() }
    val chipListState = rememberLazyListState()
    val rowListState = rememberLazyListState()
    // Null until the content reports a zone through onZoneChange, so the empty-list effect below
    // does nothing before any zone has been entered.
    val zone = remember { mutableStateOf<ShowZone?>(null) }
    // Saveable, so the flag survives leaving and returning to this screen, which lets the
    // first-focus effect tell a first visit from a return.
    val initialFocusDone = rememberSaveable { mutableStateOf(false) }
    val menuIndex = remember { mutableIntStateOf(0) }
    val heroButtonIndex = remember { mutableIntStateOf(0) }
    val chipIndex = remember { mutableIntStateOf(0) }
    val searchDialogOpen = remember { mutableStateOf(false) }
    val searchCloseCount = remember { mutableIntStateOf(0) }
    val heroFocused = remember { mutableStateOf(false) }
    val chipsFocused = remember { mutableStateOf(false) }
    // The upper bound is kept at least 0 because coerceIn throws when max < min. With an empty
    // list the range is 0..0, so `selected` is 0 and `selectedItem` is null.
    val selected = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    val selectedItem = items.getOrNull(selected)
    // indexOfFirst gives -1 for an unknown or null id. That is clamped to 0, so the first chip
    // stands in as the current category.
    val categoryIndex = categories.indexOfFirst { it.categoryId == selectedCategoryId }.coerceAtLeast(0)
    // The order of this list sets up/down navigation in move(). Compact layouts put the row before
    // the chips, the others put the chips before the row.
    val zones = if (compact) {
        listOf(ShowZone.HERO, ShowZone.ROW, ShowZone.CHIPS)
    } else {
        listOf(ShowZone.HERO, ShowZone.CHIPS, ShowZone.ROW)
    }
    val titleMaxLines = if (spec.twoLineTitles) 2 else 1
    // heroButtonIndex points into this list, which holds two entries, or three when
    // spec.secondaryLabel is set. The favourite key is always last.
    val heroButtons = buildList {
        add("primary")
        if (spec.secondaryLabel != null) {
            add("secondary")
        }
        add("favorite")
    }
    // On first entry focus goes to the hero, or to the chips when there are no items.
    // initialFocusDone is saveable, so on return it is already true and focus goes to the row, or
    // to the top bar when empty.
    LaunchedEffect(Unit) {
        if (!initialFocusDone.value) {
            initialFocusDone.value = true
            if (items.isEmpty()) chipsRequester.requestFocusSafely() else heroRequester.requestFocusSafely()
        } else if (items.isNotEmpty()) {
            rowRequester.requestFocusSafely()
        } else {
            topFocusRequester.requestFocusSafely()
        }
    }
    // When the list becomes empty while the row or hero holds focus, focus is moved to the chips.
    // Those zones have nothing left to focus.
    LaunchedEffect(items.isEmpty()) {
        val current = zone.value
        if (items.isEmpty() && (current == ShowZone.ROW || current == ShowZone.HERO)) {
            chipsRequester.requestFocusSafely()
        }
    }
    // The chip cursor follows the selected category only while the user is not moving through the
    // chips. This keeps it from jumping under them.
    LaunchedEffect(categoryIndex) {
        if (!chipsFocused.value) {
            chipIndex.intValue = categoryIndex
        }
    }
    // Keyed on a counter rather than on the open flag, so every close retriggers the effect. The
    // initial 0 is skipped, so nothing happens before the dialog has been closed once.
    LaunchedEffect(searchCloseCount.intValue) {
        if (searchCloseCount.intValue > 0) {
            topFocusRequester.requestFocusSafely()
        }
    }
    // Inside the chips zone the list scrolls to the cursor, elsewhere to the selected category.
    // The indices check skips the scroll for an empty category list or an out-of-range cursor.
    LaunchedEffect(chipIndex.intValue, zone.value, categories.size) {
        val target = if (zone.value == ShowZone.CHIPS) chipIndex.intValue else categoryIndex
        if (target in categories.indices) {
            chipListState.animateScrollToItem(target)
        }
    }
    // Also passed to the content, so the scroll rule below and the row layout use the same window
    // size.
    val visibleCount = if (compact) 5 else 8
    // The row scrolls only when the selection leaves the assumed window [first, first +
    // visibleCount). Worked example: with first 3 and visibleCount 8, indices 3..10 stay put and
    // 11 scrolls.
    LaunchedEffect(selected, items.size) {
        if (items.isNotEmpty()) {
            val first = rowListState.firstVisibleItemIndex
            if (selected < first || selected >= first + visibleCount) {
                rowListState.animateScrollToItem(selected)
            }
        }
    }
    // heroIndex starts at the current selection and follows every later change of `selected`.
    val heroIndex = remember { mutableIntStateOf(selected) }
    LaunchedEffect(selected) {
        heroIndex.intValue = selected
    }
    if (searchDialogOpen.value) {
        // Every close, by dismiss or by picking a result, both hides the dialog and bumps the
        // counter that returns focus to the top bar.
        val closeSearch: () -> Unit = {
            searchDialogOpen.value = false
            searchCloseCount.intValue++
        }
        // With external search the dialog gets null results and shows nothing itself. Locally it
        // lists the first 30 items in order, so a result index is also a valid index into `items`.
        val results = if (externalSearch) {
            null
        } else {
            // Worked example: with 50 items the dialog lists items 0 to 29, so tapping result 5
            // opens items[5].
            items.take(30).map(toSearchResult)
        }
        MediaSearchDialog(
            searchTitle,
            searchQuery,
            onSearchQueryChange,
            closeSearch,
            results,
        ) { index ->
            items.getOrNull(index)?.let {
                // The dialog is closed before the item is opened, so the close counter moves focus
                // back to the top bar first.
                closeSearch()
                onItemClick(it)
            }
        }
    }
    // Entering the chips zone resets the chip cursor to the selected category, so browsing always
    // starts from the current one.
    val onZoneChange: (ShowZone) -> Unit = { next ->
        zone.value = next
        chipsFocused.value = next == ShowZone.CHIPS
        heroFocused.value = next == ShowZone.HERO
        if (next == ShowZone.CHIPS) {
            chipIndex.intValue = categoryIndex
        }
    }
    // The same clamping as `selected`, so an index that became stale after the list shrank still
    // resolves to an item, or to null when the list is empty.
    val heroItem = items.getOrNull(heroIndex.intValue.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    // Null when there are no items, so the content has to draw the hero without showcase data.
    val showcase = heroItem?.let { spec.showcaseOf(it) }
    // Passed on as a plain float: 400 for compact layouts and 430 otherwise.
    val contentHeight = if (compact) 400.0f else 430.0f

    // Moves focus to the next zone in the given direction, skipping item zones while there are no items.
    fun move(from: ShowZone, step: Int) {
        // A zone missing from `zones` gives -1, so a step of +1 lands on index 0. Worked example:
        // from the ordinal-0 zone with no items, HERO is skipped and the search goes on to CHIPS,
        // at index 1 in the default order or index 2 in compact order, where ROW is skipped too.
        var index = zones.indexOf(from)
        var next: ShowZone
        do {
            // Movement stops at either end of `zones` and never wraps around.
            index += step
            // Worked example: in the default order, moving up from CHIPS with no items skips HERO,
            // reaches -1 and returns, so focus stays on the chips.
            if (index < 0 || index >= zones.size) {
                return
            }
            next = zones[index]
        } while ((next == ShowZone.ROW || next == ShowZone.HERO) && items.isEmpty())
        // The mapping goes by ShowZone declaration order: 0 top, 1 row, 2 hero, 3 chips.
        // Reordering that enum changes which requester each zone focuses.
        val target = when (next.ordinal) {
            0 -> topFocusRequester
            1 -> rowRequester
            2 -> heroRequester
            3 -> chipsRequester
            else -> throw NoWhenBranchMatchedException()
        }
        target.requestFocusSafely()
    }

    // move is passed as a function reference, so the content drives zone changes without holding
    // the zone list or the requesters itself.
    TvScaled720 {
        TvShowcaseBrowserContent(
            contentHeight,
            spec,
            categories,
            categoryIndex,
            showcase,
            title,
            selectedCategoryId,
            items,
            zone,
            chipIndex,
            externalSearch,
            heroRequester,
            heroLatch,
            onZoneChange,
            selectedItem,
            heroButtons,
            onItemClick,
            zones,
            topFocusRequester,
            selected,
            heroButtonIndex,
            rowRequester,
            chipsRequester,
            rowLatch,
            onSortOptionChange,
            sortOption,
            titleMaxLines,
            sortLatch,
            menuIndex,
            searchDialogOpen,
            searchQuery,
            onSearchQueryChange,
            onCategorySelected,
            chipsFocused,
            visibleCount,
            categoryLatch,
            onSelectedIndexChange,
            rowListState,
            ::move,
        )
    }
}

/**
 * A non-null focused argument from the caller overrides the local focus state. The title, year,
 * quality and rating are derived from the movie and shown as a poster card with badges, an
 * optional progress bar and two text lines.
 */
@Composable
fun VodItem(
    movie: Movie,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    focused: Boolean? = null,
) {
    val focusState = remember {
        mutableStateOf(false)
    }
    val isFocused = focused ?: focusState.value
    // The parsing results are remembered per name, so the regex work reruns only when the title
    // changes.
    val quality = remember(movie.name) { mediaQualityTag(movie.name) }
    val year = remember(movie.name) { mediaYear(movie.name) }
    // Remembered per raw rating string, so "7.5" is formatted to "7,5" only when the rating
    // changes.
    val rating = remember(movie.rating) { mediaRatingLabel(movie.rating) }
    Column(
        modifier = modifier.fillMaxWidth().then(Modifier.focusGlow(isFocused)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The ratio 0.6666667 makes the poster box two thirds as wide as it is tall, e.g. 150 dp
        // wide gives 225 dp high.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(
                    ratio = 0.6666667f,
                )
                .clip(
                    RoundedCornerShape(12.dp),
                )
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = if (isFocused) MaterialTheme.colorScheme.primary else PanelBorder,
                    shape = RoundedCornerShape(
                        12.dp,
                    ),
                )
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            GlideImage(
                imageModel = { movie.streamIcon },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (quality != null) {
                    MediaBadge(quality, MaterialTheme.colorScheme.primary)
                }
                // The weighted spacer pushes the rating badge to the right edge, even when there
                // is no quality badge on the left.
                Spacer(Modifier.weight(1.0f))
                if (rating != null) {
                    MediaBadge("★ $rating", Color(4294951465L))
                }
            }
            // Progress of 1% or less shows no bar. The bar width is clamped to 0..1, so values
            // over 1 fill it exactly.
            val shownProgress = if (progress != null && progress > 0.01f) progress else null
            if (shownProgress != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(
                            Color.Black.copy(alpha = 0.55f),
                        ),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(shownProgress.coerceIn(0.0f, 1.0f))
                            .fillMaxHeight()
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = mediaCleanTitle(movie.name),
            color = if (isFocused) MaterialTheme.colorScheme.primary else Color.White,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        val details = listOfNotNull(year, quality).joinToString(" · ")
        // A blank detail line is replaced by a single space, so the second text line still takes
        // its height and cards with and without details line up.
        val shownDetails = if (details.isBlank()) " " else details
        Text(
            text = shownDetails,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Keeps the category, sort and query in saveable state and derives the list on screen. That list
 * is the sorted catalogue, or the search results while a query is typed. The screen also preloads
 * posters, resolves the selected category and keeps the selection index in range. Everything is
 * handed by position to TvMediaBrowser along with item, preview and key lambdas.
 */
@Composable
fun VodScreen(
    movies: List<Movie>,
    categories: List<Category>,
    onCategorySelected: (String) -> Unit,
    overlayOpen: Boolean = false,
    initialIndex: Int? = null,
    onExitUp: () -> Unit = {},
    searchFocusRequester: FocusRequester? = null,
    onExitStart: () -> Unit = {},
    onBack: () -> Unit = {},
    progressOf: (Movie) -> Float? = { null },
    subtitleOf: (Movie) -> String? = { null },
    onMovieFocused: (Movie) -> Unit = {},
    searchResults: List<Movie>? = null,
    onSearch: (String) -> Unit = {},
    onToggleFavorite: (Movie) -> Unit = {},
    onPlay: (Movie) -> Unit = {},
    badgeOf: (Movie) -> String? = { null },
    onOpenMovie: (Movie) -> Unit,
    isFavorite: (Movie) -> Boolean = { false },
) {
    val configuration: Configuration = LocalConfiguration.current
    val context: Context = LocalContext.current
    // The layout is compact when either dimension is small, e.g. a 960x400 dp window is compact
    // because of its height alone.
    val compact =
        configuration.screenWidthDp < 600 || configuration.screenHeightDp < 480
    // Starts as "", which matches no category, so the categories effect below selects and reports
    // the first one on first load.
    val selectedCategoryId = rememberSaveable { mutableStateOf("") }
    val openRequested = remember { mutableStateOf(false) }
    val sortOption = rememberSaveable { mutableStateOf("") }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val localSearchRequester = remember { FocusRequester() }
    val searchRequester = searchFocusRequester ?: localSearchRequester
    // The default order is newest stream id first, with ties broken by name. For "rating",
    // non-numeric or missing ratings become null, which sorts below every number and so ends up
    // last.
    val sorted = remember(movies, sortOption.value) {
        when (sortOption.value) {
            "title" -> movies.sortedBy { it.name }
            "rating" -> movies.sortedWith(
                compareByDescending<Movie> { it.rating?.toDoubleOrNull() }.thenBy { it.name },
            )
            else -> movies.sortedWith(compareByDescending<Movie> { it.streamId }.thenBy { it.name })
        }
    }
    // Runs for every query change, including the initial empty query.
    LaunchedEffect(searchQuery.value) {
        // Blank queries are passed too, so onSearch is told when the query is cleared.
        onSearch(searchQuery.value)
    }
    // While a non-blank query has no results yet (null), an empty list is shown instead of the
    // sorted catalogue.
    val displayed =
        if (!searchQuery.value.isBlank()) searchResults ?: emptyList() else sorted
    // Posters are preloaded again whenever the category or the list on screen changes.
    LaunchedEffect(selectedCategoryId.value, displayed) {
        preloadPosters(context, displayed)
    }
    // Disabled while an overlay is open, so the overlay gets the back press instead of this
    // screen.
    BackHandler(enabled = !overlayOpen) {
        onBack()
    }
    // When the saved category is missing from the list, the first one is selected and reported. An
    // empty category list leaves the selection unchanged.
    LaunchedEffect(categories) {
        // Also true when the saved id is "", so the first category is reported once even on a
        // fresh start.
        if (categories.none { it.categoryId == selectedCategoryId.value }) {
            categories.firstOrNull()?.let {
                selectedCategoryId.value = it.categoryId
                onCategorySelected(it.categoryId)
            }
        }
    }
    // Keyed on the category, so switching categories starts at index 0. The saved index survives
    // configuration changes within one category.
    val selectedIndex = rememberSaveable(selectedCategoryId.value) { mutableIntStateOf(0) }
    // Null when nothing is shown, in which case the focus callback below is not invoked.
    val focusedMovie = displayed.getOrNull(selectedIndex.intValue)
    // When the list shrinks below the saved index, the selection jumps back to the first item
    // instead of pointing past the end.
    LaunchedEffect(displayed) {
        if (selectedIndex.intValue > displayed.lastIndex) {
            selectedIndex.intValue = 0
        }
    }
    // Keyed on streamId, so the callback fires only when a different movie gains focus, not on
    // every recomposition.
    LaunchedEffect(focusedMovie?.streamId) {
        focusedMovie?.let { onMovieFocused(it) }
    }
    // Uses the same condition as searchingAll below: a non-blank query still waiting for results
    // shows the search-all message, and any other empty state shows the no-match message.
    val emptyMessage = if (!searchQuery.value.isBlank() && searchResults == null) {
        "Recherche dans tous les films :"
    } else {
        "Aucun film ne correspond à"
    }
    val searchingAll =
        !searchQuery.value.isBlank() && searchResults == null
    // Arguments are positional. The first lambda prefers badgeOf and falls back to subtitleOf, and
    // the title lambda shows the cleaned name rather than the raw one.
    val spec = MediaBrowserSpec<Movie>(
        { movie: Movie -> badgeOf(movie) ?: subtitleOf(movie) },
        { movie: Movie -> mediaCleanTitle(movie.name) },
        { movie: Movie -> movie.streamIcon },
        { movie: Movie -> progressOf(movie) },
        false,
        { movie: Movie -> onToggleFavorite(movie) },
        onPlay,
        null,
        true,
        isFavorite,
    )
    // Every argument is passed by position, so the order here must match TvMediaBrowser's
    // parameter list.
    TvMediaBrowser(
        "FILMS",
        "Rechercher un film",
        emptyMessage,
        categories,
        selectedCategoryId.value,
        { id: String ->
            selectedCategoryId.value = id
            // The local id is updated before the caller is told, so this screen already reflects
            // the new category, and the saveable index keyed on it restarts at 0.
            onCategorySelected(id)
        },
        displayed,
        initialIndex,
        selectedIndex.intValue,
        { index: Int -> selectedIndex.intValue = index },
        searchQuery.value,
        { query: String ->
            searchQuery.value = query
            // A new query or sort order changes what every index means, so the selection restarts
            // at the top.
            selectedIndex.intValue = 0
        },
        sortOption.value,
        { option: String ->
            sortOption.value = option
            selectedIndex.intValue = 0
        },
        searchRequester,
        compact,
        onExitStart,
        onExitUp,
        { movie: Movie ->
            openRequested.value = true
            // The open flag is set before onOpenMovie runs.
            onOpenMovie(movie)
        },
        { movie: Movie, focused: Boolean ->
            VodItem(movie, progress = progressOf(movie), focused = focused)
        },
        { movie: Movie, modifier: Modifier ->
            MoviePreviewPanel(movie, subtitleOf(movie), progressOf(movie), modifier)
        },
        { movie: Movie -> movie.streamId },
        searchingAll,
        spec,
    )
}

/**
 * Draws a small bold label on a fixed translucent background, with rounded 6 dp corners and
 * padding inside the fill.
 */
@Composable
fun WindowBadge(
    text: String,
    color: Color,
) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(
            RoundedCornerShape(6.dp),
        ).background(Color(587202559)).padding(
            horizontal = 8.dp,
            vertical = 3.dp,
        ),
    )
}

/**
 * A null name gives "". The first two prefix branches rewrite or drop a known prefix, and the last
 * branch normalises names that already start with "★ ".
 */
fun cleanGroupName(
    name: String?,
): String {
    if (name == null) return ""
    // Worked example: "⭐ Action" becomes "★ Action" with its case unchanged, while "★ ACTION"
    // becomes "★ Action". The other prefixed names are dropped to lower case in French and given a
    // capital first letter.
    return if (name.startsWith("⭐ ")) {
        "★ " + name.removePrefix("⭐ ")
    } else if (name.startsWith("\ud83d\udd52 ")) {
        // The escaped prefix is removed entirely, and the rest is lower-cased in French and given
        // a capital first letter, e.g. a rest of "NOUVEAUTÉS" becomes "Nouveautés".
        name.removePrefix("\ud83d\udd52 ")
            .lowercase(Locale.FRANCE)
            .replaceFirstChar { it.titlecase() }
    } else if (!name.startsWith("★ ")) {
        // Names with none of the handled prefixes pass through unchanged, case included.
        name
    } else {
        "★ " + name.removePrefix("★ ")
            .lowercase(Locale.FRANCE)
            .replaceFirstChar { it.titlecase() }
    }
}

fun getWindowCyan(): Color {
    isWgmTv()
    // Returns one fixed colour on every call, used for focused borders and detail text in
    // SearchResultRow.
    return Color(4280211174L)
}

fun getWindowMuted(): Color {
    isWgmTv()
    // Returns one fixed colour on every call, used for the detail line of unfocused search rows.
    return Color(4288656593L)
}

/**
 * A null title is treated as "". The patterns are compiled on every call, and VodItem calls this
 * on each composition of its title line.
 */
fun mediaCleanTitle(
    title: String?,
): String {
    val source = title ?: ""
    // Worked example: "Dune (2021) 4K" becomes "Dune". The year and quality tokens are removed,
    // leftover double spaces collapsed and the ends trimmed.
    val withoutYear = Pattern.compile("\\((19|20)\\d{2}\\)")
        .matcher(
            source,
        ).replaceAll(
            "",
        )
    // Case-insensitive with word boundaries, so "hd" is removed but "HDR" stays, e.g. "Film HDR
    // hd" becomes "Film HDR".
    val withoutQuality = Pattern.compile(
        "\\b(4K|UHD|FHD|HD|SD)\\b",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
    )
        .matcher(
            withoutYear,
        )
        .replaceAll(
            "",
        )
    val collapsed = Pattern.compile("\\s{2,}")
        .matcher(
            withoutQuality,
        ).replaceAll(
            " ",
        )
    val cleaned = collapsed.trim()
    // When cleaning leaves nothing, e.g. a title of just "HD", the original title is returned so
    // the card never shows a blank name. A null title gives "".
    return if (cleaned.isBlank()) {
        title ?: ""
    } else {
        cleaned
    }
}

/**
 * Worked examples: "90" gives "1h 30m", "1:05" gives 65 minutes and "1h 05m", "45" gives "45 min",
 * and "0", "", "abc" or null give null.
 */
fun mediaDurationLabel(
    duration: String?,
): String? {
    val text = duration?.trim() ?: ""
    // Accepts either "hours:minutes" or a plain number of minutes.
    val minutes: Int? = if (text.contains(':')) {
        // Parts that are not integers are dropped before counting, so the first two numeric parts
        // are taken as hours and minutes.
        val parts = text.split(':').mapNotNull { it.toIntOrNull() }
        if (parts.size >= 2) parts[0] * 60 + parts[1] else null
    } else {
        text.toIntOrNull()
    }
    if (minutes != null && minutes > 0) {
        // Worked example: 135 minutes gives 135 / 60 = 2 hours and 135 % 60 = 15, shown as "2h
        // 15m".
        return if (minutes >= 60) {
            "${minutes / 60}h ${String.format("%02d", minutes % 60)}m"
        } else {
            "$minutes min"
        }
    }
    return null
}

/**
 * Worked examples: "Film 4k" gives "4K", "Film FHD" gives "FHD", "Film hd" gives "HD", "Film HDR"
 * gives null and a null title gives null.
 */
fun mediaQualityTag(
    title: String?,
): String? {
    // Priority is 4K/UHD, then FHD, then HD, then SD. 4K, UHD and FHD match anywhere in the text.
    // HD and SD need word boundaries, so "FHD" or "HDR" never reads as HD.
    val upper = (title ?: "").uppercase(Locale.ROOT)
    // The text is upper-cased first, so lower-case tokens such as "uhd" match too.
    if (upper.contains("4K") || upper.contains("UHD")) {
        return "4K"
    }
    if (upper.contains("FHD")) {
        return "FHD"
    }
    return if (Pattern.compile("\\bHD\\b")
            .matcher(
                upper,
            ).find()
    ) {
        "HD"
    } else if (Pattern.compile(
            "\\bSD\\b",
        )
            .matcher(upper).find()
    ) {
        "SD"
    } else {
        null
    }
}

/**
 * Worked examples: "8" gives "8,0", "7.46" gives "7,5", and "0", "-1", "n/a" or null give null.
 */
fun mediaRatingLabel(
    rating: String?,
): String? {
    if (rating != null) {
        // A comma decimal is accepted, and output uses French formatting with one decimal, e.g.
        // "7.5" or "7,5" both give "7,5". Zero, negative or unparsable ratings give null.
        val value = rating.replace(',', '.').toDoubleOrNull()
        if (value != null && value > 0.0) {
            return String.format(Locale.FRANCE, "%.1f", value)
        }
    }
    return null
}

/**
 * The regex is the same one mediaCleanTitle removes, so any year reported here is also stripped
 * from the cleaned title.
 */
fun mediaYear(
    title: String?,
): String? {
    // Only a year from 1900 to 2099 in parentheses counts, and the first one wins, e.g. "Dune
    // (2021)" gives "2021".
    val matcher = Pattern.compile("\\((19|20)\\d{2}\\)")
        .matcher(
            title ?: "",
        )
    return if (matcher.find()) {
        // Trimming the parentheses off the matched group leaves the four digits, e.g. "(1999)"
        // gives "1999". A bare "Dune 2021" has no match and gives null.
        matcher.group().trim('(', ')')
    } else {
        null
    }
}
