/*
 * Lays out the live TV screen as two columns: a channel list zone on the left and, on the right, a
 * 16:9 preview, a panel for the current programme with a full-screen button, and three slots for
 * upcoming programmes. All state comes in as hoisted MutableState holders and FocusRequesters, so
 * the caller owns focus and selection. Focus moves between the list zone and the full-screen
 * button through the key handlers given to tvZone. Both zones send their confirm action to
 * openFullscreen, which turns a first confirm into a preview and a second confirm into full
 * screen.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.onTap
import app.zaldebex.player.ui.vod.tvZone
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun BoxWithConstraintsScope.LiveChannelContent(
    requester: FocusRequester,
    latch: ConfirmLatch,
    stream: LiveStream?,
    onSelect: (LiveStream) -> Unit,
    channels: List<LiveStream>,
    listRequester: FocusRequester,
    focused: MutableState<Boolean>,
    hovered: MutableState<FocusRequester?>,
    onPreview: (LiveStream) -> Unit,
    onOpen: (LiveStream) -> Unit,
    selectedId: MutableState<Int?>,
    playingStreamId: MutableState<Int?>,
    fullscreenRequester: FocusRequester,
    rowIndex: MutableIntState,
    listState: LazyListState,
    epg: Map<Int, EpgProgram>,
    formatTitle: (String?) -> String,
    formatIcon: (LiveStream) -> String?,
    timeFormat: SimpleDateFormat,
    clockMillis: MutableLongState,
    programs: List<EpgProgram>,
    streamIcon: (LiveStream) -> String?,
    previewId: MutableState<Int?>,
    previewLatch: ConfirmLatch,
    fullscreenButtonFocused: MutableState<Boolean>
) {
    // The preview column keeps 16:9 and leaves at least 470.dp for the channel list.
    val availableWidth = maxWidth - 470.dp - 16.dp
    // The preview height is the screen height minus 205.dp for the panels below it, and the width
    // follows at 16:9. For maxWidth 1280.dp and maxHeight 540.dp, this gives (540 − 205) × 16/9 ≈
    // 595.6.dp, while availableWidth is 1280 − 486 = 794.dp.
    val fullHeightPreviewWidth = (maxHeight - 205.dp) * (16f / 9f)
    // The smaller of the two widths is used. In the 1280×540 example the height limit wins, so
    // previewWidth ≈ 595.6.dp. At 960×540, availableWidth is 474.dp, which is smaller than
    // 595.6.dp, so previewWidth is 474.dp.
    val previewWidth = if (availableWidth > fullHeightPreviewWidth) fullHeightPreviewWidth else availableWidth
    // The list takes whatever width the preview leaves after the 16.dp gap. That is exactly 470.dp
    // when availableWidth wins (960 − 16 − 474), and more when the height limits the preview (1280
    // − 16 − 595.6 ≈ 668.4.dp).
    val infoWidth = maxWidth - 16.dp - previewWidth

    // Opens the channel full screen once it is the one playing, otherwise starts playing it.
    fun openFullscreen(target: LiveStream?) {
        // With no channel chosen (stream is null), a confirm does nothing.
        if (target == null) return
        // A channel opens full screen only when it already plays (playingStreamId). The first confirm
        // on any other channel starts its preview, and a second confirm opens it.
        if (playingStreamId.value == target.streamId) {
            onOpen(target)
        } else {
            // selectedId is set before onPreview runs, so the list marks the channel as selected
            // even if the preview callback changes other state.
            selectedId.value = target.streamId
            onPreview(target)
        }
    }

    // Arrangement.spacedBy(16.dp) puts in the same 16.dp gap that the width calculations above
    // subtract.
    Row(
        modifier = Modifier
            .fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .width(infoWidth)
                .fillMaxHeight()
                .tvZone(
                    requester,
                    latch,
                    { hasFocus: Boolean ->
                        focused.value = hasFocus
                        // hovered records which zone last gained focus. The full-screen button
                        // writes its own requester in the same way, so the caller can see which of
                        // the two zones was focused last.
                        if (hasFocus) hovered.value = requester
                    },
                    { stream?.let(onSelect) },
                    { openFullscreen(stream) },
                    { key: Key, _: KeyEvent ->
                        when (key) {
                            // Returning true marks the key as handled; Right moves focus to the
                            // full-screen button in the right column.
                            Key.DirectionRight -> {
                                fullscreenRequester.requestFocus()
                                true
                            }
                            Key.DirectionLeft -> {
                                // indexOf returns −1 when stream is null or not in channels, and
                                // coerceAtLeast(0) turns that into the first row. The index is
                                // written before focus moves to the list, so rowIndex already
                                // holds the value when the list gains focus.
                                rowIndex.intValue = channels.indexOf(stream).coerceAtLeast(0)
                                listRequester.requestFocus()
                                true
                            }
                            else -> false
                        }
                    }
                )
        ) {
            // While channels is empty, only a spinner is shown and ChannelList is not composed at
            // all.
            if (channels.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center),
                    color = TvC.Cyan
                )
            } else {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // ChannelList receives the same onPreview, onOpen, selectedId and
                    // playingStreamId holders as this screen, so choosing a channel in the list
                    // and confirming here act on shared state.
                    ChannelList(
                        listState,
                        channels,
                        epg,
                        formatTitle,
                        formatIcon,
                        timeFormat,
                        onPreview,
                        onOpen,
                        focused,
                        rowIndex,
                        clockMillis,
                        selectedId,
                        playingStreamId
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .width(previewWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // currentProgram is null when there is no stream or when epg has no entry for its
            // streamId. Both the title text and the time range below fall back in that case.
            val currentProgram = stream?.let { epg[it.streamId] }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(TvC.FocusFill)
            ) {
                // The video preview URL is produced only while this stream's id equals previewId.
                // For any other channel it stays null and the logo or placeholder is shown
                // instead.
                val previewUrl = stream
                    ?.takeIf { it.streamId == previewId.value }
                    ?.let(streamIcon)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // Fallback order: live video preview first, then the channel's own streamIcon
                    // image at 150.dp, then a text placeholder. Blank strings count as missing at
                    // each step.
                    if (!previewUrl.isNullOrBlank()) {
                        ChannelVideoPreview(previewUrl)
                    } else if (!stream?.streamIcon.isNullOrBlank()) {
                        GlideImage(
                            imageModel = { stream?.streamIcon },
                            modifier = Modifier
                                .size(150.dp),
                            imageOptions = ImageOptions(contentScale = ContentScale.Fit)
                        )
                    } else {
                        Text(
                            text = "APERÇU VIDÉO",
                            color = Color(0xFF7FA0BC),
                            fontSize = 12.sp,
                            letterSpacing = 2.sp
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(TvC.Panel)
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                ) {
                    Text(
                        text = "EN DIRECT",
                        modifier = Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .background(TvC.Live)
                            .padding(horizontal = 9.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // formatTitle is called even when currentProgram is null, and its result is
                    // trimmed so that a whitespace-only title is dropped below.
                    val programTitle = formatTitle(currentProgram?.title).trim()
                    // Missing parts are left out of the join. A name "A" with title "B" gives "A ·
                    // B", a name alone gives "A", and with neither the text is blank and falls
                    // back to "Live TV".
                    val displayText = listOfNotNull(stream?.name, programTitle.takeIf { it.isNotBlank() }).joinToString(" · ")
                    Text(
                        text = displayText.ifBlank { "Live TV" },
                        color = TvC.Text,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // programRange returns null unless both timestamps parse, so a programme with
                    // only a start time still shows the fallback text.
                    Text(
                        text = programRange(currentProgram, timeFormat) ?: "Programme non disponible",
                        color = TvC.Soft,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                Row(
                    modifier = Modifier
                        .height(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (fullscreenButtonFocused.value) TvC.Cyan else Color.White)
                        .border(
                            width = if (fullscreenButtonFocused.value) 3.dp else 0.dp,
                            color = Color.White,
                            shape = RoundedCornerShape(20.dp)
                        )
                        .tvZone(
                            fullscreenRequester,
                            previewLatch,
                            { hasFocus: Boolean ->
                                fullscreenButtonFocused.value = hasFocus
                                if (hasFocus) hovered.value = fullscreenRequester
                            },
                            null,
                            { openFullscreen(stream) },
                            { key: Key, _: KeyEvent ->
                                if (key == Key.DirectionLeft) {
                                    requester.requestFocus()
                                    true
                                } else {
                                    false
                                }
                            }
                        )
                        .onTap({ openFullscreen(stream) })
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp),
                        tint = TvC.Ink
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "Plein écran",
                        color = TvC.Ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            // The next three programmes are only listed for the channel that is playing.
            val upcoming = if (stream != null && playingStreamId.value == stream.streamId) {
                // clockMillis is in milliseconds, while EPG timestamps are parsed as seconds (they
                // are multiplied by 1000 before formatting), so the clock is divided by 1000
                // first. A start that is missing or does not parse counts as 0, which is never
                // later than now, so such programmes are dropped by the filter.
                val now = clockMillis.longValue / 1000
                programs
                    .filter { (it.startTimestamp?.toLongOrNull() ?: 0L) > now }
                    .sortedBy { it.startTimestamp?.toLongOrNull() ?: 0L }
                    .take(3)
            } else {
                emptyList()
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Exactly three slots are always composed, so the row keeps its layout when fewer
                // than three programmes are upcoming; the unused slots stay as empty panels.
                for (index in 0 until 3) {
                    val upcomingProgram = upcoming.getOrNull(index)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(14.dp))
                            .background(TvC.Panel)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (upcomingProgram != null) {
                            Text(
                                text = upcomingProgram.startTimestamp?.toLongOrNull()?.let {
                                    // The seconds timestamp is multiplied by 1000 for Date, so a
                                    // start of 3600 becomes Date(3600000).
                                    timeFormat.format(Date(it * 1000))
                                } ?: "",
                                color = TvC.Cyan,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // An untitled programme falls back to the generic label "Programme".
                            Text(
                                text = formatTitle(upcomingProgram.title).ifBlank { "Programme" },
                                color = TvC.Text,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        } else if (index == 0) {
                            // Only the first slot shows the placeholder when nothing is upcoming.
                            // This covers every channel that is not playing, because upcoming is
                            // then empty.
                            Text(
                                text = "Ensuite",
                                color = TvC.Cyan,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "Aucune information",
                                color = TvC.Muted,
                                fontSize = 14.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats a programme's start and end as two times joined by an en dash, or returns null when the
 * programme or either timestamp is missing.
 */
private fun programRange(
    program: EpgProgram?,
    format: DateFormat
): String? {
    // The `?: return null` exits early, and it also smart-casts program to non-null for the next
    // line.
    val start = program?.startTimestamp?.toLongOrNull() ?: return null
    val end = program.stopTimestamp?.toLongOrNull() ?: return null
    // Both timestamps are in seconds and are turned into milliseconds for Date. They are formatted
    // with the caller's DateFormat, the same timeFormat that the upcoming slots use.
    return "${format.format(Date(start * 1000))} \u2013 ${format.format(Date(end * 1000))}"
}
