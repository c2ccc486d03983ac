/*
 * Receives Media3 ExoPlayer callbacks and mirrors them into Compose state held by the player
 * screen: tracks, video size, the playing flag, the channel-switch flag, end-of-playback handling
 * and error text. Most callbacks are empty, and the real logic sits in onPlaybackStateChanged and
 * onPlayerError. Errors are sorted in a fixed order: decode failures, then an HTTP code taken from
 * the cause chain (429, provider refusal, busy slot), then generic retries. This class never
 * reloads the player; it only sets pendingRetryDelayMs and bumps automaticRetryCount, which the
 * busy and generic branches share.
 */
package app.zaldebex.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer

import app.zaldebex.player.utils.DiagnosticReporter
import app.zaldebex.player.utils.ProviderLine
import app.zaldebex.player.utils.ProviderStreamGate

// Listener lecteur Media3 (erreurs, reconnexion)
class PlayerScreenPlayerListener(
    private val videoSize: MutableState<VideoSize>,
    private val tracks: MutableState<Tracks?>,
    private val exoPlayer: ExoPlayer,
    private val isLive: Boolean,
    private val isLiveChannelSwitching: MutableState<Boolean>,
    private val resumePositionMs: MutableLongState,
    private val playbackError: MutableState<String?>,
    private val playbackUrl: MutableState<String?>,
    private val automaticRetryCount: MutableIntState,
    private val pendingRetryDelayMs: MutableLongState,
    private val currentOnLivePlaybackFailed: State<() -> Unit>,
    private val playerIsPlaying: MutableState<Boolean>,
    private val onPlaybackEnded: () -> Boolean,
    private val hasHandledPlaybackEnd: MutableState<Boolean>,
    private val currentNextEpisodeEnabled: State<Boolean>,
    private val nextEpisodePhase: MutableIntState,
    private val showPlayerControls: MutableState<Boolean>
) : Player.Listener {

    // Le flux s'est lancé : trace l'événement et cache l'erreur.
    private fun onStreamReady() {
        // Reached through onIsPlayingChanged(true), so each start or resume logs the event and
        // clears any error text, including after a retry succeeds.
        DiagnosticReporter.event(DiagnosticReporter.Engine.EXO, DiagnosticReporter.Event.PLAYING)
        playbackError.value = null
        return
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Both an idle player and a ready one end a live channel switch, while buffering keeps the
        // flag set.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_READY) {
            isLiveChannelSwitching.value = false
        }
        // hasHandledPlaybackEnd makes the end logic run once, until the flag is set back to false,
        // and repeated ENDED reports are ignored.
        if (playbackState == Player.STATE_ENDED && !hasHandledPlaybackEnd.value) {
            hasHandledPlaybackEnd.value = true
            // Prochain épisode (série) : l'overlay lit cette phase pour s'afficher / se fermer.
            if (currentNextEpisodeEnabled.value) {
                val phase = nextEpisodePhase.intValue
                // Phase -1 is left as is. Any other phase jumps to 2, and the return skips
                // onPlaybackEnded and the controls, leaving the overlay in charge.
                if (phase != -1) {
                    nextEpisodePhase.intValue = 2
                    return
                }
            }
            // Fin non prise en charge par le callback : on réaffiche les contrôles
            if (!onPlaybackEnded()) {
                showPlayerControls.value = true
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playerIsPlaying.value = isPlaying
        if (isPlaying) onStreamReady()
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {}

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

    override fun onCues(cueGroup: CueGroup) {}

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onMetadata(metadata: Metadata) {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    override fun onPlayerError(error: PlaybackException) {
        DiagnosticReporter.playbackError(
            DiagnosticReporter.Engine.EXO,
            error.errorCode,
            throwable = error
        )
        isLiveChannelSwitching.value = false
        // Saves the position only when it is positive, so a zero position never overwrites an
        // earlier saved value.
        if (exoPlayer.currentPosition > 0) {
            resumePositionMs.longValue = exoPlayer.currentPosition
        }

        Legacy5Playback.getEnabled()

        // Erreurs de décodage (codes 4000–4999) : message dédié selon que la piste
        // en cause est audio ou vidéo, sans retry.
        val decodeError: String? =
            when (error.errorCode) {
                in 4000..4999 ->
                    (error as? androidx.media3.exoplayer.ExoPlaybackException)
                        ?.rendererFormat?.sampleMimeType?.let { mime ->
                            if (androidx.media3.common.MimeTypes.isAudio(mime)) {
                                "Le son de ce contenu utilise un format que cette box ne sait " +
                                    "pas décoder. Choisissez une autre version."
                            } else null
                        }
                        ?: "La vidéo n’a pas pu être décodée par cette TV (flux RAW 4:2:2, 10 bits ou MPEG-2, ou décodeur occupé). Choisissez une autre version ; si aucune vidéo ne passe, éteignez puis rallumez la TV."

                else -> null
            }
        // Decode failures stop here without touching the retry counter or delay.
        if (decodeError != null) {
            playbackError.value = decodeError
            return
        }

        // Remonte la chaîne des causes pour trouver un code HTTP typé
        val httpCode = run {
            // Walks at most 8 throwables (the error and up to 7 causes), so a long or cyclic chain
            // cannot loop forever. It returns 0 when no InvalidResponseCodeException is found.
            var t: Throwable? = error
            var depth = 0
            while (t != null && depth < 8) {
                if (t is androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
                    return@run t.responseCode
                }
                t = t.cause
                depth++
            }
            0
        }

        // 429 : ligne bloquée pour cette URL, par défaut pendant 24 h
        if (httpCode == 429) {
            ProviderLine.markBlockedForUrl(playbackUrl.value.orEmpty())
            // If blockedUntilForUrl returns null, the message uses the current time plus
            // 86,400,000 ms, which is 24 h.
            val until = ProviderLine.blockedUntilForUrl(playbackUrl.value.orEmpty())
                ?: (System.currentTimeMillis() + 86_400_000L)
            playbackError.value = ProviderLine.blockedMessage(until)
            return
        }

        // Refus du fournisseur → pas de retry
        if (ProviderStreamGate.isRefused(httpCode)) {
            playbackError.value =
                "Le fournisseur refuse ce flux (code $httpCode). Vérifiez l'abonnement de la playlist."
            return
        }

        // Slot transitoirement saturé : retry court
        if (ProviderStreamGate.isBusy(httpCode)) {
            // A busy slot gets at most two 10 s retries. Because the counter is shared, a later
            // generic error after two busy retries (count 2) still gets one retry before the final
            // message.
            if (automaticRetryCount.intValue < 2) {
                pendingRetryDelayMs.longValue = 10_000L
                automaticRetryCount.intValue++
                playbackError.value = null
            } else {
                playbackError.value =
                    "Connexion déjà utilisée sur cette playlist (code $httpCode)." +
                    " Fermez l'autre lecture puis réessayez."
            }
            return
        }

        // Retry automatique : programme le délai et incrémente le compteur
        if (automaticRetryCount.intValue < 3) {
            // RETRY_DELAYS_MS is indexed by the count before it is incremented, so it needs
            // entries 0 to 2. For example, the first failure uses index 0 and leaves the count at
            // 1. Clearing playbackError hides the message while the retry waits.
            pendingRetryDelayMs.longValue = RETRY_DELAYS_MS[automaticRetryCount.intValue]
            automaticRetryCount.intValue++
            playbackError.value = null
            return
        }

        // Reached once the count is 3 or more. On a live stream the failure callback runs after
        // the message is set, and reading State.value picks up the latest lambda.
        playbackError.value = "Lecture impossible. Vérifiez votre connexion ou réessayez."
        if (isLive) {
            currentOnLivePlaybackFailed.value()
        }
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {}

    override fun onRenderedFirstFrame() {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}

    override fun onTracksChanged(tracks: Tracks) {
        // Each new Tracks snapshot replaces the previous one in shared state, and
        // onVideoSizeChanged does the same for the video size.
        this.tracks.value = tracks
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        this.videoSize.value = videoSize
    }

    override fun onVolumeChanged(volume: Float) {}

    override fun onCues(cues: List<Cue>) {}
}
