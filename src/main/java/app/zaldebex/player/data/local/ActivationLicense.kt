package app.zaldebex.player.data.local

/** The stored licence: its expiry and the server that granted it. */
data class ActivationLicense(
    val expiresAtMillis: Long,
    val serverUrl: String,
)
