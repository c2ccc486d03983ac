package app.zaldebex.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import kotlin.Unit

internal class WindowRecompose(
    private val kicker: String,
    private val title: String,
    private val onClose: () -> Unit,
    private val subtitle: String?,
    private val icon: ImageVector?,
    private val widthFraction: Dp,
    private val modifier: Modifier,
    private val header: ComposableLambdaImpl,
    private val footer: ComposableLambdaImpl,
    private val flags: Int,
    private val flags1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val composer = composer
        // Only the first flag word gets bit 0 before refresh. flags1 is handed to WindowC exactly
        // as captured, with all other arguments unchanged.
        val flags = updateChangedFlags(flags or 1)
        val flags1 = flags1
        WindowC(
            kicker,
            title,
            onClose,
            subtitle,
            icon,
            widthFraction,
            modifier,
            header,
            footer,
            composer,
            flags,
            flags1,
        )
    }
}
