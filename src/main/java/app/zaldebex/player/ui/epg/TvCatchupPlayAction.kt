package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import app.zaldebex.player.data.model.EpgProgram

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupPlayAction(private val autoPlay: Boolean, private val program: EpgProgram?, private val onFallback: () -> Unit, private val playerState: MutableIntState, private val onPlay: (Any?, Any?) -> Unit, private val onError: (Any?) -> Unit, private val flagA: Boolean, private val flagB: Boolean, private val offset: Long, private val sourceState: MutableIntState) : () -> Unit {
    override fun invoke() {
        val state = sourceState
        // Plays only when autoPlay is set and the player state is 0. A null program then does
        // nothing, and every other case runs onFallback.
        if (autoPlay && playerState.intValue == 0) {
            if (program != null) {
                tvCatchupBrowserPlay(onPlay, onError, flagA, flagB, offset, state, program)
            }
        } else {
            onFallback()
        }
    }
}
