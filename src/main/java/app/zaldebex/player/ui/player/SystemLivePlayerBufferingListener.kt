/*
 * Forwards MediaPlayer buffering progress into Compose state, clamped to 0–100, but only while the
 * channel this listener was built for is still the selected one.
 */
package app.zaldebex.player.ui.player

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState

class SystemLivePlayerBufferingListener(
    private val expectedIndex: Int,
    private val selectedChannelIndex: MutableIntState,
    private val bufferPercent: MutableIntState
) : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(player: MediaPlayer, percent: Int) {
        if (expectedIndex == selectedChannelIndex.value) bufferPercent.value = percent.coerceIn(0, 100)
    }
}
