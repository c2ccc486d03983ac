/*
 * Stores the arguments of one TvWindow call in an object that can be run later as a composable
 * lambda, then replays that call each time it is invoked.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import kotlin.Unit
import androidx.compose.runtime.Composer

/**
 * The nine values before the two Int flags are passed to TvWindow positionally, in this declared
 * order, so reordering these parameters changes which TvWindow argument each value fills.
 */
internal class WindowCall(
    private val kicker: String,
    private val title: String,
    private val onClose: () -> Unit,
    private val subtitle: String?,
    private val icon: ImageVector?,
    private val panelWidth: Dp,
    private val modifier: Modifier,
    private val header: @Composable ColumnScope.() -> Unit,
    private val footer: @Composable RowScope.() -> Unit,
    private val flags: Int,
    private val flags1: Int,
) : @Composable () -> Unit {
    /**
     * Each invocation uses values fixed when the object was built, because the class has no
     * setters.
     */
    @Composable
    override fun invoke() {
        // The captured flags are not needed by the plain call; all other arguments are handed to
        // TvWindow unchanged.
        TvWindow(
            kicker,
            title,
            onClose,
            subtitle,
            icon,
            panelWidth,
            modifier,
            header,
            footer,
        )
    }
}
