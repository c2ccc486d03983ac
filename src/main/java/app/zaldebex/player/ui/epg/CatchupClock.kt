/*
 * Time helpers for the catch-up screens. They read EPG start and stop as epoch seconds, format
 * "HH:mm" labels and test whether a programme is live or replayable at a given second. A header
 * clock composable re-reads the wall clock at each minute boundary.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.ui.main.TvC
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// — Rattrapage (TvC) —

/** Days of the catch-up column, relative to today: the week back to today. Index 7 is today. */
val CatchupDayOffsets = (-7..0).toList()

/** Start and stop in epoch seconds; a missing or unreadable time is 0. */
fun startS(p: EpgProgram): Long = p.startTimestamp?.toLongOrNull() ?: 0L
fun stopS(p: EpgProgram): Long = p.stopTimestamp?.toLongOrNull() ?: 0L

/** Epoch seconds as "HH:mm" in the device's zone. */
fun catchupTimeLabel(sec: Long): String = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(sec * 1000L))

/** The programme runs at [now] (epoch seconds). */
internal fun tvCatchupIsLive(p: EpgProgram, now: Long): Boolean = startS(p) <= now && now < stopS(p)

/** The programme has ended at [now] (epoch seconds) on a channel that can replay it. */
internal fun tvCatchupIsPlayable(p: EpgProgram, canReplay: Boolean, now: Long): Boolean =
    canReplay && stopS(p) in 1..now

/** The header clock, "HH:mm", changing with the wall clock's minute. */
@Composable
fun HeaderClock() {
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    // Keyed on Unit, the loop starts once and is cancelled when the composable leaves composition,
    // which ends the while(true).
    LaunchedEffect(Unit) {
        while (true) {
            // This sleeps to the next whole minute. At 45.5 s past the minute, 60000 - 45500 =
            // 14500 ms, so the label changes with the minute instead of lagging by the offset at
            // start.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            now = System.currentTimeMillis() / 1000L
        }
    }
    // The label is recomputed from now on each recomposition, and writing now is what triggers
    // one.
    Text(catchupTimeLabel(now), color = TvC.Text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
