package app.zaldebex.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class PillButtonRecompose(
    private val label: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val icon: ImageVector?,
    private val enabled: Boolean,
    private val flags: Int,
    private val flags1: Int,
) : Function2<Composer, Int, Unit> { override fun invoke(composer: Composer, changed: Int) {
        // Bit 0 is forced on before the captured flags are refreshed, so the re-run PillButtonC
        // does not treat the call as fully unchanged. flags1 passes through as captured.
        val flags = updateChangedFlags(flags or 1)
        val flags1 = flags1
        PillButtonC(label, onClick, modifier, icon, enabled, composer, flags, flags1)
} }
