/*
 * A remote-controlled TV guide screen made of a header with a group chip and a clock, a hero panel
 * with a preview and action buttons, a day row, a time ruler, a channel grid and an overlay for
 * picking a group. The selected row, the selected day, the cursor time and a 2 h window start are
 * the core state. On every recomposition, the programme under the cursor is derived from these,
 * and that programme decides the badge, the texts and the available actions. Focus moves between
 * zones through FocusRequesters and per-zone key handlers, while colour keys act from anywhere.
 * EPG data is requested through onLoadEpg for each visible row, and GuideChannelRow draws each
 * row's programmes clipped to the window.
 */
package app.zaldebex.player.ui.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.channels.BackHint
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.main.TvScaled720
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.cleanGroupName
import app.zaldebex.player.ui.vod.tvZone
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// — Guide & Rattrapage —

// Plage de consultation : jours relatifs au maintenant (-7…+2).
val GuideDayOffsets = (-7..2).toList()        // 10 jours : -7j … +2j

/**
 * Timestamps are epoch seconds kept as strings. A null or non-numeric value becomes 0, so such a
 * program ends at or before any real cursor time and never counts as the program under the cursor.
 */
fun guideStartSeconds(p: EpgProgram): Long = (p.startTimestamp ?: "0").toLongOrNull() ?: 0L
/**
 * This uses the same fallback as guideStartSeconds. A stop of 0 is at or before now, so such a
 * programme counts as past, and GuideChannelRow never draws it because it ends before any window.
 */
fun guideStopSeconds(p: EpgProgram): Long = (p.stopTimestamp ?: "0").toLongOrNull() ?: 0L

/**
 * Formats epoch seconds as "HH:mm" in the device's default time zone. A new formatter is built on
 * every call, once per label.
 */
fun guideTimeLabel(sec: Long): String =
    SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(sec * 1000L))

/**
 * Draws one pill-shaped button. Focus sets the colours and border, while primary changes only the
 * font weight.
 */
@Composable
fun GuideButton(label: String, icon: ImageVector?, primary: Boolean, focused: Boolean) {
    val shape = RoundedCornerShape(19.dp)
    // The border is 0 dp wide and transparent when unfocused, so the pill keeps its size when
    // focus arrives.
    Row(
        Modifier.height(38.dp).clip(shape)
            .background(if (focused) Color.White else TvC.Chip)
            .border(if (focused) 3.dp else 0.dp, if (focused) TvC.Cyan else Color.Transparent, shape)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dark text on the white focused background, and normal text on the chip colour.
        val tx = if (focused) TvC.Ink else TvC.Text
        // The day and group buttons pass no icon, so they show the label alone.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(17.dp), tint = tx)
            Spacer(Modifier.width(5.dp))
        }
        // ExtraBold marks either the primary button or the focused one. Only a plain, unfocused
        // button is Bold.
        Text(label, color = tx, fontSize = 14.sp,
            fontWeight = if (!primary && !focused) FontWeight.Bold else FontWeight.ExtraBold)
    }
}

/**
 * Draws one programme cell at a horizontal offset within its row. The caller computes the offset
 * and width from the time window.
 */
@Composable
fun GuideProgramBlock(
    offsetDp: Dp, widthDp: Dp, text: String,
    isCurrent: Boolean, focused: Boolean, past: Boolean, playable: Boolean, reminder: Boolean = false,
) {
    val shape = RoundedCornerShape(10.dp)
    // The current style wins over focused, and focused wins over past.
    val bg = when {
        isCurrent -> Color.White; focused -> TvC.FocusFill
        past -> Color(0xFF13283E); else -> TvC.Panel
    }
    // Each block is 6 dp narrower than its time span, which leaves a gap between neighbours. It
    // never goes below 6 dp, so a 4 dp span is still drawn 6 dp wide.
    Row(
        modifier = Modifier.offset(x = offsetDp)
            .width((widthDp - 6.dp).coerceAtLeast(6.dp)).fillMaxHeight()
            .clip(shape).background(bg)
            .border(if (isCurrent) 3.dp else 0.dp, if (isCurrent) TvC.Cyan else Color.Transparent, shape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text colour uses a different order from the background: past wins over focused here, so
        // a focused past block has the focus fill with muted text.
        val tx = when { isCurrent -> TvC.Ink; past -> TvC.Muted; focused -> TvC.Text; else -> TvC.Soft }
        if (reminder) {
            // The bell turns dark on the white current background, so it stays visible there.
            Icon(Icons.Filled.NotificationsActive, "Rappel", modifier = Modifier.size(15.dp),
                tint = if (isCurrent) TvC.Ink else TvC.Star)
            Spacer(Modifier.width(5.dp))
        }
        if (playable) {
            // The replay icon takes the text colour, so it dims with past programmes.
            Icon(Icons.Filled.Replay, "Rattrapage", modifier = Modifier.size(15.dp), tint = tx)
            Spacer(Modifier.width(5.dp))
        }
        Text(text, color = tx, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Owns all navigation state of the guide. Data and actions come through the parameters, and
 * gridFocus is supplied by the caller so that the caller can also move focus back to the grid.
 */
@Composable
fun TvGuideScreen(
    liveCats: ArrayList<Category>,
    currentGroupId: String?,
    onPick: (String) -> Unit,
    guideChannels: List<LiveStream>,
    epgMap: Map<Int, List<EpgProgram>>,
    onLoadEpg: (LiveStream) -> Unit,
    cleanText: (String?) -> String?,
    previewUrl: (LiveStream) -> String?,
    onWatch: (LiveStream) -> Unit,
    onToggleReminder: (LiveStream, EpgProgram) -> Unit,
    onOpenArchiveDay: (LiveStream, Int) -> Unit,
    isReminderSet: (LiveStream, EpgProgram) -> Boolean,
    onPlayCatchup: (LiveStream, EpgProgram) -> Unit,
    onToggleFavorite: (LiveStream) -> Unit,
    gridFocus: FocusRequester,
) {
    // There is one focus target per zone besides the grid, and the key handlers use them to move
    // between zones.
    val chipFocus = remember { FocusRequester() }
    val heroFocus = remember { FocusRequester() }
    val daysFocus = remember { FocusRequester() }
    val groupsFocus = remember { FocusRequester() }
    // One ConfirmLatch per focus zone, each handed to that zone's tvZone.
    val chipLatch = remember { ConfirmLatch() }
    val heroLatch = remember { ConfirmLatch() }
    val daysLatch = remember { ConfirmLatch() }
    val gridLatch = remember { ConfirmLatch() }
    val groupsLatch = remember { ConfirmLatch() }
    // The channel grid's scroll state is shared with GuideGridColumn and read to find the visible
    // rows for EPG loading.
    val channelListState = rememberLazyListState()
    val dayListState = rememberLazyListState()
    val groupListState = rememberLazyListState()

    // The state object is kept as well as the delegate, because GuideGridColumn receives nowState
    // itself and reads the current time from it.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    var now by nowState
    LaunchedEffect(Unit) {
        while (true) {
            // Waits until the next whole minute so the clock changes with the wall clock. For
            // example, at 12:00:43.250 the remainder is 43 250 ms, so the delay is 16 750 ms.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            now = System.currentTimeMillis() / 1000L
        }
    }
    // Keyed on currentGroupId, so picking another group resets the selected row to 0.
    var chIndex by rememberSaveable(currentGroupId) { mutableIntStateOf(0) }
    // 7 is the index of 0 (today) in GuideDayOffsets. It must follow any change to that range.
    var dayIdx by rememberSaveable { mutableIntStateOf(7) }
    // The cursor starts at the current time and is saveable, so it survives recreation of the
    // screen.
    var cursorTime by rememberSaveable { mutableLongStateOf(now) }
    // Snaps down to a multiple of 1800 epoch seconds, so the grid starts on a half-hour. For
    // example, 10:47 gives 10:30.
    val windowStartState = rememberSaveable { mutableLongStateOf(now - now % 1800L) }
    var windowStart by windowStartState
    // zoneState is null until a zone first gains focus, so at first no zone draws its focused
    // look. GuideGridColumn also receives it.
    val zoneState = remember { mutableStateOf<GuideZone?>(null) }
    var zone by zoneState
    var heroIdx by remember { mutableIntStateOf(0) }
    // dayFocus is the day-row cursor, separate from the selected dayIdx. Moving it changes nothing
    // until confirm is pressed.
    var dayFocus by remember { mutableIntStateOf(7) }
    var groupsOpen by remember { mutableStateOf(false) }
    // Remembers whether the group overlay held focus, so that losing focus can be told apart from
    // the first unfocused report.
    var groupsFocused by remember { mutableStateOf(false) }
    var groupIdx by remember { mutableIntStateOf(0) }

    // On an empty list this clamps to 0 and getOrNull gives null, so every later use of channel
    // must allow null.
    val chIdx = chIndex.coerceIn(0, (guideChannels.size - 1).coerceAtLeast(0))
    // All derived values below depend on chIdx rather than chIndex, so a saved index larger than
    // the list is clamped before use.
    val channel = guideChannels.getOrNull(chIdx)
    // If a program covers the cursor, it wins. Otherwise the first program starting after the
    // cursor is used. This relies on the list order, and is null when nothing starts later.
    val progs = channel?.let { epgMap[it.streamId] }
    // Programme sous le curseur, sinon le premier qui commence après lui.
    val program = progs?.let { list ->
        list.firstOrNull { guideStartSeconds(it) <= cursorTime && cursorTime < guideStopSeconds(it) }
            ?: list.firstOrNull { guideStartSeconds(it) >= cursorTime }
    }
    // A null tvArchive counts as no archive.
    val hasArchive = (channel?.tvArchive ?: 0) > 0
    // live and past cannot both be true. A program that has not started yet is neither, and shows
    // as upcoming.
    val live = program != null && guideStartSeconds(program) <= now && now < guideStopSeconds(program)
    // past includes a program whose stop equals now exactly. For example, a program that ends at
    // 21:00 is past when now is 21:00.
    val past = program != null && guideStopSeconds(program) <= now

    // Jour passé : ouvre le rattrapage de la chaîne ; sinon recale le curseur
    // (maintenant pour aujourd'hui, 20 h pour les jours suivants).
    fun selectDay(index: Int) {
        // index is a position in GuideDayOffsets, not the day offset.
        val rel = GuideDayOffsets[index]
        // A past day never becomes the selected day. It starts catch-up playback at once, passing
        // the GuideDayOffsets index. Without a channel that has an archive, nothing happens.
        if (rel < 0) {
            val ch = channel?.takeIf { (it.tvArchive ?: 0) > 0 }
            if (ch != null) onOpenArchiveDay(ch, index)
            return
        }
        dayIdx = index
        // getInstance starts from the current time in the default zone, and the next line
        // overwrites it with now.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now * 1000L
        // Calendar.add crosses month and year ends, so -7 days from early January lands in
        // December.
        calendar.add(Calendar.DAY_OF_YEAR, rel)
        // Later days put the cursor at 20:00 on that day, but the seconds and milliseconds are
        // carried over from now. For example, now 10:47:33 gives 20:00:33 two days later.
        cursorTime = if (rel == 0) now
        else { calendar.set(Calendar.HOUR_OF_DAY, 20); calendar.set(Calendar.MINUTE, 0)
            calendar.timeInMillis / 1000L }
        // The window is set directly here instead of waiting for the cursorTime effect. Choosing
        // the same day twice keeps cursorTime unchanged, so the effect would not run.
        windowStart = cursorTime - cursorTime % 1800L
    }

    // The first entry is the primary button. The label strings are matched again in the hero
    // confirm handler, so a renamed label must change there too.
    val actions: List<Pair<String, ImageVector>> = when {
        // Without a program, for example before EPG data arrives, the only action is watching the
        // channel live.
        program == null -> listOf("Regarder la chaîne" to Icons.Filled.PlayArrow)
        live -> buildList {
            add("Regarder en direct" to Icons.Filled.PlayArrow)
            if (hasArchive) add("Depuis le début" to Icons.Filled.Replay)
        }
        // Upcoming program. The label shows whether a reminder is already set for it.
        !past -> listOf(
            (if (channel != null && isReminderSet(channel, program)) "Rappel activé" else "Rappel") to
                Icons.Filled.NotificationsActive,
            "Regarder la chaîne" to Icons.Filled.PlayArrow,
        )
        // Past program with an archive. A past program without an archive falls through to
        // watching the channel.
        hasArchive -> listOf("Revoir" to Icons.Filled.Replay)
        else -> listOf("Regarder la chaîne" to Icons.Filled.PlayArrow)
    }

    // Gaining focus on any zone resets the hero button to the first action and the day cursor to
    // the selected day. Each entry into a zone therefore starts from a known place.
    val onZoneFocus: (GuideZone) -> (Boolean) -> Unit = { target ->
        { focused ->
            if (focused) {
                // Saves which zone holds focus, so the chip, the hero buttons, the day row and the
                // grid each draw their focused look only while their zone has focus.
                zone = target
                heroIdx = 0
                dayFocus = dayIdx
            }
        }
    }

    // The grid takes focus on first composition, so the remote starts on the channel list.
    LaunchedEffect(Unit) { gridFocus.requestFocus() }
    LaunchedEffect(groupsOpen) {
        if (groupsOpen) {
            // Preselects the current group. If currentGroupId is not in the list, -1 is clamped to the
            // first group.
            groupIdx = liveCats.indexOfFirst { it.categoryId == currentGroupId }.coerceAtLeast(0)
            // The effect runs after the composition where groupsOpen became true, so the overlay
            // holding groupsFocus is already composed when focus is requested.
            groupsFocus.requestFocus()
        }
    }
    // Only active while the overlay is open. Otherwise Back goes to the next handler.
    BackHandler(groupsOpen) {
        groupsOpen = false
        // Focus goes back to the grid explicitly, since the overlay that held it leaves the
        // composition.
        gridFocus.requestFocus()
    }
    // Rerun when the visible window scrolls. onLoadEpg is called for every visible row each time,
    // including channels it has already received.
    LaunchedEffect(chIdx, guideChannels, channelListState.firstVisibleItemIndex) {
        // Waits for the first layout of the rows, so the channels shown at the start load too.
        snapshotFlow { channelListState.layoutInfo.visibleItemsInfo }.first { it.isNotEmpty() }
        // The list is read again after the wait, which gives the rows shown once layout is done.
        channelListState.layoutInfo.visibleItemsInfo.forEach { item ->
            guideChannels.getOrNull(item.index)?.let(onLoadEpg)
        }
    }
    // Keeps the selected row on screen whenever the selection or the number of channels changes.
    LaunchedEffect(chIdx, guideChannels.size) {
        // scrollToItem is skipped on an empty list, where index 0 has no item.
        if (guideChannels.isNotEmpty()) channelListState.scrollToItem(chIdx)
    }
    // Keyed on zone as well, so leaving the day row scrolls it back even if dayFocus did not
    // change.
    LaunchedEffect(dayFocus, zone) {
        // While the day row holds focus, it follows the day cursor. Otherwise it scrolls back to
        // the selected day.
        dayListState.animateScrollToItem(if (zone == GuideZone.DAYS) dayFocus else dayIdx)
    }
    LaunchedEffect(groupIdx, groupsOpen) {
        // The scroll is skipped on an empty group list, where groupIdx 0 has no item.
        if (groupsOpen && liveCats.isNotEmpty()) groupListState.animateScrollToItem(groupIdx)
    }
    // Garde la fenêtre de 2 h autour du curseur.
    LaunchedEffect(cursorTime) {
        // The window covers 2 h from windowStart. For example, with the window at 20:00 and the
        // cursor moved to 22:15, it re-snaps to 22:00.
        if (cursorTime < windowStart || cursorTime >= windowStart + 2 * 3600L) {
            // The same half-hour snap as at startup. Moving the cursor back before the window also
            // re-snaps: a cursor at 19:40 with the window at 20:00 gives 19:30.
            windowStart = cursorTime - cursorTime % 1800L
        }
    }
    // Only the video preview reads previewStream. The logo fallback below reads channel directly.
    var previewStream by remember { mutableStateOf<LiveStream?>(null) }
    // Reassigned only when the stream id changes, not on every recomposition with the same
    // channel.
    LaunchedEffect(channel?.streamId) { previewStream = channel }

    TvScaled720 {
        Box(Modifier.fillMaxSize().background(TvC.Background)) {
            Column(
                Modifier.fillMaxSize().padding(start = 28.dp, top = 22.dp, end = 40.dp, bottom = 20.dp)
                    .onPreviewKeyEvent { ev ->
                        if (ev.type != KeyEventType.KeyDown) false
                        else when (ev.key) {
                            // Colour keys are read in the preview pass, before the focused zone
                            // sees them, so they work from any zone.
                            Key.ProgramRed -> { groupsOpen = true; true }
                            // Stops at the last day. Today or later only moves the cursor, since
                            // selectDay never opens catch-up for those days.
                            Key.ProgramGreen -> { if (dayIdx < GuideDayOffsets.lastIndex) selectDay(dayIdx + 1); true }
                            // indexOf(-1) is yesterday's index (6). This plays yesterday's
                            // catch-up, and does nothing without an archive.
                            Key.ProgramYellow -> { selectDay(GuideDayOffsets.indexOf(-1)); true }
                            // Toggles the favourite of the selected row, and does nothing when the
                            // list is empty.
                            Key.ProgramBlue -> { channel?.let(onToggleFavorite); true }
                            else -> false
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                    BackHint()
                    Spacer(Modifier.width(16.dp))
                    Text("Guide & Rattrapage", color = TvC.Text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.weight(1f))
                    // Shows the dash when currentGroupId is null or not among the groups.
                    val groupName = liveCats.firstOrNull { it.categoryId == currentGroupId }?.categoryName
                        ?.let { cleanGroupName(it) } ?: "—"
                    // The chip's own background turns white while the groups zone has focus.
                    // Confirm opens the overlay, and Down goes to the hero buttons.
                    Box(
                        Modifier.height(36.dp).clip(RoundedCornerShape(18.dp))
                            .background(if (zone == GuideZone.GROUPS) Color.White else TvC.Panel)
                            .tvZone(chipFocus, chipLatch, onZoneFocus(GuideZone.GROUPS), { groupsOpen = true }) { key, _ ->
                                if (key == Key.DirectionDown) { heroFocus.requestFocus(); true } else false
                            }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Groupe : $groupName",
                            color = if (zone == GuideZone.GROUPS) TvC.Ink else TvC.Text,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                    Spacer(Modifier.width(16.dp))
                    // The clock changes once a minute, driven by the minute loop above.
                    Text(guideTimeLabel(now), color = TvC.Text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Row(Modifier.fillMaxWidth().height(150.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Box(
                        Modifier.width(266.dp).fillMaxHeight().clip(RoundedCornerShape(16.dp))
                            .background(TvC.FocusFill),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The preview has three fallbacks: video when a URL exists, then the
                        // channel logo, then the placeholder text.
                        val url = previewStream?.let(previewUrl)
                        if (url != null) {
                            GuideVideoPreview(url)
                        } else if (!channel?.streamIcon.isNullOrBlank()) {
                            GlideImage(
                                imageModel = { channel?.streamIcon },
                                modifier = Modifier.size(150.dp, 90.dp),
                                imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                            )
                        } else {
                            Text("APERÇU", color = Color(0xFF7FA0BC), fontSize = 11.sp, letterSpacing = 2.sp)
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A null label leaves out both the badge and its spacer when there is
                            // no program.
                            val (badge, badgeColor) = when {
                                live -> "EN DIRECT" to TvC.Live
                                past -> "RATTRAPAGE" to TvC.Chip
                                program != null -> "À VENIR" to TvC.Chip
                                else -> null to TvC.Chip
                            }
                            if (badge != null) {
                                // Only the live badge uses white text on the live colour. The
                                // other badges use cyan text on the chip colour.
                                Text(badge,
                                    Modifier.clip(RoundedCornerShape(9.dp)).background(badgeColor)
                                        .padding(horizontal = 9.dp, vertical = 3.dp),
                                    color = if (live) Color.White else TvC.Cyan,
                                    fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.width(8.dp))
                            }
                            val info = buildList {
                                channel?.name?.let { add(it) }
                                // The time span uses the same HH:mm labels as the clock, so a
                                // program past midnight shows the earlier end time without a date.
                                if (program != null) add("${guideTimeLabel(guideStartSeconds(program))} – ${guideTimeLabel(guideStopSeconds(program))}")
                                if (live) {
                                    // live is only true when program is non-null. Minutes are
                                    // truncated: 95 min gives "reste 1 h 35", and 7 min gives
                                    // "reste 7 min".
                                    val left = ((guideStopSeconds(program!!) - now) / 60L).toInt()
                                    add(if (left >= 60) "reste ${left / 60} h %02d".format(left % 60)
                                        else "reste $left min")
                                }
                            }
                            // The parts are joined with a middle dot, so any missing part is
                            // simply left out, for example the times when there is no program.
                            Text(info.joinToString(" · "), color = TvC.Muted, fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // A blank or null cleaned title falls back to the channel name, then to
                        // "Guide".
                        val title = program?.let { cleanText(it.title) }?.takeIf { it.isNotBlank() }
                            ?: channel?.name ?: "Guide"
                        Text(title, color = TvC.Text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A null, blank or empty cleaned description shows the fixed placeholder.
                        val desc = program?.let { cleanText(it.description) }?.takeIf { it.isNotBlank() }
                            ?: "Aucune description."
                        Text(desc, color = TvC.Soft, fontSize = 14.sp, lineHeight = 20.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.weight(1f))
                        Row(
                            Modifier.tvZone(heroFocus, heroLatch, onZoneFocus(GuideZone.HERO), {
                                // The channel is copied into a local so that the null check also
                                // smart-casts it for the calls below.
                                val ch = channel
                                // actions can get shorter when the program changes while heroIdx
                                // is kept, so the index is clamped.
                                val action = actions.getOrNull(heroIdx.coerceAtMost(actions.lastIndex))?.first
                                // Without a channel the confirm does nothing, while the focus and
                                // index changes still happen.
                                if (ch != null) {
                                    when {
                                        program == null -> onWatch(ch)
                                        // Reached only when a program exists. With no program,
                                        // actions holds only the watch entry.
                                        action == "Depuis le début" || action == "Revoir" -> onPlayCatchup(ch, program)
                                        // Both reminder labels toggle the same reminder, so the
                                        // button both sets it and clears it.
                                        action == "Rappel" || action == "Rappel activé" -> onToggleReminder(ch, program)
                                        else -> onWatch(ch)
                                    }
                                }
                            }) { key, _ ->
                                when (key) {
                                    // Left and right are consumed even at the ends, so focus does
                                    // not leave the button row sideways.
                                    Key.DirectionLeft -> { if (heroIdx > 0) heroIdx--; true }
                                    // The right bound follows the current actions list, which has
                                    // one or two entries.
                                    Key.DirectionRight -> { if (heroIdx < actions.lastIndex) heroIdx++; true }
                                    Key.DirectionUp -> { chipFocus.requestFocus(); true }
                                    Key.DirectionDown -> { daysFocus.requestFocus(); true }
                                    else -> false
                                }
                            },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The highlighted button uses the same clamped index as the confirm
                            // handler, so the button shown as focused is the one that acts.
                            val heroFocused = zone == GuideZone.HERO
                            actions.forEachIndexed { idx, (label, icon) ->
                                GuideButton(label, icon, idx == 0,
                                    heroFocused && heroIdx.coerceAtMost(actions.lastIndex) == idx)
                            }
                        }
                    }
                }
                // Ten day buttons. Left and right move only the day cursor, and confirm selects
                // that day through selectDay.
                LazyRow(
                    Modifier.fillMaxWidth().height(34.dp)
                        .tvZone(daysFocus, daysLatch, onZoneFocus(GuideZone.DAYS), {
                            // For a past day this starts playback without changing dayIdx. Focus
                            // still returns to the grid.
                            selectDay(dayFocus)
                            // Focus returns to the grid after any day is confirmed, including a
                            // past day that started catch-up.
                            gridFocus.requestFocus()
                        }) { key, _ ->
                            when (key) {
                                // The cursor stops at both ends, and the key is still consumed so
                                // focus stays in the row.
                                Key.DirectionLeft -> { if (dayFocus > 0) dayFocus--; true }
                                Key.DirectionRight -> { if (dayFocus < GuideDayOffsets.lastIndex) dayFocus++; true }
                                Key.DirectionUp -> { heroFocus.requestFocus(); true }
                                Key.DirectionDown -> { gridFocus.requestFocus(); true }
                                else -> false
                            }
                        },
                    state = dayListState,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every label is rebuilt from now, so after midnight the whole row moves on by
                    // a day while dayIdx keeps its position.
                    items(GuideDayOffsets.size) { idx ->
                        val day = Calendar.getInstance()
                        day.timeInMillis = now * 1000L
                        day.add(Calendar.DAY_OF_YEAR, GuideDayOffsets[idx])
                        // The selected day is drawn as primary, and the focused look needs both
                        // the day zone and the day cursor.
                        GuideButton(
                            SimpleDateFormat("EEE d", Locale.FRANCE).format(day.time),
                            null,
                            idx == dayIdx,
                            zone == GuideZone.DAYS && idx == dayFocus,
                        )
                    }
                }
                // Repères horaires de la fenêtre (pas de 30 min).
                Row(Modifier.fillMaxWidth().height(18.dp)) {
                    // 206 dp is the 200 dp channel column plus the 6 dp spacer in GuideChannelRow. The
                    // now-line padding below uses the same value, and all three must stay in step.
                    Spacer(Modifier.width(206.dp))
                    // The labels take the width left after the channel column, the same width the
                    // program blocks and the now line use.
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                        // There are four labels at 0, 30, 60 and 90 minutes, placed at quarters of
                        // the 2 h width.
                        for (k in 0 until 4) {
                            // For example, with the window at 20:00 the labels read 20:00, 20:30,
                            // 21:00 and 21:30 at 0, ¼, ½ and ¾ of the width.
                            Text(guideTimeLabel(windowStart + k * 1800L), Modifier.offset(x = maxWidth * (k / 4f)),
                                color = TvC.Muted, fontSize = 12.sp)
                        }
                    }
                }
                // The first action passed to tvZone toggles the favourite, the same as the blue
                // key. The second one decides what playing the row means.
                Box(
                    Modifier.fillMaxWidth().weight(1f)
                        .tvZone(gridFocus, gridLatch, onZoneFocus(GuideZone.GRID), { channel?.let(onToggleFavorite) }, {
                            // No program or a live one means watch the channel. A past program
                            // with an archive opens it as catch-up. Upcoming programs, and past
                            // ones without an archive, fall back to live viewing.
                            val ch = channel
                            if (ch != null) {
                                when {
                                    // Upcoming programs are grouped with the else branch, so they
                                    // also start live viewing of the channel.
                                    program == null || live -> onWatch(ch)
                                    past && hasArchive -> onPlayCatchup(ch, program)
                                    else -> onWatch(ch)
                                }
                            }
                        }) { key, _ ->
                            when (key) {
                                Key.DirectionUp -> {
                                    // Up on the first row leaves the grid for the day row instead
                                    // of moving.
                                    if (chIdx == 0) daysFocus.requestFocus() else chIndex = chIdx - 1
                                    true
                                }
                                // Down stops at the last row but still consumes the key, so focus
                                // does not leave the grid downwards.
                                Key.DirectionDown -> { if (chIdx < guideChannels.lastIndex) chIndex = chIdx + 1; true }
                                Key.DirectionLeft -> {
                                    // Moves to the last program, in list order, that ends at or
                                    // before the start of the shown program. At the first program
                                    // the cursor stays put.
                                    val ref = program?.let { guideStartSeconds(it) } ?: cursorTime
                                    val prev = progs?.lastOrNull { guideStopSeconds(it) <= ref }
                                    // The cursor moves to prev's start, so prev becomes the
                                    // program shown. For example, with 20:00–21:00 shown, a
                                    // 19:00–20:00 program moves the cursor to 19:00.
                                    if (prev != null) cursorTime = guideStartSeconds(prev)
                                    true
                                }
                                Key.DirectionRight -> {
                                    // Moves to the first program, in list order, that starts at or
                                    // after the end of the shown program.
                                    val ref = program?.let { guideStopSeconds(it) } ?: cursorTime
                                    val next = progs?.firstOrNull { guideStartSeconds(it) >= ref }
                                    // A cursor moved past the window end triggers the cursorTime
                                    // effect, which re-snaps the window. For example, going from
                                    // 21:00–22:30 to a 22:30 program moves the window to 22:30.
                                    if (next != null) cursorTime = guideStartSeconds(next)
                                    true
                                }
                                else -> false
                            }
                        },
                ) {
                    // An empty channel list shows a spinner rather than an empty grid.
                    if (guideChannels.isEmpty()) {
                        // The spinner shows until the caller supplies channels.
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = TvC.Cyan)
                    } else {
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                            // Rows of 44 dp with 6 dp between them, the list cut to whole rows.
                            val grid = GuideGridColumn(
                                channelListState, guideChannels, epgMap, nowState, chIdx, program,
                                cleanText, isReminderSet, windowStartState, zoneState,
                            ) as @Composable BoxWithConstraintsScope.() -> Unit
                            // GuideGridColumn receives the state objects for now, windowStart and
                            // zone rather than their values, along with the derived row and
                            // program.
                            grid()
                        }
                    }
                    // Trait « maintenant » sur la grille.
                    BoxWithConstraints(Modifier.fillMaxSize().padding(start = 206.dp)) {
                        // The fraction of the 7200 s window that has elapsed. The line is hidden
                        // when now lies outside the window, for example on a later day.
                        val frac = (now - windowStart) / 7200f
                        // For example, now 20:30 with the window at 20:00 gives 0.25, and the line
                        // is drawn a quarter of the way across the program area.
                        if (frac in 0f..1f) {
                            Box(Modifier.offset(x = maxWidth * frac).width(2.dp).fillMaxHeight()
                                .background(TvC.Cyan))
                        }
                    }
                }
                // The four legend entries follow the order of the colour-key handlers above:
                // groups, next day, catch-up and favourite.
                Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
                    KeyLegend(Color(0xFFEF4444), "Groupes")
                    KeyLegend(Color(0xFF34D399), "Jour suivant")
                    KeyLegend(Color(0xFFFBBF24), "Rattrapage")
                    KeyLegend(Color(0xFF60A5FA), "Favori")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Explains the replay icon that GuideProgramBlock draws on playable past
                        // programs.
                        Icon(Icons.Filled.Replay, null, modifier = Modifier.size(15.dp), tint = TvC.Muted)
                        Spacer(Modifier.width(5.dp))
                        Text("disponible en rattrapage", color = TvC.Muted, fontSize = 13.sp)
                    }
                }
            }
            // The overlay is drawn after the main column inside the same Box, so it lies on top of
            // the guide.
            if (groupsOpen) {
                // A translucent black layer dims the guide behind the panel.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
                Column(
                    Modifier.align(Alignment.TopEnd)
                        .padding(top = 70.dp, end = 40.dp, bottom = 30.dp)
                        .width(320.dp).fillMaxHeight()
                        .clip(RoundedCornerShape(18.dp)).background(TvC.Panel)
                        .border(1.dp, TvC.PanelBorder, RoundedCornerShape(18.dp))
                        .tvZone(groupsFocus, groupsLatch, { focused ->
                            if (!focused && groupsFocused) groupsOpen = false
                            // The overlay closes only after it had focus and then lost it, not on
                            // the first unfocused report before focus arrives.
                            groupsFocused = focused
                        }, {
                            // An index outside liveCats picks nothing, but the overlay still
                            // closes and the row index still resets.
                            liveCats.getOrNull(groupIdx)?.categoryId?.let(onPick)
                            // The row index resets here too, since it is also keyed on currentGroupId.
                            chIndex = 0
                            groupsOpen = false
                            // Focus is sent back to the grid, since the overlay that held it is
                            // removed.
                            gridFocus.requestFocus()
                        }) { key, _ ->
                            when (key) {
                                // The group cursor stops at both ends, and the keys stay consumed
                                // so focus cannot move out of the panel upwards or downwards.
                                Key.DirectionUp -> { if (groupIdx > 0) groupIdx--; true }
                                Key.DirectionDown -> { if (groupIdx < liveCats.lastIndex) groupIdx++; true }
                                Key.DirectionLeft -> {
                                    // Left closes the overlay without picking, the same as Back.
                                    groupsOpen = false
                                    gridFocus.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        }
                        .padding(10.dp),
                ) {
                    Text("GROUPES", Modifier.padding(start = 10.dp, top = 4.dp, bottom = 8.dp),
                        color = TvC.Muted, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                    LazyColumn(state = groupListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The current group is drawn as primary, and the group cursor gets the
                        // focused look.
                        itemsIndexed(liveCats) { idx, cat ->
                            GuideButton(cleanGroupName(cat.categoryName ?: ""), null,
                                cat.categoryId == currentGroupId, idx == groupIdx)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel row: a 200 dp label column, a 6 dp gap, then each program's block placed by
 * time within the row's 2 h window.
 */
@Composable
fun GuideChannelRow(
    ch: LiveStream,
    progs: List<EpgProgram>,
    gridStart: Long,
    now: Long,
    index: Int,
    currentProg: EpgProgram?,
    focused: Boolean,
    cleanText: (String?) -> String?,
    hasReminder: (EpgProgram) -> Boolean,
) {
    val cellH = 44.dp
    // Must match the 2 h window used by the time labels and the now line.
    val gridEnd = gridStart + 2 * 3600L
    Row(Modifier.fillMaxWidth().height(cellH), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.width(200.dp).fillMaxHeight().clip(RoundedCornerShape(12.dp))
                .background(TvC.Panel).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A channel with an icon gets a white backing behind it. Without one, a colour from
            // the palette is picked by row index, wrapping with the modulo, so neighbouring rows
            // differ.
            val logoBackground = if (!ch.streamIcon.isNullOrBlank()) Color.White
                else TvC.ChannelColors[index % TvC.ChannelColors.size]
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(28.dp)
                    .clip(RoundedCornerShape(8.dp)).background(logoBackground)) {
                // Without an icon, the first two characters of the name, in upper case, stand in
                // for the logo.
                if (!ch.streamIcon.isNullOrBlank())
                    GlideImage(imageModel = { ch.streamIcon },
                        modifier = Modifier.fillMaxSize().padding(2.dp),
                        imageOptions = ImageOptions(contentScale = ContentScale.Fit))
                else Text(ch.name.take(2).uppercase(), color = TvC.Ink, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(10.dp))
            Text(ch.name, color = TvC.Text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(6.dp))
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            // The span is always 7200 seconds, and both offset and width are fractions of it.
            val span = (gridEnd - gridStart).toFloat()
            progs.forEach { p ->
                val start = guideStartSeconds(p)
                val stop = guideStopSeconds(p)
                // Only programs that overlap the window are drawn, clipped to its edges. For
                // example, 19:45–20:30 in a 20:00–22:00 window draws from 0 to a quarter of the
                // width.
                if (stop > gridStart && start < gridEnd) {
                    val from = maxOf(start, gridStart)
                    // Both ends are clipped to the window. For example, 21:30–23:00 in a
                    // 20:00–22:00 window draws from ¾ of the width to the right edge.
                    val to = minOf(stop, gridEnd)
                    // Matched by start time, so any program in this row with the same start is
                    // highlighted too. currentProg is only passed for the selected row.
                    val on = currentProg != null && guideStartSeconds(currentProg) == start
                    // on marks the selected program with the focus fill. The white current style
                    // also needs the row's focused flag.
                    GuideProgramBlock(
                        offsetDp = maxWidth * ((from - gridStart) / span),
                        widthDp = maxWidth * ((to - from) / span),
                        text = cleanText(p.title) ?: "",
                        isCurrent = focused && on,
                        focused = on,
                        past = stop <= now,
                        playable = stop <= now && (ch.tvArchive ?: 0) > 0,
                        reminder = start > now && hasReminder(p),
                    )
                }
            }
        }
    }
}

@Composable
fun KeyLegend(color: Color, label: String) {
    // A small round colour dot comes before the label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(5.dp))
        Text(label, color = TvC.Muted, fontSize = 13.sp)
    }
}
