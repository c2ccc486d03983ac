/*
 * Helpers for a catch-up browser that format programme times, decide whether a programme can be
 * replayed, and write the browser's navigation state. Callers pass in the Compose state holders,
 * so each function changes the shared state in place. Playback goes through the same playability
 * check before anything is reported. Opening a category and going back move between the category
 * list and the channel list by flipping showChannels and placing the matching cursor.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The local functions of TvCatchupBrowser as the browser's lambda classes call them.

/** "HH:mm" of the programme's start, or of its end when [end]; "--:--" without a time. */
fun formatEpgTime(program: EpgProgram, end: Boolean): String {
    // A missing or non-numeric timestamp returns the placeholder before any formatter is built.
    val sec = (if (end) program.stopTimestamp else program.startTimestamp)?.toLongOrNull() ?: return "--:--"
    // SimpleDateFormat uses the device's default time zone, so the same timestamp can show
    // different hours on different devices.
    return SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(sec * 1000L))
}

/** Only ended programmes of a channel with archive can be replayed; [now] in epoch seconds. */
fun tvCatchupBrowserIsPlayable(program: EpgProgram, catchupMode: Boolean, archiveAvailable: Boolean, now: Long): Boolean =
    catchupMode && archiveAvailable && (program.stopTimestamp?.toLongOrNull() ?: Long.MAX_VALUE) < now

/** The selection and its day are reported before playback is requested. */
fun tvCatchupBrowserPlay(
    onProgramSelected: (EpgProgram, Int) -> Unit,
    onPlay: (EpgProgram) -> Unit,
    catchupMode: Boolean,
    archiveAvailable: Boolean,
    now: Long,
    dayIdx: MutableIntState,
    program: EpgProgram,
) {
    // A programme whose stop time is missing or non-numeric counts as never ended, so it is
    // rejected here and neither callback runs.
    if (!tvCatchupBrowserIsPlayable(program, catchupMode, archiveAvailable, now)) return
    // The day index is read at call time, so the day the caller sees is the one shown when the
    // programme was played.
    onProgramSelected(program, dayIdx.intValue)
    onPlay(program)
}

fun tvCatchupBrowserSetIndex(index: Int, state: MutableIntState) {
    state.intValue = index
}

/** Opens [category]; the cursor starts on the selected channel when it belongs there, else on the first. */
fun tvCatchupBrowserOpenCategory(
    streams: List<LiveStream>,
    selectedCategoryId: MutableState<String?>,
    selectedStreamId: Int?,
    channelCursor: MutableIntState,
    showChannels: MutableState<Boolean>,
    category: Category,
) {
    selectedCategoryId.value = category.categoryId
    // The cursor is a position within this category's channels, not within streams. For example,
    // if the selected channel is the third channel of the category, the cursor becomes 2.
    val index = streams.filter { it.categoryId == category.categoryId }
        .indexOfFirst { it.streamId == selectedStreamId }
    // indexOfFirst gives -1 when no channel of the category has selectedStreamId, and the cursor
    // then falls back to the first row.
    channelCursor.intValue = if (index >= 0) index else 0
    showChannels.value = true
}

/** Back to the categories, the cursor on the selected channel's category or on the first one. */
fun backToCategories(
    categories: List<Category>,
    selectedCategoryId: MutableState<String?>,
    categoryCursor: MutableIntState,
    showChannels: MutableState<Boolean>,
) {
    // selectedCategoryId is not cleared, so the category cursor lands on the category that was
    // last opened.
    val index = categories.indexOfFirst { it.categoryId == selectedCategoryId.value }
    categoryCursor.intValue = if (index >= 0) index else 0
    showChannels.value = false
}
