package app.zaldebex.player.utils

import app.zaldebex.player.data.local.ActivationLicense

/**
 * Résultat d'une tentative d'activation code automatique.
 */
sealed interface ActivationResult {
    /** L'activation a réussi. */
    data class Success(val license: ActivationLicense) : ActivationResult

    /**
     * L'activation a échoué.
     *
     * Deux cas de figure partagent cette variante et sont distingués par
     * [licenseRejected] :
     *
     * - `licenseRejected = true` : le SERVEUR a traité la demande et **refusé**.
     * - `licenseRejected = false` (défaut) : l'échec est **technique**.
     */
    data class Failure(
        val message: String,
        val licenseRejected: Boolean = false,
    ) : ActivationResult
}
