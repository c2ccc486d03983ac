package app.zaldebex.player.ui.player

import android.media.MediaFormat
import android.media.MediaPlayer
import androidx.media3.common.C
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SystemLivePlayerInfoListener(
    private val expectedIndex: Int,
    private val player: MediaPlayer,
    private val selectedChannelIndex: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val statusText: MutableState<String?>,
    private val tracks: MutableState<List<SystemTrack>>,
    private val audioTrackIndex: MutableIntState,
    private val subtitleTrackIndex: MutableIntState,
    private val videoRenderingStarted: MutableState<Boolean>
) : MediaPlayer.OnInfoListener {
    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Stale-channel events are dropped.
        if (expectedIndex != selectedChannelIndex.value) return false
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                loading.value = true
                statusText.value = "Mise en mémoire tampon"
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                loading.value = false
                statusText.value = "Lecture"
            }
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                videoRenderingStarted.value = true
                loading.value = false
                statusText.value = "Lecture"
            }
            MediaPlayer.MEDIA_INFO_METADATA_UPDATE ->
                readTracks(tracks, audioTrackIndex, subtitleTrackIndex, player)
        }
        return false
    }
}

class SystemLivePlayerTimedTextListener(
    private val expectedIndex: Int,
    private val selectedChannelIndex: MutableIntState,
    private val subtitleText: MutableState<String?>
) : MediaPlayer.OnTimedTextListener {
    override fun onTimedText(mp: MediaPlayer, text: android.media.TimedText?) {
        if (expectedIndex == selectedChannelIndex.value) subtitleText.value = text?.text
    }
}

/**
 * Reads the MediaPlayer tracks as [SystemTrack]s, typed with media3's C.TRACK_TYPE_* values
 * (1 audio, 2 video, 3 text), and the selected audio and subtitle tracks (-1 when none).
 */
fun readTracks(
    tracks: MutableState<List<SystemTrack>>,
    audioTrackIndex: MutableIntState,
    subtitleTrackIndex: MutableIntState,
    player: MediaPlayer
) {
    val infos = runCatching { player.trackInfo }.getOrNull() ?: return
    tracks.value = infos.mapIndexed { index, info ->
        val type = when (info.trackType) {
            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO -> C.TRACK_TYPE_VIDEO
            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO -> C.TRACK_TYPE_AUDIO
            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE -> C.TRACK_TYPE_TEXT
            else -> -1
        }
        val mime = runCatching { info.format?.getString(MediaFormat.KEY_MIME) }.getOrNull().orEmpty()
        SystemTrack(index, type, info.language ?: "und", mime)
    }
    audioTrackIndex.intValue = runCatching {
        player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
    }.getOrDefault(-1)
    subtitleTrackIndex.intValue = runCatching {
        player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
    }.getOrDefault(-1)
}
