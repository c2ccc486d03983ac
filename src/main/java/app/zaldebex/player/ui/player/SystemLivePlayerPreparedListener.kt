/*
 * Handles the prepared event for the system live player. It records track and size details, then
 * checks that some video track can be decoded on the device. Only after that check passes does it
 * install the remaining listeners and start the VideoView. Everything is gated on the channel
 * captured at construction still being selected, so a player prepared for an abandoned channel is
 * left untouched. When no decoder matches, control passes to onFallback instead. A failure to
 * start is surfaced as error state rather than thrown.
 */
package app.zaldebex.player.ui.player

import android.media.MediaCodecList
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.zaldebex.player.utils.DiagnosticReporter
import app.zaldebex.player.utils.DiagnosticReporter.Engine
import app.zaldebex.player.utils.DiagnosticReporter.Event
import kotlin.jvm.internal.Ref

class SystemLivePlayerPreparedListener(
    private val expectedIndex: Int,
    private val streamLoaded: Ref.BooleanRef,
    private val selectedChannelIndex: MutableIntState,
    private val hasVideoTrack: MutableState<Boolean?>,
    private val playerState: MutableState<MediaPlayer?>,
    private val errorMessage: MutableState<String?>,
    private val statusText: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val videoWidth: MutableIntState,
    private val videoHeight: MutableIntState,
    private val tracks: MutableState<List<SystemTrack>>,
    private val audioTrackIndex: MutableIntState,
    private val subtitleTrackIndex: MutableIntState,
    private val onFallback: State<(String?, Int) -> Unit>,
    private val playbackUrl: State<String?>,
    private val selectedIndex: MutableIntState,
    private val videoRenderingStarted: MutableState<Boolean>,
    private val bufferPercent: MutableIntState,
    private val subtitleText: MutableState<String?>,
    private val view: VideoView,
    private val playbackFailed: MutableState<Boolean>
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        if (expectedIndex != selectedChannelIndex.value) return
        DiagnosticReporter.event(Engine.SYSTEM, Event.PREPARED)
        // Stays null when the track list cannot be read, so unknown is kept distinct from a
        // confirmed absence of video.
        hasVideoTrack.value = runCatching {
            player.trackInfo.any { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO }
        }.getOrNull()
        // Written through a Ref so the constructing code can see that this stream reached the
        // prepared state.
        streamLoaded.element = true
        playerState.value = player
        errorMessage.value = null
        statusText.value = "Lecture"
        loading.value = false
        // Dimensions fall back to 0 if the player throws when queried.
        videoWidth.value = runCatching { player.videoWidth }.getOrDefault(0)
        videoHeight.value = runCatching { player.videoHeight }.getOrDefault(0)
        readTracks(tracks, audioTrackIndex, subtitleTrackIndex, player)
        Legacy5Playback.getEnabled()
        // Type 2 marks a video track; give up on this engine when no local decoder handles any of them.
        val videoTracks = tracks.value.filter { it.type == 2 && it.mime.isNotBlank() }
        // A failed codec query counts as decodable through getOrDefault(true), and no video tracks
        // at all also skips this branch. For example, a single track with mime video/hevc triggers
        // the fallback only if no non-encoder codec lists that type.
        if (videoTracks.isNotEmpty() &&
            videoTracks.none { track ->
                runCatching {
                    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                        !info.isEncoder && info.supportedTypes.any { it.equals(track.mime, ignoreCase = true) }
                    }
                }.getOrDefault(true)
            }
        ) {
            // Returning here leaves the info, buffering and timed-text listeners unset and the
            // view unstarted for this player.
            onFallback.value(playbackUrl.value, selectedIndex.value)
            return
        }
        // Every listener gets the same expectedIndex, so later callbacks from this player are
        // ignored once another channel is selected.
        player.setOnInfoListener(
            SystemLivePlayerInfoListener(
                expectedIndex = expectedIndex,
                player = player,
                selectedChannelIndex = selectedChannelIndex,
                loading = loading,
                statusText = statusText,
                tracks = tracks,
                audioTrackIndex = audioTrackIndex,
                subtitleTrackIndex = subtitleTrackIndex,
                videoRenderingStarted = videoRenderingStarted
            )
        )
        player.setOnBufferingUpdateListener(
            SystemLivePlayerBufferingListener(expectedIndex, selectedChannelIndex, bufferPercent)
        )
        player.setOnTimedTextListener(
            SystemLivePlayerTimedTextListener(expectedIndex, selectedChannelIndex, subtitleText)
        )
        // A start failure is logged with zero codes, and the flags set below let the UI show an
        // error instead of staying in a loading state.
        runCatching { view.start() }
            .onFailure { failure ->
                DiagnosticReporter.playbackError(Engine.SYSTEM, 0, 0, failure)
                playbackFailed.value = true
                errorMessage.value = "Impossible de démarrer le lecteur système."
                loading.value = false
            }
    }
}
