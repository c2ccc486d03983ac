/*
 * Click handler for one programme row. It moves programCursor to this row through
 * tvCatchupBrowserSetIndex, then plays through tvCatchupBrowserPlay. The programme is non-null, so
 * unlike PlayProgramAction the play call always runs.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState

import app.zaldebex.player.data.model.EpgProgram

// Store the tapped row's index, then play the tapped programme.
internal class TvCatchupSelectAndPlayAction(
    private val index: Int, private val program: EpgProgram, private val programCursor: MutableIntState,
    private val onProgramSelected: (EpgProgram, Int) -> Unit, private val onPlayProgram: (EpgProgram) -> Unit,
    private val catchupEnabled: Boolean, private val archiveAvailable: Boolean, private val nowSeconds: Long,
    private val selectedDay: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The cursor is set first, so it moves even if the play call that follows throws.
        tvCatchupBrowserSetIndex(index, programCursor)
        tvCatchupBrowserPlay(onProgramSelected, onPlayProgram, catchupEnabled, archiveAvailable, nowSeconds, selectedDay, program)
    }
}
