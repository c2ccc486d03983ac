package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Lazy list content: one item per entry of [rows]. */
class TvCatchupBrowserListContent(
    val rows: List<*>,
    val isEnabled: Boolean,
    val isExpanded: Boolean,
    val nowMillis: Long,
    val onRowAction: Function2<*, *, *>,
    val onRowSelected: Function1<*, *>,
    val rowState: MutableState<*>,
    val cursor: MutableIntState,
    val focusedIndex: MutableIntState,
    val onRowFocused: Function1<*, *>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        val list = rows
        // One lazy item per row; each row gets the whole list plus its index, and all rows share
        // the same cursor and focus states.
        scope.items(list.size) { index ->
            TvCatchupBrowserListRow(
                list, isEnabled, isExpanded, nowMillis, onRowAction, onRowSelected,
                rowState, cursor, focusedIndex, onRowFocused, index,
            )
        }
    }
}
