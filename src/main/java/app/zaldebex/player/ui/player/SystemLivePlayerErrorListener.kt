/*
 * Turns a MediaPlayer error into live-player state: a message, whether retry is offered, a status
 * label and the loading flag. The error is first classified from network availability and the
 * what/extra codes. The last provider status seen by the playback relay can then override that
 * result. Errors from a player whose channel is no longer selected change nothing.
 */
package app.zaldebex.player.ui.player

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.zaldebex.player.utils.DiagnosticReporter
import app.zaldebex.player.utils.DiagnosticReporter.Engine
import app.zaldebex.player.utils.ProviderLine
import app.zaldebex.player.utils.ProviderStreamGate

class SystemLivePlayerErrorListener(
    private val expectedIndex: Int,
    private val selectedChannelIndex: MutableIntState,
    private val online: State<Boolean>,
    private val retryable: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val playbackRelay: State<SystemPlaybackRelay?>,
    private val playbackUrl: State<String?>,
    private val busy: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val status: MutableState<String?>,
    private val loading: MutableState<Boolean>
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // expectedIndex is fixed at construction, so a late error from a player opened for an
        // earlier channel fails this check and leaves all state alone.
        if (expectedIndex == selectedChannelIndex.value) {
            DiagnosticReporter.playbackError(Engine.SYSTEM, what, extra)
            // An offline device is reported first whatever the codes, and a dead server is checked
            // on what before any extra code is looked at.
            val failure = when {
                !online.value -> SystemPlaybackFailure("Réseau indisponible. En attente de connexion.", true)
                what == MediaPlayer.MEDIA_ERROR_SERVER_DIED -> SystemPlaybackFailure("Le service de décodage Android s'est arrêté.", true)
                extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> SystemPlaybackFailure("Format ou codec non pris en charge par cette box.", false)
                extra == MediaPlayer.MEDIA_ERROR_MALFORMED -> SystemPlaybackFailure("Flux mal formé ou incompatible avec le décodeur système.", false)
                extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT -> SystemPlaybackFailure("Le serveur ne répond pas dans le délai prévu.", true)
                extra == MediaPlayer.MEDIA_ERROR_IO -> SystemPlaybackFailure("Connexion au flux interrompue : réseau, serveur ou HTTPS. La cause TLS n'est pas confirmée.", true)
                else -> SystemPlaybackFailure("Erreur du lecteur système ($what/$extra).", true)
            }
            retryable.value = failure.retryable
            errorMessage.value = failure.message
            // A missing relay yields 0, which still goes through the gate checks below; any branch
            // taken there overwrites the retryable flag and message chosen above.
            val providerStatus = playbackRelay.value?.lastProviderStatus ?: 0
            if (providerStatus == 429) {
                ProviderLine.markBlockedForUrl(playbackUrl.value.orEmpty())
                retryable.value = false
                // When no block deadline is stored for the URL, the message uses now plus
                // 86,400,000 ms, which is one day.
                errorMessage.value = ProviderLine.blockedMessage(
                    ProviderLine.blockedUntilForUrl(playbackUrl.value.orEmpty())
                        ?: (System.currentTimeMillis() + 86_400_000L)
                )
            } else if (ProviderStreamGate.isRefused(providerStatus)) {
                retryable.value = false
                errorMessage.value = "Le fournisseur refuse ce flux (code $providerStatus). Vérifiez l'abonnement de la playlist."
            } else if (ProviderStreamGate.isBusy(providerStatus)) {
                busy.value = true
                // Retry stays offered only while retryCount is 0 or 1; from 2 on, the busy error
                // is final.
                retryable.value = retryCount.value < 2
                errorMessage.value = "Connexion déjà utilisée sur cette playlist (code $providerStatus)."
            }
            status.value = "Erreur"
            loading.value = false
            // Returning true marks the error as handled, so MediaPlayer does not go on to call its
            // completion listener; the stale-channel path below returns true for the same reason.
            return true
        }
        return true
    }
}
