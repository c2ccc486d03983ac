/*
 * Captures a CursorRow call's arguments in one object so the same row can be drawn again from a
 * stored lambda. On invoke the arguments pass through unchanged, apart from the height.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function2

// Re-emits [CursorRow] with the stored arguments when its scope recomposes.
internal class BoundCursorRow(
    private val isSelected: Boolean,
    private val isFocused: Boolean,
    private val height: Float,
    private val onClick: () -> Unit,
    private val content: @Composable RowScope.() -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The height is held as a raw Float and wrapped back into Dp here, so 48f is drawn as
        // 48.dp.
        CursorRow(isSelected, isFocused, Dp(height), onClick, content)
    }
}
