/*
 * Plays live channels, films, episodes and catch-up full screen, on an ExoPlayer or, for live when
 * chosen, on a system VideoView fed through a local relay. PlayerScreen keeps its playback state
 * in remembered Compose states and hands them to a player listener, which writes errors, retry
 * delays, sizes, tracks and end phases back into them. Effects react to those writes by retrying,
 * saving progress, hiding overlays or opening the next episode. One key handler routes remote keys
 * by mode: channel band, control bar, live or VOD. SystemLiveVideo switches to ExoPlayer by
 * setting a flag that PlayerScreen reads to choose the engine.
 */
package app.zaldebex.player.ui.player

import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import android.view.SurfaceView
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Channel
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.main.TvHomeOrLiveBarCall
import app.zaldebex.player.utils.DiagnosticReporter
import app.zaldebex.player.utils.ProviderLine
import app.zaldebex.player.utils.ProviderStreamGate
import app.zaldebex.player.utils.SleepTimer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** The guide of the live channels the player zaps through, from the view model's EPG map. */
private class PlayerChannelGuide(
    private val streams: List<LiveStream>,
    private val epg: Map<Int, List<EpgProgram>>,
    private val load: (List<Int>) -> Unit,
) : WgmChannelGuide {
    /**
     * The trashtalk members are fixed to an empty sequence, no next entry and no marking, so the
     * guide only serves EPG data.
     */
    override fun trashtalkSequence(): List<WgmTrashtalkEntry> = emptyList()
    override fun trashtalkNext(current: WgmTrashtalkEntry?, lastId: String?): WgmTrashtalkEntry? = null
    override fun markShown(item: WgmTrashtalkEntry) {}
    /**
     * Looks the stream up by its id in text form, so a null or unknown channelId gives null rather
     * than an empty now/next.
     */
    override fun nowNext(channelId: String?): WgmNowNext? {
        val stream = streams.firstOrNull { it.streamId.toString() == channelId } ?: return null
        val (now, next) = nowAndNext(epg[stream.streamId])
        return WgmNowNext(stream.streamIcon.orEmpty(), now?.title, next?.title)
    }
    /**
     * Maps band indices to stream ids and drops indices past the list, so a window of [3, 4, 99]
     * over 5 streams loads only two ids.
     */
    override fun prefetch(indices: List<Int>) = load(indices.mapNotNull { streams.getOrNull(it)?.streamId })
    override fun displayTitle(title: String?): String? = title?.trim()
    /**
     * These lookups are by position in streams, matching the band's indices; an out-of-range index
     * yields null.
     */
    override val programs: ((Int) -> List<EpgProgram>?)? = { i -> streams.getOrNull(i)?.let { epg[it.streamId] } }
    override val icon: ((Int) -> String?)? = { i -> streams.getOrNull(i)?.streamIcon }
    override val number: ((Int) -> Int?)? = { i -> streams.getOrNull(i)?.num }
}

/** The programme airing now and the one after it (timestamps in seconds). */
private fun nowAndNext(programs: List<EpgProgram>?): Pair<EpgProgram?, EpgProgram?> {
    // EPG timestamps are epoch seconds, so the clock is cut to seconds before comparing.
    val nowSec = System.currentTimeMillis() / 1000
    // A programme matches when now falls in [start, stop); entries with a missing or non-numeric
    // bound never match. A null list falls through to -1.
    val i = programs?.indexOfFirst {
        val start = it.startTimestamp?.toLongOrNull() ?: return@indexOfFirst false
        val stop = it.stopTimestamp?.toLongOrNull() ?: return@indexOfFirst false
        nowSec in start until stop
    } ?: -1
    // The next programme is simply the following list entry. With 20:00–21:00 and 21:00–22:00 at
    // 20:30, i is 0 and the pair is both entries; with no match both are null.
    return if (i < 0) null to null else programs!![i] to programs.getOrNull(i + 1)
}

/**
 * Builds the Channel used by the overlay and recall dialog; the id is the stream id as text, which
 * those callers match back with toString().
 */
private fun LiveStream.toChannel() = Channel(streamId.toString(), name, streamIcon, num)

/**
 * The full-screen player. Route: `player?url={url}&title={title}&kind={kind}&streamId={streamId}&categoryId={categoryId}`
 * ([PLAYER_ROUTE], built by [playerRoute]); kind is "live", "movie", "series" or "catchup".
 */
@Composable
fun PlayerScreen(
    viewModel: MainViewModel,
    url: String,
    title: String,
    kind: String,
    streamId: Int,
    categoryId: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The kind string from the route selects the behaviour: only "live" enables zapping and the
    // band, and "catchup" is excluded from resume and progress saving.
    val isLive = kind == "live"
    val favorites by viewModel.favorites.collectAsState()
    val isFavorite: (LiveStream) -> Boolean = { s -> favorites.any { it.streamId == s.streamId } }
    val networkBuffer = viewModel.appSettings?.networkBuffer?.collectAsState(null)?.value
    // Title and stream id start from the route but change on every zap and when the next episode
    // opens.
    val currentTitle = remember { mutableStateOf(title) }
    val currentStreamId = remember { mutableIntStateOf(streamId) }

    // Null until open() runs; afterwards it holds the URL actually playing, which the fallbacks,
    // progress saving and next-episode lookup prefer over the route url.
    val videoUrl = remember { mutableStateOf<String?>(null) }
    val channelSwitching = remember { mutableStateOf(false) }
    // These channel-switch states are passed as a group to zapLiveChannel and the listener, which
    // read and write them.
    val channelSwitchRequest = remember { mutableStateOf<String?>(url) }
    val liveChannelToPlay = remember { mutableLongStateOf(0L) }
    val channelRetryCount = remember { mutableIntStateOf(0) }
    val resumeVideoTimestamp = remember { mutableLongStateOf(0L) }
    val canResume = remember { mutableStateOf(false) }
    val channelSwitchJob = remember { mutableStateOf<Job?>(null) }
    // -1 means the playing channel's place in the list is not known yet.
    val currentChannelIndex = remember { mutableIntStateOf(-1) }
    val vodPosition = remember { mutableLongStateOf(0L) }
    val vodDuration = remember { mutableLongStateOf(0L) }
    // A seek target chosen on the bar or by the remote but possibly not yet applied; while set it
    // is shown instead of the live position.
    val pendingSeek = remember { mutableStateOf<Long?>(null) }
    val videoSize = remember { mutableStateOf(VideoSize.UNKNOWN) }
    val tracks = remember { mutableStateOf<Tracks?>(null) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // Written by the player listener; a positive pendingRetryDelayMs starts the retry effect
    // below.
    val automaticRetryCount = remember { mutableIntStateOf(0) }
    val pendingRetryDelayMs = remember { mutableLongStateOf(0L) }
    val playerIsPlaying = remember { mutableStateOf(false) }
    val hasHandledPlaybackEnd = remember { mutableStateOf(false) }
    // -1 means next-episode handling is off; it becomes 0 once a next episode exists, and at 2 the
    // countdown below runs.
    val nextEpisodePhase = remember { mutableIntStateOf(-1) }
    val showPlayerControls = remember { mutableStateOf(false) }
    val requestPlayerBarFocus = remember { mutableStateOf(false) }
    val showRecall = remember { mutableStateOf(false) }
    val showBand = remember { mutableStateOf(false) }
    val showZapBand = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    // 0 means no track dialog; otherwise it holds C.TRACK_TYPE_AUDIO or C.TRACK_TYPE_TEXT, which
    // both engines read.
    val trackDialog = remember { mutableIntStateOf(0) }
    val fitScreen = remember { mutableStateOf(true) }
    val muted = remember { mutableStateOf(false) }
    // Most recent first, without duplicates; filled on zaps and listed by the recall dialog.
    val recentChannels = remember { mutableStateListOf<LiveStream>() }

    // The engine: the system player for live when chosen, until it falls back to ExoPlayer.
    val systemFallback = remember { mutableStateOf(false) }
    // Recomputed on every composition, so setting systemFallback switches the whole screen to
    // ExoPlayer for the rest of this visit.
    val useSystem = useSystemLivePlayer(viewModel.playerEngine.value, isLive, false, false) && !systemFallback.value

    // Reads the view model's stream list inside derivedStateOf, so readers update when that list
    // changes state.
    val liveChannels = remember { derivedStateOf { viewModel.streams } }
    val liveChannelPlaylist = remember { derivedStateOf<List<*>> { liveChannels.value } }
    // Matches a channel either by its stream URL or by its name, returning -1 when neither
    // matches.
    val findChannelIndexByUrlOrName = remember {
        derivedStateOf<(String) -> Int> {
            { key -> liveChannels.value.indexOfFirst { viewModel.liveStreamUrl(it) == key || it.name == key } }
        }
    }
    // Finds the route's channel once the list is known; it keeps retrying on each list change
    // while the index is still -1.
    LaunchedEffect(liveChannels.value) {
        if (isLive && currentChannelIndex.intValue < 0) {
            currentChannelIndex.intValue = liveChannels.value.indexOfFirst { it.streamId == currentStreamId.intValue }
        }
    }

    // Built once per composition of the screen and released in the DisposableEffect below.
    val player = remember {
        // The four default durations go in the order min, max, for playback, after rebuffer, and
        // the adjusted array is read back in that same order.
        val bufferDurations = Legacy5Playback.adjustBuffer(intArrayOf(
            DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        ))
        // Byte limits are applied to the builder before build(), since DefaultLoadControl reads
        // them only at build time.
        val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(bufferDurations[0], bufferDurations[1], bufferDurations[2], bufferDurations[3])
            .also { Legacy5Playback.applyBufferBytes(it) }.build()
        val trackSelector = DefaultTrackSelector(context)
        // Track preferences are set on the selector before it is given to the player.
        trackSelector.setParameters(trackSelector.buildUponParameters().also { Legacy5Playback.applyTrackPreferences(it) })
        ExoPlayer.Builder(context, Legacy5Playback.renderersFactory(context))
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(Legacy5Playback.httpDataSourceFactory(context))
                    // The provider's HTTP answers go straight to the listener, which owns their retries.
                    .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy() {
                        // For an HTTP status error, C.TIME_UNSET makes the loader fail at once
                        // instead of retrying; other errors keep the default retry delay.
                        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
                            if (info.exception is HttpDataSource.InvalidResponseCodeException) C.TIME_UNSET
                            else super.getRetryDelayMsFor(info)
                    })
            )
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build()
    }

    // rememberUpdatedState lets the long-lived listener always call the latest lambda and read the
    // latest value without being recreated.
    val onLivePlaybackFailed = rememberUpdatedState { showPlayerControls.value = true }
    // True only for series with a next episode after the URL now playing, re-evaluated on every
    // recomposition.
    val nextEpisodeEnabled = rememberUpdatedState(kind == "series" && viewModel.nextEpisodeAfter(videoUrl.value ?: url) != null)
    // Films, episodes and catch-up leave the screen at their end and report that as handled; live
    // returns false.
    val onPlaybackEnded: () -> Boolean = { if (isLive) false else { onBack(); true } }
    // Keyed on player, so the listener is added once and torn down with the player.
    DisposableEffect(player) {
        val listener = PlayerScreenPlayerListener(
            videoSize, tracks, player, isLive, channelSwitching, resumeVideoTimestamp, playbackError, videoUrl,
            automaticRetryCount, pendingRetryDelayMs, onLivePlaybackFailed, playerIsPlaying, onPlaybackEnded,
            hasHandledPlaybackEnd, nextEpisodeEnabled, nextEpisodePhase, showPlayerControls,
        )
        player.addListener(listener)
        // The gate is told the player opened before open() waits for its turn, and closed when the
        // player and stream end on dispose.
        ProviderStreamGate.playerOpening()
        // The listener is removed before release so it gets no callbacks from a released player.
        onDispose {
            player.removeListener(listener)
            player.release()
            ProviderStreamGate.playerClosed()
            ProviderStreamGate.streamClosed()
        }
    }

    /** Opens [target] on ExoPlayer, at the saved position for films and episodes. */
    suspend fun open(target: String) {
        // The old error is cleared first so an earlier message does not remain over the new
        // stream.
        playbackError.value = null
        ProviderLine.blockedUntilForUrl(target)?.let {
            // A blocked line is not contacted again before its block ends.
            playbackError.value = ProviderLine.blockedMessage(it)
            return
        }
        // Suspends until the gate allows another stream, which is why open is a suspend function.
        ProviderStreamGate.awaitTurn()
        // Resume applies only to films and episodes. A one-shot playFromStart flag is consumed
        // here and forces 0; otherwise the saved position for this exact URL is used, or 0 if
        // none.
        var start = 0L
        if (!isLive && kind != "catchup") {
            if (viewModel.playFromStart) viewModel.playFromStart = false
            else start = viewModel.appSettings?.watchHistory?.firstOrNull()?.firstOrNull { it.url == target }?.positionMs ?: 0L
        }
        // Player calls and state writes are made on the main thread, whatever dispatcher resumed
        // the gate wait.
        withContext(Dispatchers.Main.immediate) {
            videoUrl.value = target
            vodPosition.longValue = start
            hasHandledPlaybackEnd.value = false
            player.setMediaItem(MediaItem.fromUri(target), start)
            player.prepare()
            player.playWhenReady = true
        }
    }

    // Runs at start and whenever the engine flips: ExoPlayer opens the current URL, and while the
    // system engine plays ExoPlayer stays stopped.
    LaunchedEffect(useSystem) {
        if (!useSystem) open(videoUrl.value ?: url) else player.stop()
    }

    // Automatic retry: the listener sets the delay, this waits and prepares again.
    LaunchedEffect(pendingRetryDelayMs.longValue) {
        // Keyed on the delay value, so resetting it to 0 re-keys the effect without acting; a new
        // positive value from the listener starts a fresh wait.
        val wait = pendingRetryDelayMs.longValue
        if (wait > 0) {
            delay(wait)
            // Cleared before preparing again so the same delay set later still counts as a change.
            pendingRetryDelayMs.longValue = 0L
            player.prepare()
            player.playWhenReady = true
        }
    }

    // Position of films and episodes, saved for the continue window every 10 s and on leaving.
    fun saveProgress() {
        // Saves nothing without a URL, for live or catch-up, or while the duration is unknown or
        // not positive.
        val target = videoUrl.value ?: return
        if (isLive || kind == "catchup") return
        val position = player.currentPosition
        val duration = player.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: return
        val item = WatchHistoryItem(
            url = target, title = currentTitle.value, positionMs = position, durationMs = duration,
            updatedAt = System.currentTimeMillis(),
        )
        // Launched in the view model's scope so the save made on leaving is not cancelled with the
        // composition.
        viewModel.viewModelScope.launch { viewModel.appSettings?.saveWatchProgress(item) }
    }
    // A 1 s tick refreshes the position and duration shown on the bar; an unknown duration shows
    // as 0.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            vodPosition.longValue = player.currentPosition
            vodDuration.longValue = player.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: 0L
            // Saves only while playing and on ticks whose elapsed-realtime second is a multiple of
            // 10, giving about one save per 10 s.
            if (playerIsPlaying.value && (SystemClock.elapsedRealtime() / 1000) % 10 == 0L) saveProgress()
        }
    }
    // Saves the position once more when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { saveProgress() } }

    // Sleep timer: playback stops and the player closes once SleepTimer.endsAt passes.
    val sleepEndsAt = SleepTimer.getEndsAt().value as Long?
    LaunchedEffect(sleepEndsAt) {
        // No end time means no timer; a new end time restarts the effect.
        val end = sleepEndsAt ?: return@LaunchedEffect
        // The end is on the elapsed-realtime clock; an end already past gives a zero delay, so
        // playback stops at once.
        delay((end - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        player.stop()
        // The timer is reset before leaving so it does not fire again.
        SleepTimer.set(0)
        onBack()
    }

    // Live zapping.
    val zap: (Int, String?) -> Unit = { direction, target ->
        val list = liveChannels.value
        val next = target ?: list.getOrNull(
            ((currentChannelIndex.intValue + direction) % list.size.coerceAtLeast(1)).let { if (it < 0) it + list.size else it }
        )?.let { viewModel.liveStreamUrl(it) }
        val before = list.getOrNull(currentChannelIndex.intValue)
        zapLiveChannel(
            channelSwitching, channelSwitchRequest, liveChannelPlaylist, findChannelIndexByUrlOrName,
            currentChannelIndex, scope, liveChannelToPlay, channelRetryCount, resumeVideoTimestamp, canResume,
            videoUrl, player, channelSwitchJob, direction, next,
        )
        list.getOrNull(currentChannelIndex.intValue)?.let { now ->
            if (before != null && before != now) { recentChannels.remove(before); recentChannels.add(0, before) }
            // By this point zapLiveChannel has moved currentChannelIndex. A relative zap picks the
            // next channel with wrap-around: with 10 channels, index 0 and direction -1 gives -1 %
            // 10 = -1, then 9; index 9 and +1 gives 0. Here the channel left is moved to the front
            // of the recent list, and title, id and history follow the new channel.
            currentTitle.value = now.name
            currentStreamId.intValue = now.streamId
            viewModel.recordPlayerChannel(now)
        }
        automaticRetryCount.intValue = 0
        playbackError.value = null
        showZapBand.value = true
    }
    // The zap band hides after 4 s, and the timer restarts when the channel index changes while it
    // is visible.
    LaunchedEffect(showZapBand.value, currentChannelIndex.intValue) {
        if (showZapBand.value) { delay(4_000); showZapBand.value = false }
    }

    // VOD seek from the remote: steps grow while the key is held.
    val seekHold = remember { longArrayOf(0L, 0L) }
    // Repeated seeks add to the pending target, not the player position, so quick presses add up
    // before the seek lands.
    val seekBy: (Long) -> Unit = { delta ->
        val base = pendingSeek.value ?: player.currentPosition
        seekTo(player, { showPlayerControls.value = true }, vodPosition, pendingSeek, base + delta, false)
    }

    // rootFocus holds the key handler; barFocus and playFocus belong to the live and VOD bars.
    val rootFocus = remember { FocusRequester() }
    val barFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    // Gives focus back to the root when no overlay is open, so remote keys keep reaching
    // onKeyEvent; runCatching covers a requester that is not attached yet.
    LaunchedEffect(showPlayerControls.value, showBand.value) {
        if (!showPlayerControls.value && !showBand.value) runCatching { rootFocus.requestFocus() }
    }
    PlayerScreenFocusEffect(isLive, barFocus, playFocus, showPlayerControls, requestPlayerBarFocus, showRecall)
    // Each run hides the controls after 8 s; the effect restarts when they are toggled or when the
    // position enters a new 8000 ms bucket.
    LaunchedEffect(showPlayerControls.value, vodPosition.longValue / 8000) {
        if (showPlayerControls.value) { delay(8_000); showPlayerControls.value = false }
    }

    // Back closes the innermost layer first: the band, then the control bar, and only then the
    // screen.
    BackHandler {
        when {
            showBand.value -> showBand.value = false
            showPlayerControls.value -> showPlayerControls.value = false
            else -> onBack()
        }
    }

    // The band's browse cursor.
    val bandIndex = remember { mutableIntStateOf(0) }
    // Time OK went down, used to tell a long press from a short one when it is released.
    val okDownAt = remember { mutableLongStateOf(0L) }

    // Rebuilt when the channel list or EPG map changes, so the band and guide read current data.
    val guide = remember(liveChannels.value, viewModel.currentEpgMap) {
        PlayerChannelGuide(liveChannels.value, viewModel.currentEpgMap) { ids -> viewModel.loadPlayerEpg(ids) }
    }

    CompositionLocalProvider(LocalWgmChannelGuide provides guide) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).testTag("player")
                .focusRequester(rootFocus)
                .onKeyEvent { ev ->
                    val code = ev.key.nativeKeyCode
                    // Key-up events pass through the band branch too, which needs them to time OK
                    // presses.
                    val down = ev.type == KeyEventType.KeyDown
                    // While the band is open it takes the arrows and OK on both down and up, so no
                    // other branch sees them.
                    if (showBand.value) {
                        val list = liveChannels.value
                        when (code) {
                            // Left and right move the browse cursor within [0, lastIndex]; an
                            // empty list keeps it at 0.
                            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> { if (down) bandIndex.intValue = (bandIndex.intValue - 1).coerceAtLeast(0); true }
                            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> { if (down) bandIndex.intValue = (bandIndex.intValue + 1).coerceAtMost(list.lastIndex.coerceAtLeast(0)); true }
                            AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                                // Up and down change the live group in the view model, which
                                // changes the channel list the band shows.
                                if (down) viewModel.moveLiveGroup(if (code == AndroidKeyEvent.KEYCODE_DPAD_UP) -1 else 1)
                                true
                            }
                            AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> {
                                // Only the first down event of a press records the time;
                                // auto-repeat events do not reset it.
                                if (down && ev.nativeKeyEvent.repeatCount == 0) okDownAt.longValue = SystemClock.uptimeMillis()
                                if (!down) {
                                    // On release, a press of 800 ms or more counts as held.
                                    val held = SystemClock.uptimeMillis() - okDownAt.longValue >= 800
                                    // A non-negative index from heldFavoriteTarget toggles that
                                    // channel's favourite; otherwise the browsed channel is played
                                    // and the band closes.
                                    val fav = heldFavoriteTarget(held, list, bandIndex.intValue)
                                    if (fav >= 0) viewModel.toggleFavorite(list[fav])
                                    else list.getOrNull(bandIndex.intValue)?.let { showBand.value = false; zap(0, viewModel.liveStreamUrl(it)) }
                                }
                                true
                            }
                            else -> false
                        }
                    } else if (!down || showPlayerControls.value) {
                        // Key-ups, and every key while the control bar is shown, are left for the
                        // focused bar controls.
                        false
                    } else if (isLive) {
                        // Live: channel or vertical keys zap by one, horizontal keys open the band
                        // at the playing channel, OK or info opens the bar with focus.
                        when (code) {
                            AndroidKeyEvent.KEYCODE_CHANNEL_UP, AndroidKeyEvent.KEYCODE_DPAD_UP -> { zap(1, null); true }
                            AndroidKeyEvent.KEYCODE_CHANNEL_DOWN, AndroidKeyEvent.KEYCODE_DPAD_DOWN -> { zap(-1, null); true }
                            AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                // An unknown index of -1 opens the band at the first channel.
                                bandIndex.intValue = currentChannelIndex.intValue.coerceAtLeast(0)
                                showBand.value = true
                                true
                            }
                            // The last-channel key opens the recall dialog of recently watched
                            // channels.
                            AndroidKeyEvent.KEYCODE_LAST_CHANNEL -> { showRecall.value = true; true }
                            AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_INFO -> {
                                showPlayerControls.value = true; requestPlayerBarFocus.value = true; true
                            }
                            else -> false
                        }
                    } else {
                        // VOD: horizontal and media seek keys seek, play/pause toggles, OK or info
                        // opens the bar.
                        when (code) {
                            AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                            AndroidKeyEvent.KEYCODE_MEDIA_REWIND, AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                                // repeatCount is 0 on the first event of a press, which starts the
                                // hold timer used to grow the step.
                                val repeat = ev.nativeKeyEvent.repeatCount
                                if (repeat == 0) seekHold[0] = SystemClock.uptimeMillis()
                                // The step comes from the repeat count, the hold time and the
                                // duration; a step of 0 seeks nothing but the key is still
                                // consumed.
                                val step = remoteSeekStepMs(repeat, SystemClock.uptimeMillis() - seekHold[0], player.duration)
                                val back = code == AndroidKeyEvent.KEYCODE_DPAD_LEFT || code == AndroidKeyEvent.KEYCODE_MEDIA_REWIND
                                if (step > 0) seekBy(if (back) -step else step)
                                true
                            }
                            // Only playWhenReady is flipped, so a paused player stays prepared.
                            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { player.playWhenReady = !player.playWhenReady; true }
                            AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_INFO -> {
                                showPlayerControls.value = true; requestPlayerBarFocus.value = true; true
                            }
                            else -> false
                        }
                    }
                }
                .focusable(),
        ) {
            // With fit on and a known size, the frame keeps the video's display ratio: 1920×1080
            // at pixel ratio 1 gives 1.78. Otherwise the surface fills the screen.
            val videoModifier = if (fitScreen.value && videoSize.value.width > 0 && videoSize.value.height > 0)
                Modifier.align(Alignment.Center).aspectRatio(videoSize.value.width * videoSize.value.pixelWidthHeightRatio / videoSize.value.height)
            else Modifier.fillMaxSize()
            // The system engine draws its own view; falling back stores the failed URL, if any, so
            // ExoPlayer opens the same stream.
            if (useSystem) {
                SystemLiveVideo(
                    viewModel, url = videoUrl.value ?: url, index = currentChannelIndex.intValue,
                    onFallback = { failed -> videoUrl.value = failed ?: videoUrl.value; systemFallback.value = true },
                    playbackError = playbackError,
                    trackDialog = trackDialog,
                )
            } else {
                // The SurfaceView is created once and attached to ExoPlayer in the factory.
                AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = videoModifier)
            }

            // The spinner shows on the ExoPlayer engine whenever it is not playing and no error is
            // displayed.
            if (playerIsPlaying.value.not() && playbackError.value == null && !useSystem) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = TvC.Cyan)
            }
            playbackError.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier.align(Alignment.Center).padding(48.dp).clip(RoundedCornerShape(16.dp))
                        .background(TvC.Background.copy(alpha = 0.9f)).padding(24.dp).testTag("player_error"),
                    color = TvC.Text, fontSize = 18.sp,
                )
            }

            // The channel at the shared index; null while the index is -1 or past the list.
            val list = liveChannels.value
            val stream = list.getOrNull(currentChannelIndex.intValue)
            if (isLive && showPlayerControls.value) {
                // Now and next for the live bar come from the EPG map entry for the playing
                // stream.
                val (now, next) = nowAndNext(stream?.let { viewModel.currentEpgMap[it.streamId] })
                // EPG seconds are turned into milliseconds for the bar's clock labels; a missing
                // bound leaves the times label empty.
                val startMs = now?.startTimestamp?.toLongOrNull()?.times(1000)
                val endMs = now?.stopTimestamp?.toLongOrNull()?.times(1000)
                // Catch-up is shown as available when tvArchive is positive, and the category
                // falls back to the route's categoryId when no stream is known.
                val info = LivePlayerInfo(
                    stream?.num, now?.title, next?.title, startMs, endMs,
                    stream != null && isFavorite(stream), (stream?.tvArchive ?: 0) > 0, null,
                    viewModel.categories.firstOrNull { it.categoryId == (stream?.categoryId ?: categoryId) }?.categoryName,
                )
                // These requesters are remembered only while the live bar is shown, and new ones
                // are made each time it opens.
                val closeF = remember { FocusRequester() }
                val fullF = remember { FocusRequester() }
                val tracksF = remember { FocusRequester() }
                val audioF = remember { FocusRequester() }
                val guideF = remember { FocusRequester() }
                val castF = remember { FocusRequester() }
                // LivePlayerBar through its recomposition callback; the arguments go in LivePlayerBar's order:
                // modifier, title, info, programme times, focused, paused, close, full screen,
                // play/pause, tracks, mute, guide, info sheet, the seven requesters, bar focus.
                TvHomeOrLiveBarCall(
                    Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    currentTitle.value,
                    info,
                    if (startMs != null && endMs != null) "${formatClock(startMs)} – ${formatClock(endMs)}" else "",
                    true,
                    !playerIsPlaying.value,
                    onBack,
                    { fitScreen.value = !fitScreen.value },
                    { player.playWhenReady = !player.playWhenReady },
                    { trackDialog.intValue = C.TRACK_TYPE_AUDIO },
                    { muted.value = !muted.value; player.volume = if (muted.value) 0f else 1f },
                    { showPlayerControls.value = false; bandIndex.intValue = currentChannelIndex.intValue.coerceAtLeast(0); showBand.value = true },
                    { showInfo.value = true },
                    closeF, fullF, barFocus, tracksF, audioF, guideF, castF,
                    { showPlayerControls.value = true },
                    0, 0, 0,
                )()
            }
            // The VOD bar shows the pending seek target, if any, in place of the position, with
            // progress clamped to [0, 1].
            if (!isLive && showPlayerControls.value) {
                val rewindF = remember { FocusRequester() }
                val forwardF = remember { FocusRequester() }
                val audioF = remember { FocusRequester() }
                val subsF = remember { FocusRequester() }
                val formatF = remember { FocusRequester() }
                val infoF = remember { FocusRequester() }
                // A duration of 0 means unknown; progress then shows 0.
                val duration = vodDuration.longValue
                // A pending seek is shown ahead of the polled position, so the bar shows where the
                // seek will land.
                val position = pendingSeek.value ?: vodPosition.longValue
                VodPlayerBar(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    title = currentTitle.value,
                    isPlaying = playerIsPlaying.value,
                    positionMs = position,
                    durationMs = duration,
                    progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                    seekTargetMs = pendingSeek.value,
                    subtitle = when (kind) { "series" -> "Épisode"; "catchup" -> "Rattrapage"; else -> "Film" },
                    durationLabel = formatTime(duration),
                    hasTracks = tracks.value?.groups?.any { it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT } == true,
                    hasFormat = true,
                    onPlayPause = { player.playWhenReady = !player.playWhenReady },
                    onAudio = { trackDialog.intValue = C.TRACK_TYPE_AUDIO },
                    onSubtitles = { trackDialog.intValue = C.TRACK_TYPE_TEXT },
                    onInfo = { showInfo.value = true },
                    onRewind = { seekBy(-10_000) },
                    onForward = { seekBy(10_000) },
                    onProgress = { pendingSeek.value = it },
                    onSeekTarget = { seekTo(player, {}, vodPosition, pendingSeek, it, true) },
                    onSeekChange = { dir -> pendingSeek.value = ((pendingSeek.value ?: vodPosition.longValue) + dir * 10_000).coerceIn(0, duration) },
                    onSeekStart = { showPlayerControls.value = true },
                    onFormat = { fitScreen.value = !fitScreen.value },
                    playPauseFocusRequester = playFocus,
                    rewindFocusRequester = rewindF,
                    forwardFocusRequester = forwardF,
                    audioFocusRequester = audioF,
                    subtitlesFocusRequester = subsF,
                    formatFocusRequester = formatF,
                    infoFocusRequester = infoF,
                    onPillFocus = { showPlayerControls.value = true },
                )
            }
            // The zap band shows only when neither the browse band nor the control bar is open.
            if (isLive && showZapBand.value && !showBand.value && !showPlayerControls.value) {
                LiveChannelOverlay(
                    scope = list.map { LiveChannel(it.toChannel(), viewModel.currentEpgMap[it.streamId], isFavorite(it)) },
                    scopeCounts = emptyList(), scopeTotals = emptyList(), scopeIdx = 0,
                    channels = list.map { LiveChannel(it.toChannel(), viewModel.currentEpgMap[it.streamId], isFavorite(it)) },
                    previewIdx = currentChannelIndex.intValue.coerceAtLeast(0),
                    preview = false, buffering = channelSwitching.value, bufPct = 0f,
                    onSelectScope = {}, onSelectChannel = { zap(0, viewModel.liveStreamUrl(list.first { s -> s.streamId.toString() == it.channel.id })) },
                )
            }
            // BAND
            if (isLive && showBand.value) {
                // The band cursor is clamped to the list in case the group changed and the list
                // got shorter.
                val groups = viewModel.categories
                // An empty list clamps the cursor to 0.
                val cursor = bandIndex.intValue.coerceIn(0, list.lastIndex.coerceAtLeast(0))
                // Five cards at most, starting one before the browsed channel, as in LiveChannelCardRow.
                val start = (cursor - 1).coerceIn(0, (list.size - 5).coerceAtLeast(0))
                // With 20 channels and cursor 0 the window is 0..4; cursor 19 gives start 15 and
                // 15..19; with 3 channels it is 0..2.
                val window = (start until (start + 5).coerceAtMost(list.size)).toList()
                // EPG for the visible cards is requested whenever the window moves or the list
                // size changes.
                LaunchedEffect(start, list.size) { guide.prefetch(window) }
                // Programme progress is refreshed every 30 s while the band is open.
                val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
                LaunchedEffect(Unit) {
                    while (true) { delay(30_000); nowMs.longValue = System.currentTimeMillis() }
                }
                LiveChannelBand(
                    selectedIndex = groups.indexOfFirst { it.categoryId == viewModel.selectedCategoryId },
                    channelNames = list.map { it.name },
                    currentIndex = cursor,
                    groupNames = groups.map { it.categoryName },
                    visibleIndices = window,
                    isLoading = viewModel.isLoading,
                    favorites = list.map { isFavorite(it) },
                    guide = guide,
                    timeFormat = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) },
                    nowMs = nowMs,
                )
            }
            // Phase 2 shows a countdown and, after 5 s, opens the next episode with its title and
            // resets the phase to 0.
            if (nextEpisodePhase.intValue == 2) {
                // Keyed on Unit, so the countdown runs once each time the phase becomes 2.
                LaunchedEffect(Unit) {
                    delay(5_000)
                    // The next episode is looked up again after the wait, from the URL then
                    // playing.
                    val next = viewModel.nextEpisodeAfter(videoUrl.value ?: url) ?: return@LaunchedEffect
                    // The phase goes back to 0 before opening, so the next ending can start a new
                    // countdown.
                    nextEpisodePhase.intValue = 0
                    currentTitle.value = next.second
                    open(next.first)
                }
                Text(
                    "Épisode suivant dans 5 s",
                    modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp).clip(RoundedCornerShape(12.dp))
                        .background(TvC.Background).padding(16.dp),
                    color = TvC.Text, fontSize = 16.sp,
                )
            }
        }
    }
    // Next-episode handling is turned on once, moving the phase from -1 to 0 when a next episode
    // first exists.
    LaunchedEffect(nextEpisodeEnabled.value) {
        if (nextEpisodeEnabled.value && nextEpisodePhase.intValue == -1) nextEpisodePhase.intValue = 0
    }

    val currentTracks = tracks.value
    // The ExoPlayer track dialog needs known tracks and is not used while the system engine, with
    // its own dialog, plays.
    if (trackDialog.intValue != 0 && currentTracks != null && !useSystem) {
        TrackSelectionDialog(
            label = null, tracks = currentTracks, trackType = trackDialog.intValue,
            onDismiss = { trackDialog.intValue = 0 },
            onSelect = { group, index ->
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
            },
        )
    }
    if (showInfo.value) {
        // The dialog receives only the host of the playing URL, or null if it does not parse as an
        // HTTP URL.
        PlaybackInfoDialog(videoUrl.value?.toHttpUrlOrNull()?.host, isLive, videoSize.value, networkBuffer) {
            showInfo.value = false
        }
    }
    // Picking a recent channel zaps to it by its stream URL; a channel no longer in the list does
    // nothing.
    if (showRecall.value) {
        RecallChannelDialog(recentChannels.map { it.toChannel() }, { showRecall.value = false }) { channel ->
            liveChannels.value.firstOrNull { it.streamId.toString() == channel.id }
                ?.let { zap(0, viewModel.liveStreamUrl(it)) }
        }
    }
}

/** The system engine for live: a VideoView fed through the loopback relay, with the 15 s fallback. */
@Composable
private fun SystemLiveVideo(
    viewModel: MainViewModel,
    url: String,
    index: Int,
    onFallback: (String?) -> Unit,
    playbackError: androidx.compose.runtime.MutableState<String?>,
    trackDialog: androidx.compose.runtime.MutableIntState,
) {
    // The latest index is written on every composition, so the long-lived listeners read the
    // current channel, not the one they were created with.
    val selectedChannelIndex = remember { mutableIntStateOf(index) }
    selectedChannelIndex.intValue = index
    val hasVideoTrack = remember { mutableStateOf<Boolean?>(null) }
    val playerState = remember { mutableStateOf<android.media.MediaPlayer?>(null) }
    val statusText = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val videoWidth = remember { mutableIntStateOf(0) }
    val videoHeight = remember { mutableIntStateOf(0) }
    val tracks = remember { mutableStateOf<List<SystemTrack>>(emptyList()) }
    val audioTrackIndex = remember { mutableIntStateOf(-1) }
    val subtitleTrackIndex = remember { mutableIntStateOf(-1) }
    val bufferPercent = remember { mutableIntStateOf(0) }
    val subtitleText = remember { mutableStateOf<String?>(null) }
    val playbackFailed = remember { mutableStateOf(false) }
    val retryable = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }
    // Reset to false per URL, so each new stream gets its own check of whether video was drawn.
    val videoRendered = remember(url) { mutableStateOf(false) }
    val online = remember { mutableStateOf(true) }
    // The listeners and the fallback wait read the URL through these states, so they see the
    // current one.
    val playbackUrl = rememberUpdatedState<String?>(url)
    // Only the failed URL is passed on to onFallback; the channel index argument is dropped.
    val fallback = rememberUpdatedState<(String?, Int) -> Unit> { failed, _ -> onFallback(failed) }
    // One relay per screen, started once, with 15 s connect and read timeouts; it tells the view
    // model when it detects HLS.
    val relay = remember {
        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
        SystemPlaybackRelay(client) { viewModel.onLiveHlsDetected() }.also { it.start() }
    }
    val playbackRelay = rememberUpdatedState<SystemPlaybackRelay?>(relay)
    // The relay is closed when the system engine leaves composition.
    DisposableEffect(relay) { onDispose { relay.close() } }
    // A busy line is tried again 10 s later, twice at most; the error listener decides.
    val reopen = remember { mutableIntStateOf(0) }
    // Runs only when the error listener has marked the line busy and retryable and an error is
    // shown; reopen changes the view key and so reopens the stream.
    LaunchedEffect(playbackError.value, busy.value) {
        if (busy.value && retryable.value && playbackError.value != null) {
            delay(ProviderStreamGate.BUSY_RETRY_MS)
            retryCount.intValue++
            busy.value = false
            reopen.intValue++
        }
    }
    // Restarts for each URL and stops once video is rendered; otherwise the wait may switch to
    // ExoPlayer.
    LaunchedEffect(url, videoRendered.value) {
        if (!videoRendered.value) awaitVideoRenderedFallback(videoRendered, hasVideoTrack, fallback, playbackUrl, selectedChannelIndex)
    }
    // update runs on each recomposition, but the tag key of local URL and reopen count means the
    // listeners are set and the stream reopened only for a new URL or a retry.
    AndroidView(
        factory = { VideoView(it) },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            val remote = url.toHttpUrlOrNull() ?: return@AndroidView
            val local = relay.localUrl(remote)
            val key = "$local#${reopen.intValue}"
            if (view.tag == key) return@AndroidView
            view.tag = key
            relay.markStarted(Uri.parse(local).path.orEmpty())
            DiagnosticReporter.event(DiagnosticReporter.Engine.SYSTEM, DiagnosticReporter.Event.OPENING)
            view.setOnPreparedListener(
                SystemLivePlayerPreparedListener(
                    index, Ref.BooleanRef(), selectedChannelIndex, hasVideoTrack, playerState, playbackError, statusText,
                    loading, videoWidth, videoHeight, tracks, audioTrackIndex, subtitleTrackIndex, fallback, playbackUrl,
                    selectedChannelIndex, videoRendered, bufferPercent, subtitleText, view, playbackFailed,
                )
            )
            view.setOnErrorListener(
                SystemLivePlayerErrorListener(
                    index, selectedChannelIndex, online, retryable, playbackError, playbackRelay, playbackUrl, busy,
                    retryCount, statusText, loading,
                )
            )
            view.setVideoURI(Uri.parse(local))
        },
    )
    // The system tracks are filtered to the dialog's type, and the current choice is marked by its
    // track index.
    if (trackDialog.intValue != 0) {
        val type = trackDialog.intValue
        val chosen = if (type == C.TRACK_TYPE_AUDIO) audioTrackIndex else subtitleTrackIndex
        val list = tracks.value.filter { it.type == type }
        SystemTrackDialog(
            if (type == C.TRACK_TYPE_AUDIO) "Pistes audio" else "Sous-titres",
            ArrayList(list.map { "${it.language} · ${it.mime}" }),
            list.indexOfFirst { it.index == chosen.intValue },
            true,
            null,
            { i ->
                list.getOrNull(i)?.let { track ->
                    if (runCatching { playerState.value?.selectTrack(track.index) }.isSuccess) chosen.intValue = track.index
                }
                // The dialog closes on any choice, and the index is kept only if selectTrack
                // succeeded.
                trackDialog.intValue = 0
            },
            { trackDialog.intValue = 0 },
        )
    }
    // Subtitle text from the system player is drawn over the video at the bottom.
    subtitleText.value?.let {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Text(it, color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(48.dp))
        }
    }
}
