/*
 * Is either Success, holding playlists and locked playlist IDs, or Failure, holding a message.
 */
package app.zaldebex.player.utils

sealed interface ManagedPlaylistResult {
    data class Success(
        val playlists: List<ManagedPlaylistCredentials>,
        val lockedPlaylistIds: List<String>,
    ) : ManagedPlaylistResult

    data class Failure(val message: String) : ManagedPlaylistResult
}
