/*
 * Wraps a row's cells in a fixed Row layout, so callers supply only the cells and the vertical
 * padding. invoke runs content in the Row's RowScope, which lets cells use Row-only modifiers such
 * as weight.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

// A row padded 12 dp horizontally and [verticalPadding] vertically, with 8 dp between cells, vertically centred.
internal class PaddedRowContent(private val verticalPadding: Dp, private val content: @Composable RowScope.() -> Unit) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // spacedBy puts 8 dp only between cells, so three cells get two gaps and none at the
        // edges. The 12 dp side padding is fixed for every caller.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = verticalPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}
