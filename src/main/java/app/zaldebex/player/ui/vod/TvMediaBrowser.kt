/*
 * Draws the films and series browser in one of two layouts. When `compact` is false it hands
 * everything to `TvShowcaseBrowser` and returns. Otherwise it draws a header, one chip row, and a
 * three-column grid with a preview beside it. The showcase pieces below share caller-owned state:
 * the zone, chip cursor, menu cursor and hero cursor live in `MutableState`/`MutableIntState`
 * objects that the key handlers write and the drawing reads. Every Up/Down move between showcase
 * zones goes through `showZoneTarget`. `TvShowcaseBrowserContent` erases the item type to `Any`
 * before building `TvShowcaseBrowserBody` and casts values back in the callbacks it passes down.
 */
package app.zaldebex.player.ui.vod

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.utils.ItemMappers
import com.bumptech.glide.Glide

/**
 * Films and series browser. On a TV-sized screen it is the showcase (hero, chips, row); a compact
 * screen gets a poster grid with the preview panel beside it.
 */
@Composable
fun <T> TvMediaBrowser(
    title: String,
    searchTitle: String,
    emptyMessage: String,
    categories: List<Category>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
    items: List<T>,
    initialIndex: Int?,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    sortOption: String,
    onSortOptionChange: (String) -> Unit,
    searchFocusRequester: FocusRequester,
    compact: Boolean,
    onExitStart: () -> Unit,
    onExitUp: () -> Unit,
    onOpen: (T) -> Unit,
    itemContent: @Composable (T, Boolean) -> Unit,
    previewContent: @Composable (T, Modifier) -> Unit,
    key: (T) -> Any,
    searchingAll: Boolean,
    spec: MediaBrowserSpec<T>,
) {
    // The showcase path ends with the `return` below, so nothing after this branch runs for
    // non-compact screens.
    if (!compact) {
        TvShowcaseBrowser(
            title,
            searchTitle,
            categories,
            selectedCategoryId,
            onCategorySelected,
            items,
            selectedIndex,
            onSelectedIndexChange,
            searchQuery,
            onSearchQueryChange,
            sortOption,
            onSortOptionChange,
            searchFocusRequester,
            onOpen,
            { item ->
                // Films give their search rows through the provider line's builder; other items
                // show their title and picture.
                if (item is Movie) {
                    // The mapper's result is cast straight to `SearchResult`, so any other return
                    // type throws `ClassCastException` when a film is mapped.
                    ItemMappers(11).invoke(item) as SearchResult
                } else {
                    // Non-film items fill only the title and image of the result; the three
                    // remaining fields stay null.
                    SearchResult(spec.titleOf(item), spec.imageOf(item), null, null, null)
                }
            },
            searchingAll,
            spec,
        )
        return
    }
    // The grid state is remembered here rather than inside the grid, so the position survives the
    // empty-list early return further down.
    val gridState = rememberLazyGridState()
    // Keyed on `Unit`, this effect runs once when the compact browser enters composition and is
    // not rerun when `initialIndex` or `items` change later. If the list is still empty or too
    // short at that moment (for example `initialIndex` 5 with 3 items), the range check fails and
    // the initial scroll is never retried.
    LaunchedEffect(Unit) {
        if (initialIndex != null && initialIndex in items.indices) gridState.scrollToItem(initialIndex)
    }
    Column(Modifier.fillMaxSize().background(TvC.Background).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = TvC.Text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(12.dp))
            BasicTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(Color.White),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocusRequester)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                            // Up is consumed here and handed to `onExitUp`, so the text field
                            // never sees it; every other key returns false and reaches the field
                            // as usual.
                            onExitUp()
                            true
                        } else {
                            false
                        }
                    }
                    .clip(RoundedCornerShape(18.dp))
                    .background(TvC.Chip)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                decorationBox = { field ->
                    if (searchQuery.isEmpty()) Text(searchTitle, color = TvC.Muted, fontSize = 14.sp)
                    field()
                },
            )
        }
        // Sort chips come first and category chips follow in the same `LazyRow`, so the two groups
        // scroll together as one strip.
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // An empty `sortOption` counts as "recent", so the Récent chip is lit before any sort
            // has been picked.
            itemsIndexed(SortKeys) { _, (sortKey, label) ->
                val shown = sortKey == sortOption || (sortKey == "recent" && sortOption.isEmpty())
                MediaChip(label, shown, Modifier.onTap { onSortOptionChange(sortKey) })
            }
            // A category chip is lit by id equality with `selectedCategoryId`; two categories
            // sharing an id would both light up.
            itemsIndexed(categories) { _, category ->
                MediaChip(
                    cleanGroupName(category.categoryName),
                    category.categoryId == selectedCategoryId,
                    Modifier.onTap { onCategorySelected(category.categoryId) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // With no items, a blank query reads as still loading, and a non-blank query shows the
        // empty message with the query. For example, "Aucun film" and query "abc" give "Aucun film
        // « abc »". `return@Column` then leaves the column, so neither the grid nor the preview is
        // drawn.
        if (items.isEmpty()) {
            Text(
                if (searchQuery.isBlank()) "Chargement…" else "$emptyMessage « $searchQuery »",
                color = TvC.Soft,
                fontSize = 14.sp,
            )
            return@Column
        }
        Row(Modifier.fillMaxSize()) {
            // Three fixed columns; the Left hand-off below assumes this count, so both must change
            // together.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by `key(item)`, so focus state and the remembered `focused` flag
                // follow an item when sorting reorders the list. Lazy grids reject duplicate keys,
                // so `key` must be unique across `items`.
                itemsIndexed(items, key = { _, item -> key(item) }) { index, item ->
                    val focused = remember { mutableStateOf(false) }
                    Box(
                        Modifier
                            .onFocusChanged {
                                // Gaining focus reports the index upward; the highlight of other
                                // cells depends on the caller passing it back as `selectedIndex`.
                                focused.value = it.isFocused
                                if (it.isFocused) onSelectedIndexChange(index)
                            }
                            .onPreviewKeyEvent { event ->
                                // The first column hands Left to the side rail.
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && index % 3 == 0) {
                                    onExitStart()
                                    true
                                } else {
                                    false
                                }
                            }
                            .onTap { onOpen(item) }
                            .focusable(),
                    ) {
                        // A cell stays highlighted while it is the selected index even after focus
                        // has left the grid, so the preview and the highlight agree.
                        itemContent(item, focused.value || index == selectedIndex)
                    }
                }
            }
            // `getOrNull` drops the preview for any out-of-range `selectedIndex`, such as -1 or an
            // index left over from a longer list. The weights 1 and 0.8 give the grid about 56% of
            // the width left after the spacer.
            items.getOrNull(selectedIndex)?.let { selected ->
                Spacer(Modifier.width(8.dp))
                previewContent(selected, Modifier.weight(0.8f).fillMaxSize())
            }
        }
    }
}

/**
 * Pairs of sort key to label. The top bar's menu indexes them from 1, because entry 0 is the
 * search pill, so adding a key widens that menu's range automatically.
 */
private val SortKeys = listOf("recent" to "Récent", "title" to "A–Z", "rating" to "Note")

@Composable
private fun MediaChip(label: String, selected: Boolean, modifier: Modifier) {
    // A selected chip is drawn as dark ink on white; an unselected one uses the normal text colour
    // on the chip background.
    Text(
        label,
        color = if (selected) TvC.Ink else TvC.Text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color.White else TvC.Chip)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * The showcase body: adapts TvShowcaseBrowser's state to the drawn body in
 * TvShowcaseBrowserBody, and turns the hero buttons into their actions.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> TvShowcaseBrowserContent(
    contentHeight: Float,
    spec: MediaBrowserSpec<T>,
    categories: List<Category>,
    categoryIndex: Int,
    showcase: MediaShowcase?,
    title: String?,
    selectedCategoryId: String?,
    items: List<T>,
    zone: MutableState<ShowZone?>,
    chipIndex: MutableIntState,
    externalSearch: Boolean,
    heroRequester: FocusRequester,
    heroLatch: ConfirmLatch,
    onZoneChange: (ShowZone) -> Unit,
    selectedItem: T?,
    heroButtons: List<String>,
    onItemClick: (T) -> Unit,
    zones: List<ShowZone>,
    topFocusRequester: FocusRequester,
    selected: Int,
    heroIndex: MutableIntState,
    rowRequester: FocusRequester,
    chipsRequester: FocusRequester,
    rowLatch: ConfirmLatch,
    onSortOptionChange: (String) -> Unit,
    sortOption: String,
    titleMaxLines: Int,
    sortLatch: ConfirmLatch,
    menuIndex: MutableIntState,
    searchDialogOpen: MutableState<Boolean>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onCategorySelected: (String) -> Unit,
    chipsFocused: MutableState<Boolean>,
    visibleCount: Int,
    categoryLatch: ConfirmLatch,
    onSelectedIndexChange: (Int) -> Unit,
    rowListState: LazyListState,
    move: (ShowZone, Int) -> Unit,
) {
    // While a category's titles load, focus waits on the chips and comes back to the row when
    // they arrive, unless the chip cursor moved meanwhile.
    val waitingForTitles = remember { mutableStateOf(false) }
    // Rebuilt whenever the loaded `categoryIndex` changes. It turns true as soon as the chip
    // cursor differs from the loaded category, which is what stops focus from being pulled back to
    // the row.
    val chipMoved = remember(categoryIndex) { derivedStateOf { chipIndex.intValue != categoryIndex } }
    // Built anew on every recomposition. Each item is paired with its title, with the item widened
    // to `Any`.
    val entries = items.map { ShowcaseEntry(it as Any, spec.titleOf(it)) }
    // Keyed only on emptiness, the effect restarts when the list flips between empty and
    // non-empty, not when its contents change. It sees the `entries` captured at that launch.
    LaunchedEffect(entries.isEmpty()) {
        tvShowcaseFocusEffect(entries, chipsRequester, rowRequester, zone, waitingForTitles, chipMoved)
    }
    // The hero buttons stand for: primary opens the item, secondary plays it, favorite toggles it.
    // A row click passes the item itself.
    val onAction: (Any) -> Unit = { action ->
        val item = selectedItem
        when {
            // The three string actions need a selected item and do nothing without one. Any
            // non-`String` value is taken as a row item and cast back to `T`; because the cast is
            // unchecked, a wrong type fails only where the item is used. A string matching no
            // action is ignored.
            action == "primary" && item != null -> onItemClick(item)
            action == "secondary" && item != null -> spec.onPlay(item)
            action == "favorite" && item != null -> spec.onToggleFavorite(item)
            action !is String -> onItemClick(action as T)
        }
    }
    // The body is built and invoked in the same composition, so it is recreated on every
    // recomposition. The zone callback reports only focus gains: losing focus never changes the
    // zone. The remaining lambdas cast the erased `Any` values back to `String` or `Int` for the
    // caller.
    TvShowcaseBrowserBody(
        contentHeight,
        spec as MediaBrowserSpec<Any?>,
        categories,
        categoryIndex,
        showcase,
        title.orEmpty(),
        selectedCategoryId.orEmpty(),
        items as List<Any>,
        zone,
        chipIndex,
        externalSearch,
        heroRequester,
        heroLatch,
        { target -> { focused -> if (focused) onZoneChange(target) } },
        selectedItem,
        heroButtons,
        onAction,
        zones,
        topFocusRequester,
        selected,
        heroIndex,
        rowRequester,
        chipsRequester,
        rowLatch,
        { onSortOptionChange(it as String) },
        sortOption,
        titleMaxLines,
        sortLatch,
        menuIndex,
        searchDialogOpen as MutableState<Any?>,
        searchQuery,
        { onSearchQueryChange(it as String) },
        { onCategorySelected(it as String) },
        chipsFocused,
        visibleCount,
        categoryLatch,
        { onSelectedIndexChange(it as Int) },
        rowListState,
    ).invoke()
}

/**
 * The requester of the zone one step from [from] in [zones] (up is -1), skipping the item zones
 * while there are no items; past the first zone is the top bar, past the last nothing.
 */
internal fun showZoneTarget(
    zones: List<Any>,
    from: ShowZone,
    step: Int,
    noItems: Boolean,
    top: FocusRequester,
    row: FocusRequester,
    hero: FocusRequester,
    chips: FocusRequester,
): FocusRequester? {
    // If `from` is not in `zones`, `indexOf` gives -1. A step of 1 then starts from the first
    // zone, and a step of -1 goes to the top bar.
    var index = zones.indexOf(from)
    // The index moves one way only, so the loop always ends: either it runs below 0 or past the
    // end of the list. For example, with zones [CHIPS, HERO, ROW], moving down from CHIPS with no
    // items skips HERO and ROW, then returns null, so focus stays put.
    while (true) {
        index += step
        if (index < 0) return top
        val next = zones.getOrNull(index) ?: return null
        // Only ROW and HERO are skipped when empty; CHIPS and any other zone stay reachable.
        if (noItems && (next == ShowZone.ROW || next == ShowZone.HERO)) continue
        // Any zone other than ROW, HERO or CHIPS, including the top zone itself, resolves to the
        // top requester.
        return when (next) {
            ShowZone.ROW -> row
            ShowZone.HERO -> hero
            ShowZone.CHIPS -> chips
            else -> top
        }
    }
}

/** Key handler of the hero buttons: Left/Right pick a button, Up goes to the top bar, Down to the next zone. */
internal class HeroButtonsKeyHandler(
    private val heroButtons: List<String>,
    private val heroIndex: MutableIntState,
    private val zones: List<Any>,
    private val items: List<Any>,
    private val rowFocus: FocusRequester,
    private val heroFocus: FocusRequester,
    private val topFocus: FocusRequester,
    private val chipsFocus: FocusRequester,
    private val classId: Int,
) : (Key, KeyEvent) -> Boolean {
    /**
     * All four arrows are consumed even when they change nothing, so the hero row never leaks them
     * to outer handlers; other keys return false.
     */
    override fun invoke(key: Key, event: KeyEvent): Boolean = when (key) {
        Key.DirectionLeft -> {
            // Clamped at 0, so Left on the first button stays there.
            heroIndex.intValue = (heroIndex.intValue - 1).coerceAtLeast(0)
            true
        }
        Key.DirectionRight -> {
            // Clamped at the last button. With no buttons `lastIndex` is -1, which sets the cursor
            // to -1; `getOrNull` in the confirm action then finds nothing and Confirm does
            // nothing.
            heroIndex.intValue = (heroIndex.intValue + 1).coerceAtMost(heroButtons.lastIndex)
            true
        }
        Key.DirectionUp -> {
            // Up jumps straight to the top bar instead of the zone above in `zones`, whatever
            // order the zones are in.
            topFocus.requestFocusSafely()
            true
        }
        Key.DirectionDown -> {
            // Down goes to the next zone in order, skipping item zones when the list is empty. A
            // null target leaves focus where it is, but the key is still consumed.
            showZoneTarget(zones, ShowZone.HERO, 1, items.isEmpty(), topFocus, rowFocus, heroFocus, chipsFocus)
                ?.requestFocusSafely()
            true
        }
        else -> false
    }
}

/**
 * The top bar (search, then the sort keys) and the category chips, the chips drawn at the given
 * top offset.
 */
internal class ShowcaseTopBarAndChips(
    private val rowFocus: FocusRequester,
    private val chipsLatch: ConfirmLatch,
    private val onSelect: (ShowZone) -> ((Boolean) -> Unit),
    private val spec: MediaBrowserSpec<*>,
    private val onSortOptionChange: (Any) -> Unit,
    private val sortOption: String,
    private val titleMaxLines: Int,
    private val topFocus: FocusRequester,
    private val zones: List<Any>,
    private val items: List<Any>,
    private val sortLatch: ConfirmLatch,
    private val categories: List<Category>,
    private val selectedCategoryId: String,
    private val categoryIndex: Int,
    private val menuIndex: MutableIntState,
    private val searchDialogOpen: MutableState<Any?>,
    private val chipIndex: MutableIntState,
    private val heroFocus: FocusRequester,
    private val chipsFocus: FocusRequester,
    private val zoneState: MutableState<ShowZone?>,
    private val searchQuery: String,
    private val onSearchQueryChange: (Any) -> Unit,
    private val onCategorySelected: (Any) -> Unit,
    private val chipsFocused: MutableState<Boolean>,
) : @Composable (Dp) -> Unit {
    /**
     * The top bar row is always placed at a fixed 22dp from the top; only the chip row below uses
     * the `top` argument.
     */
    @Composable
    override fun invoke(top: Dp) {
        // Local to this bar. It lets the pills light up only while the top zone holds focus, so a
        // stale `menuIndex` draws nothing when focus is elsewhere.
        val topFocused = remember { mutableStateOf(false) }
        // Menu entry 0 is the search pill, then one per sort key.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 22.dp, end = 40.dp)
                .height(40.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.tvZone(
                    topFocus,
                    sortLatch,
                    { focused ->
                        topFocused.value = focused
                        // The zone listener is looked up again on every focus change and receives
                        // both gains and losses.
                        onSelect(ShowZone.TOP)(focused)
                    },
                    null,
                    {
                        // Cursor 0 opens the search dialog by setting the shared flag. Cursors 1
                        // to 3 select `SortKeys[index - 1]`; for example, cursor 2 picks "title".
                        // An out-of-range cursor does nothing.
                        val index = menuIndex.intValue
                        if (index == 0) {
                            searchDialogOpen.value = true
                        } else {
                            SortKeys.getOrNull(index - 1)?.let { onSortOptionChange(it.first) }
                        }
                    },
                ) { key, _ ->
                    when (key) {
                        Key.DirectionLeft -> {
                            // The cursor stays within 0..`SortKeys.size`, that is the search pill
                            // plus one entry per sort key.
                            menuIndex.intValue = (menuIndex.intValue - 1).coerceAtLeast(0)
                            true
                        }
                        Key.DirectionRight -> {
                            menuIndex.intValue = (menuIndex.intValue + 1).coerceAtMost(SortKeys.size)
                            true
                        }
                        Key.DirectionDown -> {
                            // Only Down leaves the bar; Up is not handled and returns false,
                            // because the top bar is the first zone.
                            showZoneTarget(zones, ShowZone.TOP, 1, items.isEmpty(), topFocus, rowFocus, heroFocus, chipsFocus)
                                ?.requestFocusSafely()
                            true
                        }
                        else -> false
                    }
                },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shows the current query in place of the placeholder once one has been typed. The
                // pill is lit only for menu entry 0 while the bar is focused.
                TopPill(
                    if (searchQuery.isBlank()) "Rechercher" else searchQuery,
                    topFocused.value && menuIndex.intValue == 0,
                    showSearchIcon = true,
                )
                // Each pill's menu position is its list index plus 1; the active sort gets a
                // bullet, and an empty `sortOption` marks Récent.
                SortKeys.forEachIndexed { index, (sortKey, label) ->
                    val current = sortKey == sortOption || (sortKey == "recent" && sortOption.isEmpty())
                    TopPill(
                        if (current) "• $label" else label,
                        topFocused.value && menuIndex.intValue == index + 1,
                    )
                }
            }
        }
        val chipsState = rememberLazyListState()
        // Rerun whenever the cursor moves or the number of categories changes, so the cursor chip
        // is scrolled into view. A cursor outside the list, as when there are no categories, is
        // skipped.
        LaunchedEffect(chipIndex.intValue, categories.size) {
            if (chipIndex.intValue in categories.indices) chipsState.animateScrollToItem(chipIndex.intValue)
        }
        // Confirm loads the category under the chip cursor; a cursor beyond the list does nothing.
        LazyRow(
            state = chipsState,
            modifier = Modifier
                .padding(top = top)
                .fillMaxWidth()
                .height(40.dp)
                .tvZone(
                    chipsFocus,
                    chipsLatch,
                    onSelect(ShowZone.CHIPS),
                    null,
                    { categories.getOrNull(chipIndex.intValue)?.let { onCategorySelected(it.categoryId) } },
                ) { key, _ ->
                    when (key) {
                        Key.DirectionLeft -> {
                            chipIndex.intValue = (chipIndex.intValue - 1).coerceAtLeast(0)
                            true
                        }
                        Key.DirectionRight -> {
                            // Clamped to the last category, or to 0 when there are none. For
                            // example, with 5 categories the cursor stops at 4.
                            chipIndex.intValue = (chipIndex.intValue + 1).coerceAtMost((categories.size - 1).coerceAtLeast(0))
                            true
                        }
                        Key.DirectionUp, Key.DirectionDown -> {
                            // Up and Down both go through `showZoneTarget`, so the chips can reach
                            // the zones on either side in `zones` order.
                            val step = if (key == Key.DirectionUp) -1 else 1
                            showZoneTarget(zones, ShowZone.CHIPS, step, items.isEmpty(), topFocus, rowFocus, heroFocus, chipsFocus)
                                ?.requestFocusSafely()
                            true
                        }
                        else -> false
                    }
                },
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The white cursor chip is drawn only while the chips zone is focused; the loaded
            // category is marked separately by a cyan border and text, so both marks can show on
            // different chips.
            itemsIndexed(categories) { index, category ->
                val cursor = chipsFocused.value && index == chipIndex.intValue
                val current = category.categoryId == selectedCategoryId
                Text(
                    cleanGroupName(category.categoryName),
                    color = if (cursor) TvC.Ink else if (current) TvC.Cyan else TvC.Text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (cursor) Color.White else TvC.Chip)
                        .border(1.dp, if (current) TvC.Cyan else Color.Transparent, RoundedCornerShape(18.dp))
                        .onTap {
                            // Moving the cursor before selecting keeps the cursor and the loaded
                            // category equal, so the pending-load logic does not treat a tap as a
                            // cursor move.
                            chipIndex.intValue = index
                            onCategorySelected(category.categoryId)
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** The row of titles at the given top offset: Left/Right move the cursor, OK opens the title. */
internal class ShowcaseTitleRow(
    private val visibleCount: Int,
    private val spec: MediaBrowserSpec<Any?>,
    private val chipsFocus: FocusRequester,
    private val rowLatch: ConfirmLatch,
    private val onSelect: (ShowZone) -> ((Boolean) -> Unit),
    private val item: Any?,
    private val onItem: (Any) -> Unit,
    private val selected: Int,
    private val onSelectedIndexChange: (Any) -> Unit,
    private val items: List<Any>,
    private val zones: List<Any>,
    private val topFocus: FocusRequester,
    private val rowFocus: FocusRequester,
    private val heroFocus: FocusRequester,
    private val loading: Boolean,
    private val categories: List<Category>,
    private val listState: LazyListState,
    private val zoneState: MutableState<ShowZone?>,
) : @Composable (Dp) -> Unit {
    @Composable
    override fun invoke(top: Dp) {
        val series = spec.isSeries
        // Series cards are landscape and fewer; film cards are posters.
        val cardWidth = if (series) 224.dp else 136.dp
        // Series cards are 224×150dp and film cards 136×204dp; the row's height follows the card
        // height, so the two row placements below depend on these values.
        val cardHeight = if (series) 150.dp else 204.dp
        // Confirm opens the item given to this row, not the one at `selected`; the caller keeps
        // the two in step.
        LazyRow(
            state = listState,
            modifier = Modifier
                .padding(top = top)
                .fillMaxWidth()
                .height(cardHeight)
                .tvZone(
                    rowFocus,
                    rowLatch,
                    onSelect(ShowZone.ROW),
                    null,
                    { item?.let(onItem) },
                ) { key, _ ->
                    when (key) {
                        Key.DirectionLeft -> {
                            // Left and Right only report a new index; the highlight moves once the
                            // caller passes it back as `selected`. The index is clamped at both
                            // ends: with 10 items, Right on index 9 stays at 9.
                            onSelectedIndexChange((selected - 1).coerceAtLeast(0))
                            true
                        }
                        Key.DirectionRight -> {
                            // With an empty list the upper bound is coerced to 0, so the reported
                            // index never goes negative.
                            onSelectedIndexChange((selected + 1).coerceAtMost((items.size - 1).coerceAtLeast(0)))
                            true
                        }
                        Key.DirectionUp, Key.DirectionDown -> {
                            val step = if (key == Key.DirectionUp) -1 else 1
                            showZoneTarget(zones, ShowZone.ROW, step, items.isEmpty(), topFocus, rowFocus, heroFocus, chipsFocus)
                                ?.requestFocusSafely()
                            true
                        }
                        else -> false
                    }
                },
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A card is highlighted only while the row zone is current and its index equals
            // `selected`.
            itemsIndexed(items) { index, entry ->
                ShowcaseCard(
                    spec.imageOf(entry),
                    spec.titleOf(entry),
                    spec.subtitleOf(entry),
                    series,
                    zoneState.value == ShowZone.ROW && index == selected,
                    true,
                    cardWidth,
                    cardHeight,
                ) {
                    // A click first makes the card the selection, then opens it, so the hero shows
                    // the opened item.
                    onSelectedIndexChange(index)
                    onItem(entry)
                }
            }
        }
    }
}

/** Sets a search type (classId 2): the chip's click in the search screen. */
class SearchTypeChipClick(
    private val callback: Function1<*, *>,
    private val value: Any?,
    private val classId: Int,
) : () -> Unit {
    /**
     * The callback is cast to take `Any?` without a check, so a callback expecting another type
     * fails only when it runs with `value`.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (callback as (Any?) -> Any?).invoke(value)
    }
}

/** The search window inside MediaSearchDialog: query field, then the result rows. */
@Composable
fun MediaSearchWindow(
    title: String?,
    query: String,
    results: List<SearchResult>?,
    shownResults: List<SearchResult>,
    listState: LazyListState,
    onResultClick: (Int) -> Unit,
    onQueryChange: (String) -> Unit,
    fieldRequester: FocusRequester,
    listRequester: FocusRequester,
    selectedIndex: MutableIntState,
    selected: SearchResult?,
) {
    // The window takes 60% of the width of its container.
    Surface(
        modifier = Modifier.fillMaxWidth(0.6f),
        shape = RoundedCornerShape(18.dp),
        color = SurfaceDark,
        border = androidx.compose.foundation.BorderStroke(1.dp, PanelBorder),
    ) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title ?: "Rechercher", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                cursorBrush = SolidColor(Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fieldRequester)
                    .onPreviewKeyEvent { event ->
                        // Down leaves the field for the results, when there are any.
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && shownResults.isNotEmpty()) {
                            // The list requester is attached only to the row at
                            // `selectedIndex.intValue`, so Down lands on the last selected result
                            // rather than always on the first. The check on `shownResults` keeps
                            // Down in the field when there is nothing to move to.
                            listRequester.requestFocusSafely()
                            true
                        } else {
                            false
                        }
                    }
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x1AFFFFFF))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
            // Nothing is shown while `results` is null; the message needs a non-null empty list
            // and a non-blank query.
            if (results != null && results.isEmpty() && query.isNotBlank()) {
                Text("Aucun résultat", color = getWindowMuted(), fontSize = 14.sp)
            }
            androidx.compose.foundation.lazy.LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().height(360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Clicking or focusing a row reports its index within `shownResults`, not within
                // `results`. The highlight compares each result with `selected` by equality.
                itemsIndexed(shownResults) { index, result ->
                    SearchResultRow(
                        result,
                        result == selected,
                        if (index == selectedIndex.intValue) Modifier.focusRequester(listRequester) else Modifier,
                        { selectedIndex.intValue = index },
                        { onResultClick(index) },
                    )
                }
            }
        }
    }
}

/** Warms the image cache with the first posters of a list, so the grid and row show them at once. */
suspend fun preloadPosters(context: Context, movies: List<Movie>) {
    // The provider line's poster getter (id 9) gives each film's image URL.
    movies.take(16).mapNotNull { (ItemMappers(9).invoke(it) as String?)?.takeIf(String::isNotBlank) }.forEach { url ->
        Glide.with(context.applicationContext).load(url).preload()
    }
}
