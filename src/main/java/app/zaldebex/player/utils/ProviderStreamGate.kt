package app.zaldebex.player.utils

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ProviderStreamGate {
    /** Codes HTTP par lesquels le fournisseur refuse le flux. */
    private val REFUSED = setOf(401, 403, 404, 405, 410, 451)

    /** Codes HTTP d'occupation temporaire. */
    private val BUSY = setOf(456, 458, 460, 503, 509, 512, 513)

    fun isRefused(code: Int): Boolean = code in REFUSED

    fun isBusy(code: Int): Boolean = code in BUSY

    /** Intervalle minimal entre la dernière libération d'un flux et l'ouverture suivante. */
    const val GRACE_MS = 400L
    /** Délai entre deux essais quand le fournisseur est occupé. */
    const val BUSY_RETRY_MS = 10_000L
    const val BUSY_MAX_RETRIES = 2

    @Volatile private var lastRelease = 0L

    private val closeRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val previewsMustClose: SharedFlow<Unit> = closeRequests

    /** Les entrées peuvent arriver depuis plusieurs dispatchers : section courte, pas de suspension dedans. */
    private val lock = Any()
    private var players = 0
    private var previews = 0

    /** Le lecteur a priorité sur tous les aperçus. Il ne suspend pas à l'entrée,
     *  mais demande la fermeture immédiate des aperçus encore ouverts. */
    fun playerOpening() {
        // previews is read under the same lock as the increment, so the decision matches the count
        // at entry.
        val dropPreviews = synchronized(lock) { players++; previews > 0 }
        // La fermeture des aperçus ouverts compte comme une libération dès ici.
        if (dropPreviews) lastRelease = SystemClock.elapsedRealtime()
        // The buffer of 4 lets tryEmit succeed without suspending. With no collector the signal is
        // lost, since replay is 0.
        closeRequests.tryEmit(Unit)
    }
    /**
     * The floor at 0 stops an unmatched close from making the count negative, which would let a
     * later open leave previews unblocked.
     */
    fun playerClosed() { synchronized(lock) { players = (players - 1).coerceAtLeast(0) }; lastRelease = SystemClock.elapsedRealtime() }

    /** L'aperçu attend qu'aucun lecteur ne soit ouvert, puis respecte l'intervalle [GRACE_MS]. */
    suspend fun awaitPreviewTurn() {
        // Polls every 150 ms, because nothing signals when players reaches 0.
        while (synchronized(lock) { players > 0 }) delay(150L)
        awaitTurn()
    }
    fun previewOpened() { synchronized(lock) { previews++ } }
    fun previewClosed() {
        synchronized(lock) { previews = (previews - 1).coerceAtLeast(0) }
        // La fermeture d'un aperçu compte comme une libération de flux.
        lastRelease = SystemClock.elapsedRealtime()
    }

    /** Note l'instant où un flux a été libéré. */
    fun streamClosed() { lastRelease = SystemClock.elapsedRealtime() }

    suspend fun awaitTurn() {
        // Release at 1000 and now at 1250 gives a 150 ms wait. A negative result means the
        // interval has already passed.
        val wait = lastRelease + GRACE_MS - SystemClock.elapsedRealtime()
        if (wait > 0) delay(wait)
    }
}
