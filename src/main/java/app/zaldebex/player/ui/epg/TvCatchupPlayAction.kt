package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import app.zaldebex.player.data.model.EpgProgram

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupPlayAction(private val playable: Boolean, private val program: EpgProgram?, private val onWatchLive: () -> Unit, private val detailsCursor: MutableIntState, private val onProgramSelected: (Any?, Any?) -> Unit, private val onPlayProgram: (Any?) -> Unit, private val catchupMode: Boolean, private val archiveAvailable: Boolean, private val nowSeconds: Long, private val selectedDay: MutableIntState) : () -> Unit {
    override fun invoke() {
        val state = selectedDay
        // Plays only when playable is set and the player state is 0. A null program then does
        // nothing, and every other case runs onWatchLive.
        if (playable && detailsCursor.intValue == 0) {
            if (program != null) {
                tvCatchupBrowserPlay(onProgramSelected, onPlayProgram, catchupMode, archiveAvailable, nowSeconds, state, program)
            }
        } else {
            onWatchLive()
        }
    }
}
