package app.zaldebex.player.utils

/**
 * Résultat d'une tentative d'activation code automatique.
 */
sealed interface ActivationResult {
    /** L'activation a réussi. */
    data object Success : ActivationResult

    /**
     * L'activation a échoué.
     *
     * Deux cas de figure partagent cette variante et sont distingués par
     * [deniedByServer] :
     *
     * - `deniedByServer = true` : le SERVEUR a traité la demande et **refusé**.
     * - `deniedByServer = false` (défaut) : l'échec est **technique**.
     */
    data class Failure(
        val message: String,
        val deniedByServer: Boolean = false,
    ) : ActivationResult
}
