/*
 * Renders the player's info panel as a column: a header row, then for live streams a programme
 * line and a programme-progress row, or for on-demand content a position/duration row with a seek
 * slider, and last a horizontally scrolling row of controls. It holds no state of its own.
 * Position, slider fraction, pending seek and scroll state all come from the caller, and every
 * user action goes back out through the callbacks. Slider drags report millisecond targets through
 * onScrub and commit the caller-held pendingSeekMs through onSeekTo when the drag ends. Remote
 * keys use onSeekStep and onSeekCommit instead. Focus requesters and the remaining callbacks pass
 * straight through to PlayerControls.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the player info panel: header line, programme (live) or seek bar (VOD),
 * then the horizontally scrollable row of controls.
 */
@Composable
fun PlayerInfoContent(
    isLive: Boolean,
    info: LivePlayerInfo,
    controlsScrollState: ScrollState,
    title: String,
    kindLabel: String,
    qualityLabel: String,
    positionMs: Long,
    sliderValue: Float,
    durationMs: Long,
    onScrub: (Long) -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekStep: (Int) -> Unit,
    onSeekCommit: () -> Unit,
    pendingSeekMs: Long?,
    playPauseFocus: FocusRequester,
    onPlayPause: () -> Unit,
    onRestart: () -> Unit,
    rewindFocus: FocusRequester,
    onRewind: () -> Unit,
    forwardFocus: FocusRequester,
    onForward: () -> Unit,
    canZap: Boolean,
    previousFocus: FocusRequester,
    onPrevious: () -> Unit,
    nextFocus: FocusRequester,
    onNext: () -> Unit,
    hasGuide: Boolean,
    guideFocus: FocusRequester,
    onGuide: () -> Unit,
    channelsFocus: FocusRequester,
    onChannels: () -> Unit,
    favoriteFocus: FocusRequester,
    onToggleFavorite: () -> Unit,
    hasAudioTracks: Boolean,
    audioFocus: FocusRequester,
    onAudio: () -> Unit,
    subtitlesFocus: FocusRequester,
    onSubtitles: () -> Unit,
    settingsFocus: FocusRequester,
    onSettings: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The channel number is only shown for live streams with a positive number
            val channelNumber = info.channelNumber?.takeIf { isLive && it.toInt() > 0 }
            // The takeIf above has already dropped non-live streams and numbers of zero or less.
            // padStart(3) left-pads with spaces to three characters, so 7 shows as two spaces then
            // 7, while 1234 stays four characters wide.
            if (channelNumber != null) {
                Text(
                    text = channelNumber.toInt().toString().padStart(3),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the title only the width left after the fixed-size items, so a long
            // title ellipsizes on one line instead of pushing the badge or label off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            if (isLive && info.isFavorite) {
                Spacer(Modifier.width(10.dp))
                Text(text = "\u2605", color = Color(0xFFFFC229), fontSize = 17.sp)
            }
            Spacer(Modifier.width(14.dp))
            // Live streams get the dot-and-text badge; everything else gets the caller's kind and
            // quality labels joined by a middle dot.
            if (isLive) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).background(Color(0xFFFF6B5E), CircleShape))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "EN DIRECT",
                        color = Color(0xFFFF6B5E),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                    )
                }
            } else {
                Text(
                    text = "$kindLabel \u00b7 $qualityLabel",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        if (isLive) {
            // Blank titles count as missing. With no current title and a next title of "News", the
            // line reads "Programme indisponible", a dash, then "puis News". With no next title,
            // nothing is appended.
            val programTitle = info.programTitle?.takeIf { it.isNotBlank() }
            val nextProgramTitle = info.nextProgramTitle?.takeIf { it.isNotBlank() }
            val programText = StringBuilder(programTitle ?: "Programme indisponible")
            if (nextProgramTitle != null) {
                programText.append("  \u2014  puis " + nextProgramTitle)
            }
            Text(
                text = programText.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Even for a live stream, the progress row is drawn only when both programme bounds are
        // known; otherwise this slot stays empty.
        if (isLive) {
            val programStartMs = info.programStartMs
            val programEndMs = info.programEndMs
            // Requiring end > start keeps the divisor below positive, so equal or reversed bounds
            // never reach the division.
            if (programStartMs != null && programEndMs != null && programEndMs > programStartMs) {
                val now = System.currentTimeMillis()
                // The elapsed time is clamped to the programme length before dividing. For
                // example, with start 0, end 3,600,000 and now 900,000, progress is 0.25. A time
                // before the start gives 0, and a time after the end gives 1. The clock is read
                // during composition, so the bar only moves when this content recomposes.
                val progress = (now - programStartMs).coerceIn(0L, programEndMs - programStartMs).toFloat() /
                    (programEndMs - programStartMs)
                // Remaining minutes are rounded down and never go below zero. For example,
                // 2,700,000 ms left gives 45, 59,999 ms gives 0, and a programme already over
                // gives 0.
                val remainingMinutes = ((programEndMs - now).coerceAtLeast(0L) / 60000L).toInt()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = formatClock(programStartMs),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                        strokeCap = StrokeCap.Round,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = "${formatClock(programEndMs)} \u00b7 reste $remainingMinutes min",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = formatTime(positionMs),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // The thumb follows sliderValue from the caller, not positionMs, so the caller
                    // must update it. onValueChange turns the 0..1 fraction into milliseconds: 0.5
                    // of 120,000 gives 60,000 for onScrub. When a drag ends, onSeekTo runs only if
                    // the caller has set pendingSeekMs; a null value commits nothing. The slider
                    // is disabled while durationMs is zero or less.
                    Slider(
                        value = sliderValue,
                        onValueChange = { fraction -> onScrub((fraction * durationMs).toLong()) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 34.dp)
                            .onPreviewKeyEvent { event ->
                                if (durationMs <= 0L || event.type != KeyEventType.KeyDown) {
                                    // Key-up events, and all keys while the duration is unknown,
                                    // return false, so they continue to the other handlers.
                                    false
                                } else {
                                    // A preview handler runs before the Slider's own key handling.
                                    // Consuming left and right here means each press calls
                                    // onSeekStep with -1 or +1 instead of moving the thumb
                                    // directly, and centre or Enter calls onSeekCommit. Any other
                                    // key is left unhandled.
                                    when (event.key) {
                                        Key.DirectionLeft -> {
                                            onSeekStep(-1)
                                            true
                                        }
                                        Key.DirectionRight -> {
                                            onSeekStep(1)
                                            true
                                        }
                                        Key.DirectionCenter, Key.Enter -> {
                                            onSeekCommit()
                                            true
                                        }
                                        else -> false
                                    }
                                }
                            },
                        enabled = durationMs > 0L,
                        valueRange = 0f..1f,
                        onValueChangeFinished = { pendingSeekMs?.let(onSeekTo) },
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Remaining time is clamped at zero if the position passes the duration. For
                // example, a duration of 5,400,000 and a position of 1,800,000 show formatTime of
                // both values with formatTime(3,600,000) as the remainder. When durationMs is zero
                // or less, only formatTime(durationMs) is shown.
                val durationText = StringBuilder(formatTime(durationMs))
                if (durationMs > 0L) {
                    durationText.append(" \u00b7 reste ")
                    durationText.append(formatTime((durationMs - positionMs).coerceAtLeast(0L)))
                }
                Text(
                    text = durationText.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // The ScrollState is hoisted to the caller, so the caller owns the scroll offset of the
        // controls row and can read or drive it across recompositions of this content.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(controlsScrollState),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Arguments are passed by position, so their order must match the PlayerControls
            // parameter list exactly. info and qualityLabel are handed on here as well as being
            // used above.
            PlayerControls(
                isLive,
                playPauseFocus,
                onPlayPause,
                onRestart,
                rewindFocus,
                onRewind,
                forwardFocus,
                onForward,
                canZap,
                previousFocus,
                onPrevious,
                nextFocus,
                onNext,
                hasGuide,
                guideFocus,
                onGuide,
                channelsFocus,
                onChannels,
                info,
                favoriteFocus,
                onToggleFavorite,
                hasAudioTracks,
                qualityLabel,
                audioFocus,
                onAudio,
                subtitlesFocus,
                onSubtitles,
                settingsFocus,
                onSettings,
            )
        }
    }
}
