/*
 * Holds one playlist's host login, optional live proxy URL, optional expiry and auto-activate
 * flag.
 */
package app.zaldebex.player.utils

data class ManagedPlaylistCredentials(
    val id: String,
    val name: String,
    val host: String,
    val username: String,
    val password: String,
    val liveStreamProxyBaseUrl: String?,
    val expiresAtMillis: Long?,
    val autoActivate: Boolean,
)
