/*
 * Draws a scrolling picker list whose highlighted row follows an index shared with the caller
 * through selectedIndex. Key handling in tvZone only changes that index. A LaunchedEffect keyed on
 * the index then scrolls the list to the new row, so moving and scrolling stay in step.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.requestFocusSafely
import app.zaldebex.player.ui.vod.tvZone

/**
 * The body of the picker window (WindowBodiesAndKeys kind 5): one line per entry of [list], the one at
 * [selectedIndex] highlighted. Up and Down move, OK hands the entry to [onSelect], Back calls
 * [onClose]. A key-to-label pair shows its label.
 */
class PickerListBody(
    private val list: List<*>,
    private val onSelect: (Any?) -> Unit,
    private val onClose: () -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedIndex: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val latch = remember { ConfirmLatch() }
        val listState = rememberLazyListState()
        // Keyed on Unit, so focus is requested once when the body enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { focusRequester.requestFocusSafely() }
        LaunchedEffect(selectedIndex.intValue) {
            // The range check skips scrolling for an empty list or for an index the list does not
            // hold.
            if (selectedIndex.intValue in list.indices) listState.animateScrollToItem(selectedIndex.intValue)
        }
        LazyColumn(
            Modifier.padding(vertical = 12.dp).tvZone(focusRequester, latch, {}, null, {
                // getOrNull makes OK do nothing for an index outside the list, and a null entry is
                // not handed on either.
                list.getOrNull(selectedIndex.intValue)?.let(onSelect)
            }) { key, _ ->
                when (key) {
                    Key.DirectionUp -> selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                    // Clamped to the last index, so with 3 entries Down at 2 stays 2. For an empty
                    // list lastIndex is -1, so the bound becomes 0.
                    Key.DirectionDown -> selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(list.lastIndex.coerceAtLeast(0))
                    Key.Back -> onClose()
                    else -> return@tvZone false
                }
                // Only Up, Down and Back reach this line and report true; every other key returns
                // false from the handler.
                true
            },
            state = listState,
        ) {
            itemsIndexed(list) { index, entry ->
                val active = index == selectedIndex.intValue
                // A Pair shows its second value. A Pair whose second is null falls back to the
                // pair's own toString, and any other entry shows its toString.
                Text(
                    (entry as? Pair<*, *>)?.second?.toString() ?: entry.toString(),
                    color = if (active) TvC.Ink else TvC.Text,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (active) Color.White else Color.Transparent)
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                )
            }
        }
    }
}
