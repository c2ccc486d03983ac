package app.zaldebex.player.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.theme.TextSecondary

/**
 * Player bar: shows the live bar when [isLive] is set, otherwise the video-on-demand bar.
 */
@Composable
fun ModernPlayerBar(
    modifier: Modifier,
    title: String,
    isLive: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long?,
    subtitle: String?,
    timeLabel: String,
    liveInfo: LivePlayerInfo?,
    showPlayerControls: Boolean = true,
    showSeekBar: Boolean = true,
    showSeekButtons: Boolean,
    currentPlaybackSpeed: Float,
    currentVolume: Float,
    onBackClick: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onSeekBackClick: () -> Unit,
    onSeekForwardClick: () -> Unit,
    onNexChannelClicked: () -> Unit,
    onPreviousChannelClicked: () -> Unit,
    onSettingsClick: () -> Unit,
    onSubtitlesClick: () -> Unit,
    onAudioClick: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onSeekTo: (Long) -> Unit,
    onFullscreenClick: () -> Unit = {},
    onLockClick: () -> Unit,
    onInfoClick: () -> Unit,
    onChapterSelected: (Long) -> Unit,
    onAudioTrackSelected: (Int) -> Unit,
    playPauseFocusRequester: FocusRequester,
    backFocusRequester: FocusRequester,
    seekBackFocusRequester: FocusRequester,
    seekForwardFocusRequester: FocusRequester,
    nextFocusRequester: FocusRequester,
    previousFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    subtitlesFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    speedFocusRequester: FocusRequester,
    volumeFocusRequester: FocusRequester,
    onInteraction: () -> Unit,
) {
    // Falls back to the playback position when no other position is given.
    val displayPositionMs = bufferedPositionMs ?: positionMs
    // Fraction of the duration reached by displayPositionMs, clamped to 0..1. A zero or negative
    // duration gives 0 instead of dividing by it. For example, 30_000 of 120_000 ms gives 0.25,
    // while 150_000 of 120_000 ms is clamped to 1. Because displayPositionMs prefers the buffered
    // position, this tracks the buffered point whenever one is given.
    val progress =
        if (durationMs > 0) (displayPositionMs.toFloat() / durationMs).coerceIn(
            0f,
            1f
        ) else 0f
    val scrollState = rememberScrollState()
    // Arguments are positional, so their order must match LiveBarC's parameter order. Many share
    // the types () -> Unit or FocusRequester, so swapping two of them still compiles and silently
    // wires a callback or focus target to the wrong control. The live bar takes liveInfo and
    // timeLabel but no playing state, position or progress.
    if (isLive) {
        LiveBarC(
            modifier,
            title,
            liveInfo,
            timeLabel,
            showPlayerControls,
            showSeekBar,
            onBackClick,
            onPlayPauseClick,
            onSeekBackClick,
            onNexChannelClicked,
            onPreviousChannelClicked,
            onSettingsClick,
            onLockClick,
            audioFocusRequester,
            speedFocusRequester,
            volumeFocusRequester,
            seekForwardFocusRequester,
            nextFocusRequester,
            previousFocusRequester,
            settingsFocusRequester,
            onInteraction,
        )
        // Returning here means a live stream emits only the live bar in this composition.
        return
    }
    if (!isLive) {
        // Arguments are positional here too, and neighbours such as the click callbacks and the
        // FocusRequesters share one type, so reordering them compiles without error. The position
        // passed is displayPositionMs, which is the buffered position when one is given. The raw
        // bufferedPositionMs is still passed alongside it, so the bar receives both values.
        VodBarC(
            modifier,
            title,
            isPlaying,
            displayPositionMs,
            durationMs,
            progress,
            bufferedPositionMs,
            subtitle,
            timeLabel,
            showPlayerControls,
            showSeekBar,
            onSeekForwardClick,
            onNexChannelClicked,
            onPreviousChannelClicked,
            onSettingsClick,
            onSubtitlesClick,
            onAudioClick,
            onSpeedChange,
            onVolumeChange,
            onSeekTo,
            onFullscreenClick,
            onLockClick,
            playPauseFocusRequester,
            backFocusRequester,
            seekBackFocusRequester,
            seekForwardFocusRequester,
            nextFocusRequester,
            previousFocusRequester,
            settingsFocusRequester,
            onInteraction,
        )
        // Returning here means the video-on-demand path emits only VodBarC in this composition.
        return
    }
    val barShape = RoundedCornerShape(14.dp)
    val barMod = modifier.fillMaxWidth()
    Surface(
        modifier = barMod,
        color = SurfaceDark.copy(alpha = 0.92f),
        shape = barShape,
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.24f))
    ) {
        val showExtra = showPlayerControls || showSeekButtons
        val centerHMod = Modifier.fillMaxWidth()
        val startHMod = Modifier.fillMaxWidth().padding(start = 4.dp)
        Column(modifier = Modifier.verticalScroll(scrollState)) {
            AnimatedVisibility(
                visible = !(isLive && showSeekBar && !isLive),
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                if (isLive) {
                    LiveProgramInfoSection()
                } else {
                    MovieInfoSection(title = title, subtitle = subtitle ?: "")
                }
            }
            if (!isLive) {
                if (showSeekBar || showExtra) {
                    val seekMod = centerHMod.padding(top = 6.dp)
                    FocusableSeekBar(
                        positionMs = positionMs,
                        durationMs = durationMs,
                        bufferedPositionMs = bufferedPositionMs,
                        onSeek = { newPosition -> onChapterSelected(newPosition) },
                        modifier = seekMod
                    )
                    val timeRowMod =
                        centerHMod.padding(horizontal = 12.dp, vertical = 2.dp)
                    Row(
                        modifier = timeRowMod,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = formatDuration(positionMs),
                            style = MaterialTheme.typography.labelSmall,
                            color = TextSecondary
                        )
                        Text(
                            text = formatDuration(durationMs),
                            style = MaterialTheme.typography.labelSmall,
                            color = TextSecondary
                        )
                    }
                }
            }
            if (isLive && (showPlayerControls || showSeekButtons)) {
                Row(
                    modifier = startHMod.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (showSeekButtons) {
                        PlayerControlButton(
                            icon = Icons.Default.SkipPrevious,
                            contentDescription = "Previous",
                            onClick = onPreviousChannelClicked,
                        )

                        PlayerControlButton(
                            icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "Pause" else "Play",
                            onClick = onPlayPauseClick,
                            isPrimary = true
                        )
                        PlayerControlButton(
                            icon = Icons.Default.SkipNext,
                            contentDescription = "Next",
                            onClick = onNexChannelClicked,
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        Spacer(modifier = Modifier.width(8.dp))

                        EpgOverlayButton(
                            onClick = onFullscreenClick
                        )
                    }
                }
            }

            if (showPlayerControls && !isLive) {
                Row(
                    modifier = startHMod.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlayerControlButton(
                        icon = Icons.Default.SkipPrevious,
                        contentDescription = "Previous",
                        onClick = onPreviousChannelClicked,
                        enabled = true
                    )

                    PlayerControlButton(
                        icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        onClick = onPlayPauseClick,
                        isPrimary = true
                    )
                    PlayerControlButton(
                        icon = Icons.Default.SkipNext,
                        contentDescription = "Next",
                        onClick = onNexChannelClicked
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    Spacer(modifier = Modifier.width(8.dp))

                    EpgOverlayButton(
                        onClick = onFullscreenClick
                    )
                }
            }
        }
    }
}
