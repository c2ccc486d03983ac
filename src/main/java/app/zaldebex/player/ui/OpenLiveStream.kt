/*
 * Hands a requested live URL to the player only after the provider gate lets it through, and only
 * if no newer request replaced it in the meantime.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import app.zaldebex.player.utils.ProviderStreamGate
import kotlinx.coroutines.CancellationException

/**
 * Opens the live stream [url] on [player] once the provider's grace interval after the previous
 * stream has passed. The switch flag is cleared by the player listener on READY or IDLE, or here
 * when the switch is cancelled or fails; the request stays set so the same URL is not reopened.
 */
suspend fun openLiveStream(
    url: String,
    channelSwitchRequest: MutableState<String?>,
    channelSwitching: MutableState<Boolean>,
    videoUrl: MutableState<String?>,
    player: ExoPlayer,
) {
    try {
        // Suspends, so channelSwitchRequest may change before this returns; the check below
        // depends on that.
        ProviderStreamGate.awaitTurn()
        // A newer request replaced this one while waiting.
        if (channelSwitchRequest.value != url) return
        videoUrl.value = url
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    } catch (e: CancellationException) {
        // The flag is left alone when a newer request owns it, and rethrowing lets the
        // cancellation reach the caller.
        if (channelSwitchRequest.value == url) channelSwitching.value = false
        throw e
    } catch (e: Exception) {
        // Unlike cancellation, any other failure also clears the request.
        channelSwitchRequest.value = null
        channelSwitching.value = false
    }
}
