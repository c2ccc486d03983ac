/*
 * Captures the arguments of one PillButton call, so invoking this object composes the same button
 * again with the same label, click handler, modifier, icon and primary style.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.Composer

internal class PillButtonCall(
    private val label: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val icon: ImageVector?,
    private val primary: Boolean,
    private val flags: Int,
    private val flags1: Int,
) : @Composable () -> Unit { @Composable override fun invoke() {
        // The re-run PillButton gets the captured arguments; the flags are not needed by the
        // plain call.
        PillButton(label, onClick, modifier, icon, primary)
} }
