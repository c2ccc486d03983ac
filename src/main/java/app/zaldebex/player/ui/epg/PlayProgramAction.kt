package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState

import app.zaldebex.player.data.model.EpgProgram

// Play [program], if there is one.
internal class PlayProgramAction(
    private val program: EpgProgram?,
    private val onPlay: (EpgProgram, Int) -> Unit, private val onError: (EpgProgram) -> Unit,
    private val catchupEnabled: Boolean, private val liveEnabled: Boolean, private val nowMillis: Long,
    private val playState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val program = this.program
        // With a null programme the click does nothing: no play and no error callback.
        if (program != null) {
            tvCatchupBrowserPlay(
                onPlay,
                onError,
                this.catchupEnabled,
                this.liveEnabled,
                this.nowMillis,
                this.playState,
                program,
            )
        }
    }
}
