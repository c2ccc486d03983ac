/*
 * Binds one programme and the catch-up settings into a click handler. invoke forwards them to
 * tvCatchupBrowserPlay, which takes the programme last.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState

import app.zaldebex.player.data.model.EpgProgram

// Play [program], if there is one.
internal class PlayProgramAction(
    private val program: EpgProgram?,
    private val onProgramSelected: (EpgProgram, Int) -> Unit, private val onPlayProgram: (EpgProgram) -> Unit,
    private val catchupEnabled: Boolean, private val archiveAvailable: Boolean, private val nowSeconds: Long,
    private val selectedDay: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val program = this.program
        // A null programme makes the click do nothing, so a row without a programme can still be
        // given this handler.
        if (program != null) {
            tvCatchupBrowserPlay(
                onProgramSelected,
                onPlayProgram,
                this.catchupEnabled,
                this.archiveAvailable,
                this.nowSeconds,
                this.selectedDay,
                program,
            )
        }
    }
}
