/*
 * Pairs a license's active flag with an optional expiry in milliseconds.
 */
package app.zaldebex.player.utils

data class LicenseAccess(
    val isActive: Boolean,
    val expiresAtMillis: Long?,
)
