package app.zaldebex.player.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
import app.zaldebex.player.ui.addPlaylistBlock
import app.zaldebex.player.utils.ProviderStreamGate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns the focused index only while a channel is held and the index is inside the list;
 * otherwise -1, including for an empty list.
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
    // Duration counts as known only when positive and not C.TIME_UNSET. Otherwise only the lower
    // bound of 0 is applied.
    val duration = player.duration.takeIf { it > 0L && it != C.TIME_UNSET }
    var target = targetMs.coerceAtLeast(0L)
    if (duration != null) target = target.coerceAtMost(duration)
    // EXACT lands on the requested frame. CLOSEST_SYNC snaps to a nearby sync frame, which is
    // usually faster.
    player.setSeekParameters(if (exact) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
    // The displayed position is set to the clamped target and any pending preview is cleared
    // before the player seeks.
    vodPosition.longValue = target
    pendingSeek.value = null
    player.seekTo(target)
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
    generateIntervalsBlockFun: MutableState<Job?>,
    targetUrl: String?,
) {
    // Rejects a new switch while one is in progress, a blank URL, or the URL already being
    // switched to, so repeated key presses start only one switch.
    if (channelSwitching.value) return
    val url = targetUrl?.takeIf { it.isNotBlank() } ?: return
    if (url == channelSwitchRequest.value) return
    // The flag and the requested URL are set before anything else, so a second call arriving
    // during the stop below is rejected.
    channelSwitching.value = true
    channelSwitchRequest.value = url
    liveChannelToPlay.longValue = 0L
    channelRetryCount.intValue = 0
    resumeVideoTimestamp.longValue = 0L
    canResume.value = false
    videoUrl.value = null

    run {
        // A failure in stop is swallowed so that streamClosed still runs.
        runCatching { player.stop() }
        ProviderStreamGate.streamClosed()
    }
    // The previous playlist job is cancelled first, so only one addPlaylistBlock runs at a time.
    generateIntervalsBlockFun.value?.cancel()
    generateIntervalsBlockFun.value = scope.launch {
        addPlaylistBlock(url, channelSwitchRequest, channelSwitching, videoUrl, player)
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
    generateIntervalsBlockFun: MutableState<Job?>,
    moveDirection: Int,
    targetUrl: String?,
) {
    if (!channelSwitching.value && !targetUrl.isNullOrBlank() && targetUrl != channelSwitchRequest.value &&
        liveChannelPlaylist.value.isNotEmpty()
    ) {
        // A match found by URL or name wins over stepping by moveDirection.
        val idx = findChannelIndexByUrlOrName.value(targetUrl)
        if (idx >= 0) {
            currentChannelIndex.intValue = idx
        } else if (currentChannelIndex.intValue >= 0) {
            // Wraps around both ends of the list: with n = 10, index 0 and direction -1 gives -1 %
            // 10 = -1, then 9; index 9 and +1 gives 0. n is never 0 here because the playlist was
            // checked to be non-empty.
            var next = currentChannelIndex.intValue + moveDirection
            val n = liveChannelPlaylist.value.size
            next %= n
            if (next < 0) next += n
            currentChannelIndex.intValue = next
        }
    }
    // Called even when the guard above failed; switchLiveChannel applies the same busy, blank and
    // duplicate checks and returns early.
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
        generateIntervalsBlockFun = generateIntervalsBlockFun,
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
        // For example, density 2.0 on a 540dp-tall screen gives 2.0 × 540 / 720 = 1.5.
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
    val groups = tracks.groups.filter { it.mediaTrackGroup.type == trackType }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    val focusFirstTrack = Ref.BooleanRef().apply { element = true }
    // Track type 1 is C.TRACK_TYPE_AUDIO; any other type gets the subtitles title.
    WgmDialog(
        if (trackType == 1) "Pistes audio" else "Sous-titres",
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
fun VodBarC(
    modifier: Modifier,
    title: String?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    progress: Float,
    pendingSeekMs: Long?,
    positionLabel: String?,
    durationLabel: String?,
    hasAudioTracks: Boolean,
    hasNextEpisode: Boolean,
    onPlayPause: () -> Unit,
    onAudio: () -> Unit,
    onSubtitles: () -> Unit,
    onInfo: () -> Unit,
    onSeekBarActivity: () -> Unit,
    onRestart: () -> Unit,
    onSeek: (Long) -> Unit,
    onSeekPreview: (Long) -> Unit,
    onSeekRelative: (Long) -> Unit,
    onUserActivity: () -> Unit,
    onNextEpisode: () -> Unit,
    playPauseFocusRequester: FocusRequester,
    seekBarFocusRequester: FocusRequester,
    restartFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    subtitlesFocusRequester: FocusRequester,
    nextEpisodeFocusRequester: FocusRequester,
    infoFocusRequester: FocusRequester,
    onBack: () -> Unit,
) {
    Scaled720 {
        VodBarContent(
            modifier, title, positionLabel, positionMs, durationMs, onSeekRelative, onUserActivity, progress,
            onSeek, pendingSeekMs, onSeekPreview, seekBarFocusRequester, onSeekBarActivity, onBack, isPlaying,
            playPauseFocusRequester, onPlayPause, restartFocusRequester, onRestart, hasAudioTracks,
            audioFocusRequester, onAudio, subtitlesFocusRequester, onSubtitles, hasNextEpisode,
            nextEpisodeFocusRequester, onNextEpisode, infoFocusRequester, onInfo
        )
    }
}

fun formatClock(timestamp: Long): String {
    // Uses the device's default locale and time zone. A fresh formatter is built on each call.
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    return sdf.format(Date(timestamp))
}

/**
 * Sub-second parts are dropped, and zero or negative input gives "00:00". For example, 65,000 ms
 * gives "01:05", and 3,725,000 ms gives "1:02:05".
 */
fun formatTime(ms: Long): String {
    if (ms <= 0L) return "00:00"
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
