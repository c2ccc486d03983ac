/*
 * Supplies a lazy list's body as a function value, turning each entry of rows into one item
 * rendered by a TvCatchupProgramItem. Every item gets the same callbacks and the same shared
 * rowState, cursor and focusedIndex states.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zaldebex.player.data.model.EpgProgram

/** Lazy list content: one item per entry of [rows]. */
class TvCatchupBrowserListContent(
    val rows: List<EpgProgram>,
    val isEnabled: Boolean,
    val isExpanded: Boolean,
    val nowMillis: Long,
    val onRowAction: (EpgProgram, Int) -> Unit,
    val onRowSelected: (EpgProgram) -> Unit,
    val rowState: MutableState<Boolean>,
    val cursor: MutableIntState,
    val focusedIndex: MutableIntState,
    val onRowFocused: (String) -> String,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        val list = rows
        // Items are declared by count with no key, so they are tracked by position. Each item
        // builds its own TvCatchupProgramItem and passes it the whole list plus its index.
        scope.items(list.size) { index ->
            TvCatchupProgramItem(
                list, isEnabled, isExpanded, nowMillis, onRowAction, onRowSelected,
                rowState, cursor, focusedIndex, onRowFocused,
            ).invoke(this, index)
        }
    }
}
