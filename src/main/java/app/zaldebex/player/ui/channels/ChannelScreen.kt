/*
 * Builds the live TV browser: a group column on the left, the shown group's channels with preview
 * and programmes on the right, plus the row, preview and open helpers it uses. ChannelScreen keeps
 * every piece of mutable screen state in remembered Compose state and passes those MutableState
 * holders down to LiveChannelContent and ChannelList, which write them back on taps and keys.
 * Categories are ordered by use and recency, favourites go first, and the view model's selected
 * category or the favourites become the channel list. Digits typed on the remote collect in one
 * state, and an effect restarted on each change settles them into a channel. Picking a channel is
 * two-step: the first pick starts its preview, and picking the previewed channel again opens it.
 */
package app.zaldebex.player.ui.channels

import android.content.Context
import android.content.ContextWrapper
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.main.ThenByRecencyComparator
import app.zaldebex.player.ui.main.StateUpdater
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.keepVisible
import app.zaldebex.player.ui.vod.requestFocusSafely
import app.zaldebex.player.ui.vod.onTap
import app.zaldebex.player.ui.vod.tvZone
import app.zaldebex.player.utils.LiveQuality
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/** Id of the favourites group, shown first when the playlist has favourite channels. */
private const val FAVORITES_GROUP = "favoris"

/** The activity's view model, the one the navigation graph was built with. */
@Composable
fun activityViewModel(): MainViewModel {
    // Walks the ContextWrapper chain down to the hosting ComponentActivity so that every screen
    // gets the same activity-scoped MainViewModel; the cast fails if no activity is found in the
    // chain.
    var context: Context = LocalContext.current
    while (context !is ComponentActivity && context is ContextWrapper) context = context.baseContext
    return viewModel(viewModelStoreOwner = context as ComponentActivity)
}

/**
 * Live TV: the groups on the left (favourites, then the categories by use and recency), the
 * group's channels with the preview and programmes on the right ([LiveChannelContent]). OK on a
 * channel previews it, OK again opens it full screen; digits typed on the remote open the channel
 * with that number after a short pause; the blue key marks a favourite, GUIDE opens the guide and
 * REWIND the catch-up of the channel.
 */
@Composable
fun ChannelScreen(
    streams: List<LiveStream>,
    viewModel: MainViewModel = activityViewModel(),
    categories: List<Category> = viewModel.categories,
    selectedStreamId: Int?,
    isFavorite: (Int) -> Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onChannelSelected: (LiveStream) -> Unit,
    onChannelFocused: (LiveStream) -> Unit,
    onBack: () -> Unit,
    onOpenGuide: (LiveStream) -> Unit,
    onOpenArchive: (LiveStream) -> Unit,
    epg: Map<Int, List<EpgProgram>>,
) {
    val context = LocalContext.current
    // Uses the view model's settings when it has them, otherwise builds AppSettings from the
    // context; the result is remembered per context.
    val settings = remember(context) { viewModel.appSettings ?: AppSettings(context) }
    val scope = rememberCoroutineScope()
    val playlistId by viewModel.currentPlaylistId.collectAsState()
    val usage by settings.liveCategoryUsage.collectAsState(emptyMap())
    // The recency flow is rebuilt when the playlist changes; with no playlist it is an empty flow,
    // so recency stays the empty map.
    val recency by remember(playlistId) {
        playlistId?.let { settings.liveCategoryRecency(it) } ?: emptyFlow()
    }.collectAsState(emptyMap())
    // Starts at null rather than false, so the opening effect below can tell "not loaded yet" from
    // "disabled" and wait.
    val recentGroupEnabled by settings.liveRecentGroupEnabled.collectAsState(null)
    val livePreview by settings.livePreviewEnabled.collectAsState(false)
    val favoriteChannels by viewModel.favorites.collectAsState()

    // Groups: most opened first, ties by the most recent opening (ThenByRecencyComparator).
    val groups = remember(categories, usage, recency) {
        // distinctBy keeps the first category of each id, so groupIds.indexOf finds one position
        // per group. A category with no recorded usage counts as 0; for example, usage {a:3, b:1}
        // puts a, then b, then every unused category.
        categories.distinctBy { it.categoryId }.sortedWith(
            ThenByRecencyComparator(
                compareByDescending { usage[it.categoryId] ?: 0 },
                recency,
            )
        )
    }
    val favorites = remember(favoriteChannels) {
        // Favourites are stored separately, so they are rebuilt as LiveStream values carrying only
        // name, id, icon and category.
        favoriteChannels.map { LiveStream(name = it.name, streamId = it.streamId, streamIcon = it.icon, categoryId = it.categoryId) }
    }
    // The favourites group is listed, always first, only while at least one favourite exists.
    val groupIds = (if (favorites.isNotEmpty()) listOf(FAVORITES_GROUP) else emptyList()) + groups.map { it.categoryId }
    // A separate flag is needed because favourites are not a view-model category;
    // selectedCategoryId keeps its value while favourites are shown.
    val showFavorites = remember { mutableStateOf(false) }
    // The shown group is the view model's category, whose channels are [streams].
    val groupId = if (showFavorites.value && favorites.isNotEmpty()) FAVORITES_GROUP else viewModel.selectedCategoryId
    val channels = remember(streams, groupId, favorites) {
        // Recomputed only when the source list or the shown group changes; favourites and category
        // streams go through the same LiveQuality ordering by name.
        LiveQuality.sorted(if (groupId == FAVORITES_GROUP) favorites else streams) { it.name }
    }

    val groupRequester = remember { FocusRequester() }
    val channelRequester = remember { FocusRequester() }
    val fullscreenRequester = remember { FocusRequester() }
    val groupLatch = remember { ConfirmLatch() }
    val channelLatch = remember { ConfirmLatch() }
    val previewLatch = remember { ConfirmLatch() }
    val groupFocused = remember { mutableStateOf(false) }
    // Row highlighted while the group column has focus; it can differ from the opened group until
    // OK is pressed.
    val groupCursor = remember { mutableIntStateOf(0) }
    val groupState = rememberLazyListState()
    val listState = rememberLazyListState()
    val channelFocused = remember { mutableStateOf(false) }
    val fullscreenFocused = remember { mutableStateOf(false) }
    val hovered = remember { mutableStateOf<FocusRequester?>(null) }
    val rowIndex = remember { mutableIntStateOf(0) }
    // Seeded once from selectedStreamId; because remember has no key, later changes to the
    // parameter are not followed.
    val selectedId = remember { mutableStateOf(selectedStreamId) }
    // The channel currently previewing; a second OK on it opens it instead of previewing again.
    val playingId = remember { mutableStateOf<Int?>(null) }
    val previewId = remember { mutableStateOf<Int?>(null) }
    // Stream id waiting for its group's channels to arrive before its row can be selected.
    val pendingRow = remember { mutableStateOf<Int?>(null) }
    // Clock refreshed every 30 s by the effect below; it drives the current-programme lookup and
    // the progress bars.
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val typed = remember { mutableStateOf("") }
    val openInFlight = remember { mutableStateOf(false) }
    val lastConfirmedTune = remember { mutableStateOf<LiveStream?>(null) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.FRENCH) }
    // Null when the list is empty or the row is past its end, which is why the key handlers use
    // ?.let.
    val stream = channels.getOrNull(rowIndex.intValue)
    // When groupId is not listed (for example null), indexOf gives -1 and this becomes 0.
    val selectedGroupIndex = groupIds.indexOf(groupId).coerceAtLeast(0)
    // The programme airing now on each channel, and the whole list of the shown one.
    val nowSec = nowMillis.longValue / 1000
    // For each channel, the first programme whose [start, stop) seconds contain now. A missing or
    // unparsable timestamp reads as 0. For example, start 1000, stop 4600 and now 1800 match. The
    // map is only recomputed when nowSec moves, that is every 30 s.
    val current = remember(epg, nowSec) {
        epg.mapNotNull { (id, list) ->
            list.firstOrNull { nowSec in (it.startTimestamp?.toLongOrNull() ?: 0L) until (it.stopTimestamp?.toLongOrNull() ?: 0L) }
                ?.let { id to it }
        }.toMap()
    }

    // Moves the cursor, resets the row to the top and switches the favourites flag. For a
    // category, it asks the view model for its streams only when it is not already the selected
    // one. It counts a use unless record is false, which restores pass so that automatic openings
    // don't change the group order.
    fun openGroup(id: String, record: Boolean = true) {
        groupCursor.intValue = groupIds.indexOf(id).coerceAtLeast(0)
        rowIndex.intValue = 0
        showFavorites.value = id == FAVORITES_GROUP
        if (id != FAVORITES_GROUP) {
            if (id != viewModel.selectedCategoryId) viewModel.fetchStreams(id)
            if (record) scope.launch { settings.recordLiveCategoryUsage(playlistId, id) }
        }
    }
    // Marks the channel as selected, playing and previewed together, then reports it to the
    // caller.
    val preview: (LiveStream) -> Unit = { s ->
        selectedId.value = s.streamId
        playingId.value = s.streamId
        previewId.value = s.streamId
        onChannelFocused(s)
    }
    // Stores the channel as the playlist's last watched one, which the opening effect reads back,
    // then hands it on; with no playlist nothing is stored.
    val open: (LiveStream) -> Unit = { s ->
        playlistId?.let { id -> scope.launch { settings.recordLastLiveChannel(id, s.streamId, s.categoryId) } }
        onChannelSelected(s)
    }
    // Shows a channel found by number or restored: its group, then its row once listed, and its preview.
    val showChannel: (LiveStream) -> Unit = { s ->
        val index = channels.indexOfFirst { it.streamId == s.streamId }
        if (index >= 0) {
            // Already in the shown list, so only the row moves.
            rowIndex.intValue = index
        } else {
            // Otherwise its group is opened without counting a use, and the row is left to the
            // pendingRow effect once that group's channels load; with no categoryId the group
            // stays as it is and the request waits.
            s.categoryId?.let { openGroup(it, record = false) }
            pendingRow.value = s.streamId
        }
        preview(s)
    }
    // Reruns on every channel-list change and clears pendingRow only once the id is found, so it
    // keeps waiting across intermediate lists.
    LaunchedEffect(channels, pendingRow.value) {
        val id = pendingRow.value ?: return@LaunchedEffect
        val index = channels.indexOfFirst { it.streamId == id }
        if (index >= 0) {
            rowIndex.intValue = index
            pendingRow.value = null
        }
    }

    // The opening group: with the recent-group setting, the group opened last; then the last
    // channel watched in this playlist is shown, with its group unless the setting chose one.
    LaunchedEffect(playlistId, recentGroupEnabled, groups.isNotEmpty()) {
        // Null means the setting has not loaded yet; since it is a key, the effect runs again once
        // the value arrives.
        val enabled = recentGroupEnabled ?: return@LaunchedEffect
        if (groups.isEmpty()) return@LaunchedEffect
        // The group with the highest recency value, used only when the setting is on and the group
        // is still listed; for example, recency {news:50, sport:80} picks sport.
        val recent = recency.maxByOrNull { it.value }?.key?.takeIf { enabled && it in groupIds }
        if (recent != null) openGroup(recent, record = false)
        // Suspends until the stored last channel, a (streamId, categoryId) pair, has been read for
        // this playlist.
        val last = playlistId?.let { id -> settings.lastLiveChannel(id).first() }
        // The last channel is restored only when no recent group was chosen or it belongs to that
        // group, so the restore never moves away from the recent group.
        if (last != null && (recent == null || last.second == recent)) {
            val (streamId, categoryId) = last
            val repository = viewModel.repository
            // Looks first in the streams already loaded, otherwise loads it through
            // loadSelectedStream when both a category id and a repository exist.
            val restored = streams.firstOrNull { it.streamId == streamId }
                ?: if (categoryId != null && repository != null) loadSelectedStream(repository, viewModel, categoryId, streamId) else null
            if (restored != null) showChannel(restored)
        }
        // Puts the group cursor back on the shown group after any group switch above.
        groupCursor.intValue = groupIds.indexOf(groupId).coerceAtLeast(0)
    }
    LaunchedEffect(Unit) {
        // The channel zone is composed inside BoxWithConstraints, at layout: one frame later.
        withFrameNanos { }
        // Initial focus goes to the channel zone; after that, this coroutine becomes the 30 s
        // clock and stops only when the screen leaves composition.
        channelRequester.requestFocusSafely()
        while (true) {
            delay(30_000L)
            nowMillis.longValue = System.currentTimeMillis()
        }
    }
    // Reruns whenever the group count, opened group, focus or cursor change, so the column follows
    // the cursor.
    LaunchedEffect(groupIds.size, selectedGroupIndex, groupFocused.value, groupCursor.intValue) {
        scrollGroupsIfFocused(groupIds, groupState, selectedGroupIndex, groupFocused, groupCursor)
    }
    LaunchedEffect(groupFocused.value) { scrollGroupsOnFrame(groupIds, groupState, groupFocused, groupCursor) }
    LaunchedEffect(rowIndex.intValue, channels.size) {
        // Clamps the row into range before scrolling; an empty list scrolls nothing.
        if (channels.isNotEmpty()) keepVisible(rowIndex.intValue.coerceIn(0, channels.size - 1), listState)
    }
    // Digits typed on the remote: the number is read after the pause (settleChannelByNumber).
    LaunchedEffect(typed.value) {
        // Each new digit changes typed and so cancels the pending pause and starts it again from
        // the last digit; when typed is cleared to "", the relaunch returns at the blank check.
        settleChannelByNumber(channels, typed, showChannel, open, openInFlight, lastConfirmedTune)
    }
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(TvC.Background)
            .padding(horizontal = 28.dp, vertical = 20.dp)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                val code = event.nativeKeyEvent.keyCode
                // KEYCODE_0..KEYCODE_9 are consecutive Android key codes, so subtracting KEYCODE_0
                // gives the digit, e.g. KEYCODE_5 gives 5; any other key falls outside 0..9 and
                // gives null.
                val digit = (code - android.view.KeyEvent.KEYCODE_0).takeIf { it in 0..9 }
                when {
                    digit != null -> {
                        // Digits are appended as text, so 1 then 2 gives "12".
                        val next = typed.value + digit
                        @Suppress("UNCHECKED_CAST")
                        StateUpdater(typed as MutableState<Any?>, 7)(next)
                        // Digits are consumed whatever zone has focus; the keys below act only
                        // while the channel zone is focused.
                        true
                    }
                    // Outside the channel zone the remaining keys are left to the focused zone.
                    !channelFocused.value -> false
                    event.key == Key.DirectionUp -> {
                        // Up and Down stop at the first and last rows and do not wrap.
                        if (rowIndex.intValue > 0) rowIndex.intValue -= 1
                        true
                    }
                    event.key == Key.DirectionDown -> {
                        if (rowIndex.intValue < channels.lastIndex) rowIndex.intValue += 1
                        true
                    }
                    code == android.view.KeyEvent.KEYCODE_PROG_BLUE -> {
                        stream?.let(onToggleFavorite)
                        true
                    }
                    code == android.view.KeyEvent.KEYCODE_GUIDE -> {
                        stream?.let(onOpenGuide)
                        true
                    }
                    code == android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        // Catch-up opens only for channels with tvArchive above 0, but the key is
                        // consumed either way.
                        stream?.takeIf { (it.tvArchive ?: 0) > 0 }?.let(onOpenArchive)
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("DIRECT", color = TvC.Text, fontSize = 24.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.width(16.dp))
            HeaderGroupLabel(
                text = groupName(groupId, groups),
                count = channels.size.toString(),
                highlighted = groupFocused.value,
                modifier = Modifier.weight(1f),
            )
            // The typed number is shown as a badge until it is settled and cleared.
            if (typed.value.isNotEmpty()) {
                Text(
                    typed.value,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(TvC.Cyan)
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    color = TvC.Ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
                )
            }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(
                state = groupState,
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(TvC.Panel)
                    .tvZone(
                        groupRequester,
                        groupLatch,
                        { focused ->
                            groupFocused.value = focused
                            // On gaining focus, the cursor jumps to the opened group so the
                            // highlight starts where the user is.
                            if (focused) groupCursor.intValue = selectedGroupIndex
                        },
                        null,
                        { groupIds.getOrNull(groupCursor.intValue)?.let(::openGroup) },
                        { key, _ ->
                            when (key) {
                                Key.DirectionUp -> {
                                    if (groupCursor.intValue > 0) groupCursor.intValue -= 1
                                    true
                                }
                                Key.DirectionDown -> {
                                    if (groupCursor.intValue < groupIds.lastIndex) groupCursor.intValue += 1
                                    true
                                }
                                Key.DirectionRight -> {
                                    // Right hands focus to the channel zone.
                                    channelRequester.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        },
                    ),
            ) {
                itemsIndexed(groupIds) { index, id ->
                    val active = if (groupFocused.value) index == groupCursor.intValue else id == groupId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (active) TvC.FocusFill else Color.Transparent)
                            .onTap { openGroup(id) }
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            groupName(id, groups), Modifier.weight(1f),
                            color = if (id == groupId) TvC.Cyan else TvC.Text,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Only the shown group's channels are loaded, so only its count is known.
                        if (id == groupId) Text(channels.size.toString(), color = TvC.Muted, fontSize = 13.sp)
                    }
                }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                LiveChannelContent(
                    requester = channelRequester,
                    latch = channelLatch,
                    stream = stream,
                    onSelect = { s -> if (playingId.value == s.streamId) open(s) else preview(s) },
                    channels = channels,
                    listRequester = groupRequester,
                    focused = channelFocused,
                    hovered = hovered,
                    onPreview = preview,
                    onOpen = open,
                    selectedId = selectedId,
                    playingStreamId = playingId,
                    fullscreenRequester = fullscreenRequester,
                    rowIndex = rowIndex,
                    listState = listState,
                    epg = current,
                    formatTitle = { it.orEmpty() },
                    formatIcon = { it.streamIcon },
                    timeFormat = timeFormat,
                    clockMillis = nowMillis,
                    programs = stream?.let { epg[it.streamId] }.orEmpty(),
                    streamIcon = { s -> if (livePreview) viewModel.liveStreamUrl(s.streamId) else null },
                    previewId = previewId,
                    previewLatch = previewLatch,
                    fullscreenButtonFocused = fullscreenFocused,
                )
            }
        }
        BackHint()
    }
}

/**
 * Maps an id to its shown label: null and unknown ids give an empty string, and the favourites id
 * gives its fixed label.
 */
private fun groupName(id: String?, groups: List<Category>): String = when (id) {
    null -> ""
    FAVORITES_GROUP -> "Favoris"
    else -> groups.firstOrNull { it.categoryId == id }?.categoryName.orEmpty()
}

/** The name of the shown group and its channel count; [highlighted] while the groups have focus. */
@Composable
fun HeaderGroupLabel(text: String, count: String?, highlighted: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text, color = if (highlighted) TvC.Cyan else TvC.Soft, fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A null count hides the badge.
        if (count != null) {
            Spacer(Modifier.width(10.dp))
            Text(
                count,
                modifier = Modifier.clip(RoundedCornerShape(9.dp)).border(1.dp, TvC.PanelBorder, RoundedCornerShape(9.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = TvC.Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The channels of the group: number, logo, name and current programme with its progress. The row
 * at [rowIndex] is highlighted while the list zone has focus; the playing channel is marked.
 */
@Composable
fun ChannelList(
    listState: LazyListState,
    channels: List<LiveStream>,
    epg: Map<Int, EpgProgram>,
    formatTitle: (String?) -> String,
    formatIcon: (LiveStream) -> String?,
    timeFormat: SimpleDateFormat,
    onPreview: (LiveStream) -> Unit,
    onOpen: (LiveStream) -> Unit,
    focused: MutableState<Boolean>,
    rowIndex: MutableIntState,
    nowMillis: MutableLongState,
    selectedId: MutableState<Int?>,
    playingId: MutableState<Int?>,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(18.dp)).background(TvC.Panel),
    ) {
        // Rows are keyed by streamId, so scroll and row state follow a channel when the order
        // changes; LazyColumn requires these keys to be unique within channels.
        itemsIndexed(channels, key = { _, s -> s.streamId }) { index, s ->
            val active = focused.value && index == rowIndex.intValue
            val program = epg[s.streamId]
            val start = program?.startTimestamp?.toLongOrNull()
            val stop = program?.stopTimestamp?.toLongOrNull()
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (active) TvC.FocusFill else Color.Transparent)
                    .border(if (active) 2.dp else 0.dp, if (active) TvC.Cyan else Color.Transparent)
                    .onTap {
                        // A tap also moves the keyboard row, so remote navigation continues from
                        // the tapped channel.
                        rowIndex.intValue = index
                        if (playingId.value == s.streamId) onOpen(s) else {
                            selectedId.value = s.streamId
                            onPreview(s)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The channel's own number, or its 1-based position when it has none.
                Text(
                    (s.num ?: (index + 1)).toString(), Modifier.width(40.dp),
                    color = if (playingId.value == s.streamId) TvC.Live else TvC.Muted,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                Box(Modifier.size(width = 54.dp, height = 34.dp).clip(RoundedCornerShape(6.dp)).background(TvC.Image)) {
                    val icon = formatIcon(s)
                    // Without a logo the grey box stays empty.
                    if (!icon.isNullOrBlank()) {
                        GlideImage(
                            imageModel = { icon },
                            modifier = Modifier.fillMaxSize().padding(3.dp),
                            imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        s.name, color = if (selectedId.value == s.streamId) TvC.Cyan else TvC.Text,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    val title = formatTitle(program?.title).trim()
                    if (title.isNotBlank()) {
                        Text(
                            listOfNotNull(start?.let { timeFormat.format(java.util.Date(it * 1000)) }, title).joinToString("  "),
                            color = TvC.Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // A progress bar is drawn only for a programme with a valid, positive span.
                    if (start != null && stop != null && stop > start) {
                        // Elapsed fraction clamped to 0..1; for example, start 1000, stop 4600 and
                        // now 1900 give 900 / 3600 = 0.25.
                        val done = ((nowMillis.longValue / 1000 - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
                        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(TvC.Chip)) {
                            Box(Modifier.fillMaxWidth(done).fillMaxHeight().background(TvC.Cyan))
                        }
                    }
                }
            }
        }
    }
}

/** A muted live preview of [url]; shows [PreviewUnavailable] when the stream cannot be played. */
@Composable
fun ChannelVideoPreview(url: String) {
    val context = LocalContext.current
    val failed = remember(url) { mutableStateOf(false) }
    // One player per URL: a new URL builds a new player, and DisposableEffect keyed on the player
    // releases the old one.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f
            setMediaItem(MediaItem.fromUri(url))
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Any playback error switches this URL to the placeholder; the flag is
                    // recreated, and so reset, when the URL changes.
                    failed.value = true
                }
            })
            prepare()
            playWhenReady = true
        }
    }
    // Releases the player when the preview leaves composition or the player is replaced.
    DisposableEffect(player) { onDispose { player.release() } }
    if (failed.value) {
        PreviewUnavailable()
    } else {
        AndroidView(
            factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Opens a channel found by its number: nothing while an opening is in flight; the channel is
 * opened (once: typing the number of the channel just opened does not open it again) and shown.
 */
fun openChannelOnce(
    onChannel: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    openInFlight: MutableState<Boolean>,
    lastConfirmedTune: MutableState<LiveStream?>,
    stream: LiveStream,
) {
    // Re-entrancy guard: a nested call made while the callbacks below are still running returns
    // here.
    if (openInFlight.value) return
    openInFlight.value = true
    try {
        // Compared by streamId; after opening 12, typing 12 again skips onOpenChannel but still
        // calls onChannel.
        if (lastConfirmedTune.value?.streamId != stream.streamId) {
            lastConfirmedTune.value = stream
            onOpenChannel(stream)
        }
        onChannel(stream)
    } finally {
        // Cleared in finally, so an exception from a callback does not leave later openings
        // blocked.
        openInFlight.value = false
    }
}

/** The live browser's form of [openChannelOnce]; the rule is the same. */
fun tvLiveBrowserOpen(
    onChannel: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    openInFlight: MutableState<Boolean>,
    lastConfirmedTune: MutableState<LiveStream?>,
    stream: LiveStream,
) = openChannelOnce(onChannel, onOpenChannel, openInFlight, lastConfirmedTune, stream)

/** The key hint at the bottom of the browsing screens. */
@Composable
fun BackHint() {
    Text(
        "RETOUR  revenir en arrière",
        color = TvC.Muted,
        fontSize = 12.sp,
        letterSpacing = 1.sp,
    )
}

/** Shown in place of a channel preview that cannot be played. */
@Composable
fun PreviewUnavailable() {
    // Fills the preview area so the layout keeps its size when playback fails.
    Box(Modifier.fillMaxSize().background(TvC.FocusFill), contentAlignment = Alignment.Center) {
        Text("Aperçu indisponible", color = TvC.Muted, fontSize = 13.sp, letterSpacing = 1.sp)
    }
}
