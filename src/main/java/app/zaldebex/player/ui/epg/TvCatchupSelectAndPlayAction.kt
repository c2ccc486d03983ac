package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState

import app.zaldebex.player.data.model.EpgProgram

// Store the tapped row's index, then play the tapped programme.
internal class TvCatchupSelectAndPlayAction(
    private val index: Int, private val program: EpgProgram, private val indexState: MutableIntState,
    private val onPlay: (EpgProgram, Int) -> Unit, private val onError: (EpgProgram) -> Unit,
    private val catchupEnabled: Boolean, private val liveEnabled: Boolean, private val nowMillis: Long,
    private val playState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The index is stored first, so the tapped row is already recorded as selected before any
        // play or error callback runs.
        tvCatchupBrowserSetIndex(index, indexState)
        tvCatchupBrowserPlay(onPlay, onError, catchupEnabled, liveEnabled, nowMillis, playState, program)
    }
}
