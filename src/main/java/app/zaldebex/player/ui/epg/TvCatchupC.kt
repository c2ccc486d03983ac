package app.zaldebex.player.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.vod.requestFocusSafely
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// — Rattrapage (TvC) —

/** Days of the catch-up column, relative to today: the week back to today. Index 7 is today. */
val CatchupDaysC = (-7..0).toList()

/** Start and stop in epoch seconds; a missing or unreadable time is 0. */
fun startS(p: EpgProgram): Long = p.startTimestamp?.toLongOrNull() ?: 0L
fun stopS(p: EpgProgram): Long = p.stopTimestamp?.toLongOrNull() ?: 0L

/** Epoch seconds as "HH:mm" in the device's zone. */
fun clockC(sec: Long): String = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(sec * 1000L))

/** The programme runs at [now] (epoch seconds). */
internal fun tvCatchupCLive(p: EpgProgram, now: Long): Boolean = startS(p) <= now && now < stopS(p)

/** The programme has ended at [now] (epoch seconds) on a channel that can replay it. */
internal fun tvCatchupCPlayable(p: EpgProgram, canReplay: Boolean, now: Long): Boolean =
    canReplay && stopS(p) in 1..now

/** The header clock, "HH:mm", changing with the wall clock's minute. */
@Composable
fun HeaderClock() {
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            now = System.currentTimeMillis() / 1000L
        }
    }
    Text(clockC(now), color = TvC.Text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/**
 * Catch-up of one channel: a column of days (Up/Down, Right to the list, green key to the next day)
 * and the programmes of the chosen day (Up/Down, OK replays an ended one, Left back to the days).
 */
@Composable
fun TvCatchupC(
    channelName: String,
    programs: List<EpgProgram>,
    canReplay: Boolean,
    formatTitle: (String) -> String,
    onPlay: (EpgProgram) -> Unit,
) {
    val daysFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    var dayIdx by remember { mutableIntStateOf(CatchupDaysC.indexOf(0)) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    // "list" while the programme list holds focus, "days" while the day column does.
    val viewMode = remember { mutableStateOf("days") }
    val now = System.currentTimeMillis() / 1000L

    val dayPrograms = remember(programs, dayIdx) {
        val day = Calendar.getInstance()
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0)
        day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0)
        day.add(Calendar.DAY_OF_YEAR, CatchupDaysC[dayIdx])
        val from = day.timeInMillis / 1000L
        day.add(Calendar.DAY_OF_YEAR, 1)
        val to = day.timeInMillis / 1000L
        programs.filter { startS(it) in from until to }.sortedBy { startS(it) }
    }
    LaunchedEffect(dayPrograms) {
        // The cursor starts on the programme running now, else on the first one.
        selectedIndex.intValue = dayPrograms.indexOfFirst { stopS(it) > now }.coerceAtLeast(0)
    }
    LaunchedEffect(selectedIndex.intValue, dayPrograms) {
        if (selectedIndex.intValue in dayPrograms.indices) listState.animateScrollToItem(selectedIndex.intValue)
    }
    LaunchedEffect(Unit) { daysFocus.requestFocusSafely() }

    val remoteKeys = RemoteKeyHandler({ listFocus.requestFocusSafely() }, dayIdx) { dayIdx = it }
    val dayKeys = CatchupKeyHandler(dayIdx, { dayIdx = it }, listFocus, remoteKeys)

    Box(Modifier.fillMaxSize().background(TvC.Background).padding(start = 28.dp, top = 22.dp, end = 40.dp, bottom = 20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Rattrapage", color = TvC.Text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(16.dp))
                Text(channelName, color = TvC.Muted, fontSize = 16.sp, maxLines = 1)
                Spacer(Modifier.weight(1f))
                HeaderClock()
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Column(
                    Modifier.width(150.dp).fillMaxHeight()
                        .focusRequester(daysFocus)
                        .onFocusChanged { if (it.hasFocus) viewMode.value = "days" }
                        .onKeyEvent { ev ->
                            val native = ev.nativeKeyEvent
                            dayKeys(native.keyCode, native.action)
                        }
                        .focusable(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    val format = SimpleDateFormat("EEE d", Locale.FRANCE)
                    CatchupDaysC.forEachIndexed { idx, rel ->
                        val day = Calendar.getInstance()
                        day.add(Calendar.DAY_OF_YEAR, rel)
                        val on = idx == dayIdx
                        val focused = on && viewMode.value == "days"
                        Text(
                            if (rel == 0) "Aujourd\u2019hui" else format.format(day.time),
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(if (focused) Color.White else if (on) TvC.Chip else Color.Transparent)
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (focused) TvC.Ink else TvC.Text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                LazyColumn(
                    Modifier.weight(1f).fillMaxHeight()
                        .focusRequester(listFocus)
                        .onFocusChanged { if (it.hasFocus) viewMode.value = "list" }
                        .onKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) {
                                false
                            } else {
                                when (ev.key) {
                                    Key.DirectionUp -> {
                                        if (selectedIndex.intValue > 0) selectedIndex.intValue--
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        if (selectedIndex.intValue < dayPrograms.lastIndex) selectedIndex.intValue++
                                        true
                                    }
                                    Key.DirectionLeft -> { daysFocus.requestFocusSafely(); true }
                                    Key.DirectionCenter, Key.Enter -> {
                                        dayPrograms.getOrNull(selectedIndex.intValue)
                                            ?.takeIf { tvCatchupCPlayable(it, canReplay, now) }
                                            ?.let(onPlay)
                                        true
                                    }
                                    else -> remoteKeys(ev.nativeKeyEvent.keyCode)
                                }
                            }
                        }
                        .focusable(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = EpgProgramItems(dayPrograms, selectedIndex, viewMode, formatTitle, now, canReplay),
                )
            }
        }
    }
}
