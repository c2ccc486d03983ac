/*
 * Builds a TV-oriented catchup and programme-guide screen in Jetpack Compose with up to three
 * focus zones: a category-then-channel list, a middle column with a day row, a filter row and a
 * programme list, and a details panel. Each zone passes a FocusRequester, a ConfirmLatch and a
 * focus flag to tvZone. Each zone's move lambda either moves that zone's own cursor or calls
 * requestFocus on a neighbouring zone. Programmes are cut to the selected day, then narrowed by
 * the chosen filter into visiblePrograms. The cursor over visiblePrograms drives focusedProgram,
 * the details panel and the onProgramSelected callback. Channel, day and programme choices are
 * reported upward through callbacks, and the lists are re-filtered whenever the caller passes new
 * programs or streams.
 */
package app.zaldebex.player.ui.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.onTap
import app.zaldebex.player.ui.vod.tvZone
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Day offsets shown in the day row: D-7 .. D+2. */
val TvDayOffsets = (-7..2).toList()

/** Selectable list row with TV focus highlight. */
@Composable
fun CursorRow(
    focused: Boolean,
    selected: Boolean,
    verticalPadding: Dp = 11.dp,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Focus takes precedence over selection in every colour choice. A focused row gets the primary
    // fill and a 2 dp white border. A row that is only selected gets a translucent
    // primaryContainer fill and a 1 dp primary border. Any other row has no fill and no border.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).onTap(onClick),
        shape = RoundedCornerShape(9.dp),
        color = when {
            focused -> MaterialTheme.colorScheme.primary
            selected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
            else -> Color.Transparent
        },
        contentColor = if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        border = when {
            focused -> BorderStroke(2.dp, Color.White)
            selected -> BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
            else -> null
        },
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = verticalPadding),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** Chip used for the day row and the filter row. */
@Composable
fun Pill(label: String, focused: Boolean, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    // Uses the same precedence as CursorRow, but this chip always has a border: 1 dp in
    // PanelBorder when neither focused nor selected, 2 dp otherwise, so a resting chip stays
    // outlined on its SurfaceDark fill.
    Surface(
        modifier = Modifier.clip(shape).onTap(onClick),
        shape = RoundedCornerShape(9.dp),
        color = when {
            focused -> MaterialTheme.colorScheme.primary
            selected -> MaterialTheme.colorScheme.primaryContainer
            else -> SurfaceDark
        },
        contentColor = when {
            focused -> MaterialTheme.colorScheme.onPrimary
            selected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurface
        },
        border = BorderStroke(
            if (!focused && !selected) 1.dp else 2.dp,
            when {
                focused -> Color.White
                selected -> MaterialTheme.colorScheme.primary
                else -> PanelBorder
            },
        ),
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), maxLines = 1)
    }
}

/**
 * TV catchup / EPG browser: optional category → channel list on the left, day row, filter row and
 * programme list in the middle, details panel on the right.
 */
@Composable
fun TvCatchupBrowser(
    channelName: String?,
    channelIcon: String?,
    programs: List<EpgProgram>,
    catchupMode: Boolean,
    archiveAvailable: Boolean,
    onRecord: (EpgProgram) -> Unit,
    categories: List<Category>,
    streams: List<LiveStream>,
    selectedStreamId: Int?,
    onSelectStream: (LiveStream) -> Unit,
    initialProgramStart: String?,
    initialDay: Int,
    onProgramSelected: (EpgProgram, Int) -> Unit,
    onDayChange: (Int) -> Unit,
    detailTextFor: (EpgProgram) -> String?,
    onPlay: (EpgProgram) -> Unit,
    onWatchLive: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Small landscape screens (phones) get no side panels.
    val compact = configuration.screenWidthDp > configuration.screenHeightDp && configuration.screenHeightDp < 480
    // The category/channel list needs catchup mode as well as room, while the details panel
    // depends on screen size alone.
    val showList = catchupMode && !compact
    val showDetails = !compact

    // Each zone has one FocusRequester and one ConfirmLatch, and zones hand focus to each other by
    // calling requestFocus on the neighbour's requester.
    val listFocus = remember { FocusRequester() }
    val dayFocus = remember { FocusRequester() }
    val filterFocus = remember { FocusRequester() }
    val programsFocus = remember { FocusRequester() }
    val detailsFocus = remember { FocusRequester() }
    val listLatch = remember { ConfirmLatch() }
    val dayLatch = remember { ConfirmLatch() }
    val filterLatch = remember { ConfirmLatch() }
    val programsLatch = remember { ConfirmLatch() }
    val detailsLatch = remember { ConfirmLatch() }

    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val dayListState = rememberLazyListState()
    val programsListState = rememberLazyListState()

    // Each flag is set by its zone's focus callback passed to tvZone and gates the focused
    // highlight of that zone's rows and chips, so only the zone holding focus shows a focused
    // cursor.
    var listFocused by remember { mutableStateOf(false) }
    var dayFocused by remember { mutableStateOf(false) }
    var filterFocused by remember { mutableStateOf(false) }
    var programsFocused by remember { mutableStateOf(false) }
    var detailsFocused by remember { mutableStateOf(false) }

    // Only categories that contain at least one stream.
    val visibleCategories = remember(categories, streams) {
        categories.filter { category -> streams.any { it.categoryId == category.categoryId } }
    }
    // State of the left list: showChannels switches between the category level and the channel
    // level of selectedCategoryId, and each level keeps its own cursor index.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var showChannels by remember { mutableStateOf(false) }
    var categoryCursor by remember { mutableIntStateOf(0) }
    var channelCursor by remember { mutableIntStateOf(0) }
    // Streams of the opened category, kept in the order of streams, and the list that
    // channelCursor indexes. While selectedCategoryId is null, it matches only streams whose
    // categoryId is null.
    val categoryStreams = remember(streams, selectedCategoryId) {
        streams.filter { it.categoryId == selectedCategoryId }
    }
    // Set once the initial category sync has run, so later changes of selectedStreamId neither
    // reopen a category nor move focus back to the list.
    var initialSynced by remember { mutableStateOf(false) }

    fun backToCategories() {
        // Puts the category cursor back on the category that was open, or on the first category
        // when that one is not among visibleCategories.
        val index = visibleCategories.indexOfFirst { it.categoryId == selectedCategoryId }
        categoryCursor = if (index >= 0) index else 0
        showChannels = false
    }

    fun openCategory(category: Category) {
        selectedCategoryId = category.categoryId
        // Filters streams directly because categoryStreams only reflects the new
        // selectedCategoryId on the next recomposition. The cursor lands on the selected channel,
        // or on 0 if that channel is not in this category.
        val index = streams.filter { it.categoryId == category.categoryId }
            .indexOfFirst { it.streamId == selectedStreamId }
        channelCursor = if (index >= 0) index else 0
        showChannels = true
    }

    // Opens the current channel's category once and places the initial focus.
    LaunchedEffect(visibleCategories, selectedStreamId, showList) {
        // Without the list, focus goes straight to the programme list each time one of the keys
        // changes.
        if (!showList) {
            programsFocus.requestFocus()
            return@LaunchedEffect
        }
        // Waits until categories are available; once synced, every later run returns here, so the
        // list receives initial focus only once.
        if (visibleCategories.isEmpty() || initialSynced) return@LaunchedEffect
        val current = streams.firstOrNull { it.streamId == selectedStreamId }
        // If the selected stream is not found, the list stays at the category level with the
        // category cursor unchanged.
        if (current != null) {
            selectedCategoryId = current.categoryId
            val index = streams.filter { it.categoryId == current.categoryId }
                .indexOfFirst { it.streamId == current.streamId }
            channelCursor = if (index >= 0) index else 0
            showChannels = true
        }
        initialSynced = true
        listFocus.requestFocus()
    }

    // Enabled only at the channel level, so Back first climbs to the categories and refocuses the
    // list. At the category level this handler is disabled and Back goes to handlers further out.
    BackHandler(showList && showChannels) {
        backToCategories()
        listFocus.requestFocus()
    }

    // The channel under the cursor, or null at the category level or when the cursor is outside
    // categoryStreams.
    val focusedStream = if (showChannels) categoryStreams.getOrNull(channelCursor) else null
    LaunchedEffect(focusedStream?.streamId, listFocused) {
        val stream = focusedStream ?: return@LaunchedEffect
        // Moving the channel cursor while the list has focus switches channel at once, so its
        // programmes load while browsing. The id check avoids re-selecting the current channel,
        // and nothing is selected while listFocused is false.
        if (listFocused && stream.streamId != selectedStreamId) onSelectStream(stream)
    }

    val dayLabels = remember {
        // Computed once for the life of this composition. Offsets -1, 0 and 1 get fixed words, and
        // every other offset is today's date moved by that many days. For example, offset -7 is
        // printed as the abbreviated French weekday and the day of month of a week ago.
        val format = SimpleDateFormat("EEE dd", Locale.FRENCH)
        TvDayOffsets.map { offset ->
            when (offset) {
                -1 -> "Hier"
                0 -> "Aujourd\u2019hui"
                1 -> "Demain"
                else -> {
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.DAY_OF_YEAR, offset)
                    format.format(calendar.time)
                }
            }
        }
    }
    // dayIdx indexes TvDayOffsets rather than holding the offset itself: index 7 is today (offset
    // 0), index 0 is seven days ago and index 9 is two days ahead. An out-of-range initialDay is
    // clamped, so 12 becomes 9 and -3 becomes 0.
    var dayIdx by remember { mutableIntStateOf(initialDay.coerceIn(0, TvDayOffsets.lastIndex)) }
    // Follows later changes of initialDay from the caller, with the same clamping.
    LaunchedEffect(initialDay) {
        dayIdx = initialDay.coerceIn(0, TvDayOffsets.lastIndex)
    }
    // Keeps the selected day chip scrolled into view after every day change, whether by key, click
    // or caller.
    LaunchedEffect(dayIdx) {
        dayListState.animateScrollToItem(dayIdx)
    }

    // The archived filter is offered only in catchup mode.
    val filters = remember(catchupMode) {
        if (catchupMode) listOf("all", "archived", "scheduled") else listOf("all", "scheduled")
    }
    var filter by remember { mutableStateOf(if (catchupMode) "archived" else "all") }
    // Switching channel or mode resets the filter to that mode's default, so a filter chosen on
    // one channel is not carried to the next.
    LaunchedEffect(selectedStreamId, catchupMode) {
        filter = if (catchupMode) "archived" else "all"
    }

    // Current time in epoch seconds, the same unit the programme timestamps are parsed in below.
    val now = System.currentTimeMillis() / 1000L
    // Local midnight of the selected day and of the day after, in milliseconds.
    val (dayStart, dayEnd) = remember(dayIdx) {
        // Midnight is set before the offset is added, so the window covers whole calendar days.
        // With dayIdx 6 (offset -1), it runs from yesterday's local midnight to today's.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_YEAR, TvDayOffsets[dayIdx])
        val start = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        start to calendar.timeInMillis
    }
    val dayPrograms = remember(programs, dayStart, dayEnd) {
        programs.filter {
            // Start strings are epoch seconds, multiplied by 1000 to compare with the millisecond
            // window. A missing or unparsable start becomes 0 and so never falls inside any window
            // offered here. The lower bound is inclusive and the upper exclusive, so a programme
            // starting exactly at midnight belongs to the new day.
            val start = (it.startTimestamp?.toLongOrNull() ?: 0L) * 1000L
            dayStart <= start && start < dayEnd
        }.sortedBy { it.startTimestamp?.toLongOrNull() ?: 0L }
    }
    // Both counts cover the whole day, not the filtered list, so each filter chip shows its own
    // total whichever filter is active. A programme with no stop time counts as ended here.
    val archivedCount = dayPrograms.count { (it.stopTimestamp?.toLongOrNull() ?: 0L) < now }
    val upcomingCount = dayPrograms.count { (it.startTimestamp?.toLongOrNull() ?: 0L) > now }
    // A programme running now has start <= now <= stop, so it fails both the archived and the
    // scheduled test and appears only under "all".
    val visiblePrograms = when (filter) {
        "archived" -> dayPrograms.filter { (it.stopTimestamp?.toLongOrNull() ?: 0L) < now }
        "scheduled" -> dayPrograms.filter { (it.startTimestamp?.toLongOrNull() ?: 0L) > now }
        else -> dayPrograms
    }

    var programCursor by remember { mutableIntStateOf(0) }
    LaunchedEffect(visiblePrograms) {
        // Runs whenever the filtered list changes, for example on a new day, filter or programme
        // data. The cursor goes to the programme whose start string equals initialProgramStart if
        // it is in the list, otherwise to the first programme not yet ended, and to 0 if all have
        // ended or the list is empty.
        val initial = initialProgramStart?.let { start -> visiblePrograms.indexOfFirst { it.startTimestamp == start } } ?: -1
        programCursor = if (initial >= 0) {
            initial
        } else {
            visiblePrograms.indexOfFirst { (it.stopTimestamp?.toLongOrNull() ?: 0L) > now }.coerceAtLeast(0)
        }
    }
    // Null when the list is empty or when the cursor has not yet been brought back into range
    // after the list shrank.
    val focusedProgram = visiblePrograms.getOrNull(programCursor)
    LaunchedEffect(programCursor, visiblePrograms) {
        if (programCursor in visiblePrograms.indices) programsListState.animateScrollToItem(programCursor)
    }

    // "streamId:start" of the programme whose details are ready.
    var resolvedKey by remember { mutableStateOf<String?>(null) }
    // Whenever focus lands on another programme or channel, reports the focused programme with the
    // current day index and only then marks its details as ready.
    LaunchedEffect(focusedProgram?.startTimestamp, selectedStreamId) {
        val program = focusedProgram ?: return@LaunchedEffect
        onProgramSelected(program, dayIdx)
        resolvedKey = "$selectedStreamId:${program.startTimestamp}"
    }

    // Keeps the category cursor row visible; listFocused is a key, so the scroll is repeated when
    // the list regains focus.
    LaunchedEffect(categoryCursor, listFocused, showChannels) {
        if (!showChannels && categoryCursor in visibleCategories.indices) {
            categoryListState.animateScrollToItem(categoryCursor)
        }
    }
    // Scrolls the channel list to the cursor, including right after a category is opened with the
    // cursor on the selected channel.
    LaunchedEffect(channelCursor, showChannels, categoryStreams) {
        if (showChannels && channelCursor in categoryStreams.indices) {
            channelListState.animateScrollToItem(channelCursor)
        }
    }

    // Only ended programmes of a channel with archive can be replayed.
    fun isPlayable(program: EpgProgram): Boolean =
        catchupMode && archiveAvailable && (program.stopTimestamp?.toLongOrNull() ?: Long.MAX_VALUE) < now

    // Shared by the programme list, its click handler and the details panel. Reports the programme
    // with dayIdx before asking to play it, and does nothing for programmes that isPlayable
    // rejects.
    fun play(program: EpgProgram) {
        if (!isPlayable(program)) return
        onProgramSelected(program, dayIdx)
        onPlay(program)
    }

    // isPlayable treats a missing stop time as never ending, so such a programme is not playable
    // even though the archived count includes it. With a playable programme the details panel has
    // two buttons, otherwise one.
    val playable = focusedProgram != null && isPlayable(focusedProgram)
    val buttonCount = if (playable) 2 else 1
    // Cursor over the details buttons; reset to 0 each time focus enters from the programme list.
    var detailsCursor by remember { mutableIntStateOf(0) }

    Row(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .padding(if (compact) 10.dp else 20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (showList) {
            Surface(
                modifier = Modifier.weight(0.9f).fillMaxHeight().tvZone(
                    listFocus,
                    listLatch,
                    { listFocused = it },
                    {
                        // Confirm at the channel level selects the channel and moves focus to its
                        // programmes; at the category level it only opens the category.
                        if (showChannels) {
                            categoryStreams.getOrNull(channelCursor)?.let { stream ->
                                onSelectStream(stream)
                                programsFocus.requestFocus()
                            }
                        } else {
                            visibleCategories.getOrNull(categoryCursor)?.let { openCategory(it) }
                        }
                    },
                    { dx, dy ->
                        when {
                            // Vertical moves are tested first, so a move with both components
                            // counts as vertical. Cursors are clamped, and
                            // lastIndex.coerceAtLeast(0) keeps the range valid for an empty list.
                            // For example, with 5 channels and the cursor at 4, a further down
                            // move stays at 4.
                            dy != 0 && showChannels -> {
                                channelCursor = (channelCursor + dy).coerceIn(0, categoryStreams.lastIndex.coerceAtLeast(0))
                                true
                            }
                            dy != 0 -> {
                                categoryCursor = (categoryCursor + dy).coerceIn(0, visibleCategories.lastIndex.coerceAtLeast(0))
                                true
                            }
                            // Right acts like confirm. Left at the channel level goes back to the
                            // categories, while left at the category level returns false.
                            dx > 0 && showChannels -> {
                                categoryStreams.getOrNull(channelCursor)?.let { onSelectStream(it) }
                                programsFocus.requestFocus()
                                true
                            }
                            dx > 0 -> {
                                visibleCategories.getOrNull(categoryCursor)?.let { openCategory(it) }
                                true
                            }
                            dx < 0 && showChannels -> {
                                backToCategories()
                                true
                            }
                            else -> false
                        }
                    },
                ),
                shape = RoundedCornerShape(12.dp),
                color = SurfaceDark,
                border = BorderStroke(
                    1.dp,
                    if (listFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f) else PanelBorder,
                ),
            ) {
                // Clicking a channel row moves the cursor and selects the channel but keeps focus
                // in the list, unlike confirm, which moves on to the programmes.
                if (showChannels) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = channelListState,
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        itemsIndexed(categoryStreams) { index, stream ->
                            CursorRow(
                                focused = listFocused && index == channelCursor,
                                selected = stream.streamId == selectedStreamId,
                                onClick = {
                                    channelCursor = index
                                    onSelectStream(stream)
                                },
                            ) {
                                Text(stream.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                } else {
                    // Marks the category that contains the selected channel, which may differ from
                    // the category last opened.
                    val currentCategoryId = streams.firstOrNull { it.streamId == selectedStreamId }?.categoryId
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = categoryListState,
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        itemsIndexed(visibleCategories) { index, category ->
                            CursorRow(
                                focused = listFocused && index == categoryCursor,
                                selected = category.categoryId == currentCategoryId,
                                onClick = {
                                    categoryCursor = index
                                    openCategory(category)
                                },
                            ) {
                                Text(category.categoryName.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }

        Column(Modifier.weight(1.8f)) {
            Text(
                if (catchupMode) "RATTRAPAGE" else "GUIDE TV",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(16.dp))
            // Down goes to the filter row, and left or right changes the day and reports it
            // through onDayChange. Left past the first day moves to the list when it is shown.
            // Right past the last day is still consumed, so focus stays here, and up returns
            // false.
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(52.dp).tvZone(
                    dayFocus,
                    dayLatch,
                    { dayFocused = it },
                    {},
                    { dx, dy ->
                        when {
                            dy > 0 -> {
                                filterFocus.requestFocus()
                                true
                            }
                            dx != 0 -> {
                                val next = dayIdx + dx
                                if (next in TvDayOffsets.indices) {
                                    dayIdx = next
                                    onDayChange(next)
                                } else if (dx < 0 && showList) {
                                    listFocus.requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    },
                ),
                state = dayListState,
                contentPadding = PaddingValues(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                itemsIndexed(dayLabels) { index, label ->
                    Pill(label, dayFocused && index == dayIdx, index == dayIdx) {
                        dayIdx = index
                        onDayChange(index)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Left and right step through the filters by index. For example, in catchup mode a
            // left move from archived (index 1) gives "all" (index 0), and a second left moves to
            // the list. Confirm does nothing, since moving already applies the filter.
            Row(
                Modifier.tvZone(
                    filterFocus,
                    filterLatch,
                    { filterFocused = it },
                    {},
                    { dx, dy ->
                        when {
                            dy < 0 -> {
                                dayFocus.requestFocus()
                                true
                            }
                            dy > 0 -> {
                                programsFocus.requestFocus()
                                true
                            }
                            dx != 0 -> {
                                // If filter is not in filters, indexOf gives -1, so a right move
                                // selects the first entry.
                                val next = filters.indexOf(filter) + dx
                                if (next in filters.indices) {
                                    filter = filters[next]
                                } else if (dx < 0 && showList) {
                                    listFocus.requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    },
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (option in filters) {
                    val label = when (option) {
                        "archived" -> "Enregistr\u00e9es ($archivedCount)"
                        "scheduled" -> "\u00c0 venir ($upcomingCount)"
                        else -> "Tout"
                    }
                    Pill(label, filterFocused && option == filter, option == filter) { filter = option }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("PROGRAMMES DISPONIBLES", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Up leaves for the filter row only from the first programme; otherwise up and down
            // move the cursor. Right enters the details panel with its cursor on the first button,
            // and left goes to the list when it is shown.
            Box(
                Modifier.fillMaxSize().tvZone(
                    programsFocus,
                    programsLatch,
                    { programsFocused = it },
                    { focusedProgram?.let { play(it) } },
                    { dx, dy ->
                        when {
                            dy < 0 && programCursor == 0 -> {
                                filterFocus.requestFocus()
                                true
                            }
                            dy != 0 -> {
                                programCursor = (programCursor + dy).coerceIn(0, visiblePrograms.lastIndex.coerceAtLeast(0))
                                true
                            }
                            dx > 0 && showDetails -> {
                                detailsCursor = 0
                                detailsFocus.requestFocus()
                                true
                            }
                            dx < 0 && showList -> {
                                listFocus.requestFocus()
                                true
                            }
                            else -> false
                        }
                    },
                ),
            ) {
                if (visiblePrograms.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            when {
                                // Order matters: in catchup mode with no channel selected, the
                                // prompt to choose a channel wins over the filter messages.
                                showList && selectedStreamId == null -> "Choisissez une cha\u00eene dans la liste de gauche"
                                filter == "archived" -> "Aucune \u00e9mission enregistr\u00e9e pour ce jour"
                                else -> "Aucun programme pour ce filtre"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    LazyColumn(
                        state = programsListState,
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // selected follows the cursor even without focus, so the current programme
                        // stays marked while another zone has focus. A click moves the cursor,
                        // then plays an ended programme with archive, or otherwise passes the
                        // programme to onRecord.
                        itemsIndexed(visiblePrograms) { index, program ->
                            CursorRow(
                                focused = programsFocused && index == programCursor,
                                selected = index == programCursor,
                                onClick = {
                                    programCursor = index
                                    if (isPlayable(program)) play(program) else onRecord(program)
                                },
                            ) {
                                Text(program.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }

        if (showDetails) {
            Box(
                Modifier.weight(1.15f).fillMaxHeight().tvZone(
                    detailsFocus,
                    detailsLatch,
                    { detailsFocused = it },
                    {
                        // Plays only when a playable programme exists and the first button is
                        // under the cursor. Every other case, including the cursor on the second
                        // button, calls onWatchLive.
                        if (playable && detailsCursor == 0) {
                            focusedProgram?.let { play(it) }
                        } else {
                            onWatchLive()
                        }
                    },
                    { dx, dy ->
                        when {
                            dy != 0 -> {
                                // With one button the range is 0..0, so the cursor cannot leave
                                // the first index; with two buttons it is 0..1.
                                detailsCursor = (detailsCursor + dy).coerceIn(0, buttonCount - 1)
                                true
                            }
                            dx < 0 -> {
                                programsFocus.requestFocus()
                                true
                            }
                            else -> false
                        }
                    },
                ),
            ) {
                // Clamped again because the cursor can still point at button 1 after the focused
                // programme stops being playable and only one button remains.
                val focusedButton = detailsCursor.coerceIn(0, buttonCount - 1)
                // detailTextFor is consulted only once onProgramSelected has been called for this
                // channel and programme start, so the panel never asks for text of a programme
                // that has not been reported yet.
                val detailText = focusedProgram
                    ?.takeIf { resolvedKey == "$selectedStreamId:${it.startTimestamp}" }
                    ?.let { detailTextFor(it) }
                CatchupDetailsPanel(
                    channelName,
                    channelIcon,
                    focusedProgram,
                    onRecord,
                    detailText,
                    playable,
                    onWatchLive,
                    { focusedProgram?.let { play(it) } },
                    null,
                    // Highlighted button: -1 without focus; index 1 is the only one when nothing can be played.
                    if (!detailsFocused) -1 else if (playable) focusedButton else 1,
                )
            }
        }
    }
}
