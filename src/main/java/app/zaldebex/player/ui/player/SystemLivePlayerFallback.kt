/*
 * Suspending checks that call onPlaybackFailed to hand playback elsewhere, passing the URL and
 * channel index as they stand after the wait.
 */
package app.zaldebex.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun awaitVideoRenderedFallback(
    videoRendered: State<Boolean>,
    hasVideoTrack: State<Boolean?>,
    onPlaybackFailed: State<(String?, Int) -> Unit>,
    playbackUrl: State<String?>,
    selectedChannelIndex: MutableIntState
) {
    if (videoRendered.value) return
    Legacy5Playback.getEnabled()
    delay(15_000L)
    // Only an explicit false skips the fallback; a null track state is treated as possibly having
    // video.
    if (hasVideoTrack.value == false) return
    onPlaybackFailed.value(playbackUrl.value, selectedChannelIndex.value)
}

internal suspend fun awaitPlaybackUrlFallback(
    videoRendered: State<String?>,
    hasVideoTrack: State<Boolean>,
    onPlaybackFailed: State<(String?, Int) -> Unit>,
    playbackUrl: State<String?>,
    selectedChannelIndex: MutableIntState
) {
    // With no value in videoRendered there is nothing to check; otherwise the fallback fires after
    // 500 ms, and only if hasVideoTrack is true at that moment.
    if (videoRendered.value == null) return
    delay(500)
    if (hasVideoTrack.value) {
        onPlaybackFailed.value(playbackUrl.value, selectedChannelIndex.value)
    }
}
