/*
 * Builds the playback UI pieces for the player screen and the helpers that drive an ExoPlayer from
 * them. ModernPlayerBar picks the live bar or the video-on-demand bar and adapts its many
 * callbacks and focus requesters to each one. VodPlayerBar wraps its content in Scaled720 so it
 * lays out the same on short screens. seekTo, switchLiveChannel and zapLiveChannel change playback
 * through caller-owned Compose state holders, and zapLiveChannel moves the channel index before
 * delegating to switchLiveChannel. TrackSelectionDialog, formatClock and formatTime supply the
 * track picker and the text labels.
 */
@file:JvmName("PlayerScreenKt")
@file:JvmMultifileClass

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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import app.zaldebex.player.ui.WgmDialog
import app.zaldebex.player.ui.requestFocusWhenShown
import app.zaldebex.player.ui.openLiveStream
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.theme.TextSecondary
import app.zaldebex.player.utils.ProviderStreamGate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    // Fraction of the duration reached, clamped to 0..1. For example, 30000 ms of 120000 ms gives
    // 0.25, and a position past the end gives 1. A zero or negative duration, such as an unknown
    // length, gives 0 so the division never runs.
    val progress =
        if (durationMs > 0) (displayPositionMs.toFloat() / durationMs).coerceIn(
            0f,
            1f
        ) else 0f
    val scrollState = rememberScrollState()
    // Arguments are positional, so their order must match LivePlayerBar's parameter order. Many share
    // the types () -> Unit or FocusRequester, so swapping two of them still compiles and silently
    // wires a callback or focus target to the wrong control. The live bar takes liveInfo and
    // timeLabel but no playing state, position or progress.
    if (isLive) {
        // When liveInfo is null, an all-empty LivePlayerInfo is passed so the live bar always has
        // info to render. Mute is expressed as a volume change to 0f, and the bar gets the inverse
        // of isPlaying as its paused flag.
        LivePlayerBar(
            modifier = modifier,
            channelTitle = title,
            info = liveInfo ?: LivePlayerInfo(null, null, null, null, null, false, false, null, null),
            programTimes = timeLabel,
            barFocused = showPlayerControls,
            paused = !isPlaying,
            onClosePlayer = onBackClick,
            onToggleFullscreen = onFullscreenClick,
            onPlayPause = onPlayPauseClick,
            onTracks = onAudioClick,
            onMute = { onVolumeChange(0f) },
            onGuide = onInfoClick,
            onCast = onLockClick,
            closeF = backFocusRequester,
            fullF = settingsFocusRequester,
            playF = playPauseFocusRequester,
            tracksF = audioFocusRequester,
            audioF = volumeFocusRequester,
            guideF = subtitlesFocusRequester,
            castF = speedFocusRequester,
            onBarFocus = onInteraction,
        )
        // Returning here means the live path emits only LivePlayerBar in this composition.
        return
    }
    if (!isLive) {
        // The bar receives the fallback position for display, while seekTargetMs gets the raw
        // bufferedPositionMs, which may be null. onProgress and onSeekTarget both route to
        // onSeekTo. onSeekChange only looks at the sign of its argument: a negative value seeks
        // back, and zero or a positive value seeks forward. showPlayerControls and showSeekBar
        // become the hasTracks and hasFormat flags.
        VodPlayerBar(
            modifier = modifier,
            title = title,
            isPlaying = isPlaying,
            positionMs = displayPositionMs,
            durationMs = durationMs,
            progress = progress,
            seekTargetMs = bufferedPositionMs,
            subtitle = subtitle,
            durationLabel = timeLabel,
            hasTracks = showPlayerControls,
            hasFormat = showSeekBar,
            onPlayPause = onPlayPauseClick,
            onAudio = onAudioClick,
            onSubtitles = onSubtitlesClick,
            onInfo = onInfoClick,
            onRewind = onSeekBackClick,
            onForward = onSeekForwardClick,
            onProgress = onSeekTo,
            onSeekTarget = onSeekTo,
            onSeekChange = { dir -> if (dir < 0) onSeekBackClick() else onSeekForwardClick() },
            onSeekStart = onInteraction,
            onFormat = onSettingsClick,
            playPauseFocusRequester = playPauseFocusRequester,
            rewindFocusRequester = seekBackFocusRequester,
            forwardFocusRequester = seekForwardFocusRequester,
            audioFocusRequester = audioFocusRequester,
            subtitlesFocusRequester = subtitlesFocusRequester,
            formatFocusRequester = settingsFocusRequester,
            infoFocusRequester = backFocusRequester,
            onPillFocus = onInteraction,
        )
        // Returning here means the video-on-demand path emits only VodPlayerBar in this composition.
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

/**
 * Returns the focused index only while a channel is held and the index points into the list, and
 * -1 otherwise. With a three-item list, index 2 is returned, while index 3 or -1 gives -1. Items
 * of any type are accepted because only the list's indices are read.
 */
fun heldFavoriteTarget(
    channelHeld: Boolean,
    channelList: List<*>,
    focusedLiveIndex: Int
): Int = if (channelHeld && focusedLiveIndex in channelList.indices) focusedLiveIndex else -1

/** Seeks within the known duration and resumes playback. */
fun seekTo(
    player: ExoPlayer,
    onPlaybackUserActivity: () -> Unit,
    vodPosition: MutableLongState,
    pendingSeek: MutableState<Long?>,
    targetMs: Long,
    exact: Boolean,
) {
    // ExoPlayer reports an unknown length as C.TIME_UNSET, and some streams report zero or
    // negative values. All of these become null, so only the lower bound is applied below.
    val duration = player.duration.takeIf { it > 0L && it != C.TIME_UNSET }
    // A negative target such as -500 becomes 0. With a known duration of 60000, a target of 90000
    // is clamped to 60000. Without a known duration the target can exceed the end.
    var target = targetMs.coerceAtLeast(0L)
    if (duration != null) target = target.coerceAtMost(duration)
    // EXACT lands on the requested frame, while CLOSEST_SYNC snaps to the nearest sync frame,
    // which typically lands sooner but less precisely.
    player.setSeekParameters(if (exact) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
    // The displayed position is set to the target before the seek is issued, so the UI shows the
    // new position without waiting for the player. Any queued seek is then dropped, so it cannot
    // run after this one.
    vodPosition.longValue = target
    pendingSeek.value = null
    player.seekTo(target)
    // Playback resumes after every seek, even if the player was paused.
    player.playWhenReady = true
    player.play()
    onPlaybackUserActivity()
}

fun switchLiveChannel(
    scope: CoroutineScope,
    channelSwitching: MutableState<Boolean>,
    channelSwitchRequest: MutableState<String?>,
    liveChannelToPlay: MutableLongState,
    channelRetryCount: MutableIntState,
    resumeVideoTimestamp: MutableLongState,
    canResume: MutableState<Boolean>,
    videoUrl: MutableState<String?>,
    player: ExoPlayer,
    channelSwitchJob: MutableState<Job?>,
    targetUrl: String?,
) {
    // Three guards make repeated calls no-ops: one while a switch is in progress, one for a null
    // or blank URL, and one when the URL equals the request already being handled. The in-progress
    // flag and the request are set before any other work, so a second call made during this switch
    // is rejected by these guards.
    if (channelSwitching.value) return
    val url = targetUrl?.takeIf { it.isNotBlank() } ?: return
    if (url == channelSwitchRequest.value) return
    channelSwitching.value = true
    channelSwitchRequest.value = url
    // Resets retry and resume state so nothing from the previous channel is applied to the new
    // one. videoUrl is cleared until the new stream is opened.
    liveChannelToPlay.longValue = 0L
    channelRetryCount.intValue = 0
    resumeVideoTimestamp.longValue = 0L
    canResume.value = false
    videoUrl.value = null

    // runCatching swallows any exception from stop(), so ProviderStreamGate is still told the
    // stream closed even if stopping fails.
    run {
        runCatching { player.stop() }
        ProviderStreamGate.streamClosed()
    }
    // The previous playlist job is cancelled first, so only one openLiveStream runs at a time.
    channelSwitchJob.value?.cancel()
    // The new job is stored so that the next switch can cancel it. The job receives the request
    // and switching holders along with the player.
    channelSwitchJob.value = scope.launch {
        openLiveStream(url, channelSwitchRequest, channelSwitching, videoUrl, player)
    }
}

/** Moves the live channel index to [targetUrl] (or by [moveDirection]), then switches via [switchLiveChannel]. */
fun zapLiveChannel(
    channelSwitching: MutableState<Boolean>,
    channelSwitchRequest: MutableState<String?>,
    liveChannelPlaylist: State<List<*>>,
    findChannelIndexByUrlOrName: State<(String) -> Int>,
    currentChannelIndex: MutableIntState,
    scope: CoroutineScope,
    liveChannelToPlay: MutableLongState,
    channelRetryCount: MutableIntState,
    resumeVideoTimestamp: MutableLongState,
    canResume: MutableState<Boolean>,
    videoUrl: MutableState<String?>,
    player: ExoPlayer,
    channelSwitchJob: MutableState<Job?>,
    moveDirection: Int,
    targetUrl: String?,
) {
    // These checks match switchLiveChannel's guards, plus a non-empty playlist. That last check
    // keeps n from being zero in the modulo below.
    if (!channelSwitching.value && !targetUrl.isNullOrBlank() && targetUrl != channelSwitchRequest.value &&
        liveChannelPlaylist.value.isNotEmpty()
    ) {
        // A match by URL or name jumps straight to that channel. Otherwise, when a current index
        // exists, the index moves by moveDirection instead.
        val idx = findChannelIndexByUrlOrName.value(targetUrl)
        if (idx >= 0) {
            currentChannelIndex.intValue = idx
        } else if (currentChannelIndex.intValue >= 0) {
            var next = currentChannelIndex.intValue + moveDirection
            val n = liveChannelPlaylist.value.size
            // Kotlin's % keeps the sign of the dividend, so a negative result is shifted back into
            // range. With n = 5: index 4 moving +1 gives 5 % 5 = 0, and index 0 moving -1 gives
            // -1, which becomes 4. An index of 1 moving -7 gives -6 % 5 = -1, which also becomes
            // 4.
            next %= n
            if (next < 0) next += n
            currentChannelIndex.intValue = next
        }
    }
    // Runs even when the guards above failed. switchLiveChannel repeats those guards, so the same
    // cases end there. When targetUrl is not found in the playlist, the index moves by direction,
    // but the URL that plays is still targetUrl.
    switchLiveChannel(
        scope = scope,
        channelSwitching = channelSwitching,
        channelSwitchRequest = channelSwitchRequest,
        liveChannelToPlay = liveChannelToPlay,
        channelRetryCount = channelRetryCount,
        resumeVideoTimestamp = resumeVideoTimestamp,
        canResume = canResume,
        videoUrl = videoUrl,
        player = player,
        channelSwitchJob = channelSwitchJob,
        targetUrl = targetUrl,
    )
}

@Composable
fun Scaled720(content: @Composable () -> Unit) {
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    // Screens shorter than 720dp get a reduced density so the content lays out as on a 720dp-tall screen.
    val h = config.screenHeightDp
    if (h in 1..719) {
        // Example: a screen 540dp tall at density 2.0 is 1080px. A scale of 2.0 × 540 / 720 = 1.5
        // makes those 1080px measure 720dp. fontScale is kept, so text shrinks by the same density
        // ratio.
        val scale = density.density * h / 720f
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = scale,
                fontScale = density.fontScale
            ),
            content = content
        )
    } else {
        // 720dp or taller, or an unknown (<=0) height: render unscaled.
        content()
    }
}

@Composable
fun TrackSelectionDialog(
    label: String?,
    tracks: Tracks,
    trackType: Int,
    onDismiss: () -> Unit,
    onSelect: (Tracks.Group, Int) -> Unit,
) {
    // Only the groups whose media track type matches trackType are listed. An empty result is
    // passed on unchanged.
    val groups = tracks.groups.filter { it.mediaTrackGroup.type == trackType }
    // Remembered so the same requester survives recomposition. LaunchedEffect(Unit) runs its block
    // once when the dialog enters composition, not on each recomposition.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focusRequester.requestFocusWhenShown()
    }
    // This flag is not remembered, so it is recreated as true on every composition.
    // TrackSelectionList receives it and may change it during that composition.
    val focusFirstTrack = Ref.BooleanRef().apply { element = true }
    // The title is the audio text only for C.TRACK_TYPE_AUDIO. Every other track type gets the
    // subtitles text. The arguments are positional, so their order must match WgmDialog's
    // parameters.
    WgmDialog(
        if (trackType == C.TRACK_TYPE_AUDIO) "Pistes audio" else "Sous-titres",
        onDismiss,
        "Choisissez la piste \u00e0 utiliser pour ce programme.",
        520.dp,
        false,
        null,
        { TrackSelectionDialogButtons(onDismiss) },
        { TrackSelectionList(groups, trackType, focusRequester, onDismiss, focusFirstTrack, onSelect) }
    )
}

@Composable
fun VodPlayerBar(
    modifier: Modifier,
    title: String?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    progress: Float,
    seekTargetMs: Long?,
    subtitle: String?,
    durationLabel: String?,
    hasTracks: Boolean,
    hasFormat: Boolean,
    onPlayPause: () -> Unit,
    onAudio: () -> Unit,
    onSubtitles: () -> Unit,
    onInfo: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onProgress: (Long) -> Unit,
    onSeekTarget: (Long) -> Unit,
    onSeekChange: (Long) -> Unit,
    onSeekStart: () -> Unit,
    onFormat: () -> Unit,
    playPauseFocusRequester: FocusRequester,
    rewindFocusRequester: FocusRequester,
    forwardFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    subtitlesFocusRequester: FocusRequester,
    formatFocusRequester: FocusRequester,
    infoFocusRequester: FocusRequester,
    onPillFocus: () -> Unit,
) {
    // Applies the 720dp layout scaling to the whole video-on-demand bar. A null title or subtitle
    // becomes an empty string. VodBarContent returns a composable that is invoked immediately. Its
    // arguments are positional, so many same-typed callbacks and focus requesters must keep their
    // order.
    Scaled720 {
        VodBarContent(
            modifier, title.orEmpty(), subtitle.orEmpty(), positionMs, durationMs, onSeekChange, onSeekStart, progress,
            onProgress, seekTargetMs, onSeekTarget, rewindFocusRequester, onRewind, onPillFocus, isPlaying,
            playPauseFocusRequester, onPlayPause, forwardFocusRequester, onForward, hasTracks,
            audioFocusRequester, onAudio, subtitlesFocusRequester, onSubtitles, hasFormat,
            formatFocusRequester, onFormat, infoFocusRequester, onInfo
        )()
    }
}

/**
 * Formats an epoch-millisecond timestamp as a 24-hour hour:minute clock in the device's default
 * time zone and locale. A new SimpleDateFormat is made on each call, so no instance of that
 * non-thread-safe class is shared.
 */
fun formatClock(timestamp: Long): String {
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    return sdf.format(Date(timestamp))
}

fun formatTime(ms: Long): String {
    // Zero and negative durations both show as 00:00.
    if (ms <= 0L) return "00:00"
    // Milliseconds are truncated to whole seconds, so 59999 ms shows as 00:59. The hour field
    // appears only from one hour up: 3725000 ms is 3725 s, which is 1 h 2 min 5 s and shows as
    // 1:02:05.
    val totalSec = ms / 1000L
    val hours = totalSec / 3600L
    val minutes = (totalSec % 3600L) / 60L
    val seconds = totalSec % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
