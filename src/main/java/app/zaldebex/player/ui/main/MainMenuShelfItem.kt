/*
 * Draws one shelf card linked to a selection state that all cards share. A card shows as selected
 * when selectedIndex equals its index. Gaining focus writes its index into that state, so the card
 * selected before is deselected. A click reports the index through onSelect.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

/** One shelf card wired with its focus tracking and click handling. */
class MainMenuShelfItem(
    private val item: ShelfItem,
    private val index: Int,
    private val showTitle: Boolean,
    private val showSubtitle: Boolean,
    private val showBadge: Boolean,
    private val cardWidth: Dp,
    private val onSelect: (index: Int) -> Unit,
    private val selectedIndex: MutableState<Int>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading the state here makes every card recompose whenever the selected index changes.
        val isSelected = selectedIndex.value == index
        // The callbacks are remembered, so ShelfCard gets the same lambdas across recompositions
        // until index, or onSelect for clicks, changes.
        ShelfCard(
            item = item,
            isSelected = isSelected,
            showTitle = showTitle,
            showSubtitle = showSubtitle,
            showBadge = showBadge,
            cardWidth = cardWidth,
            onFocus = remember(index) { { selectedIndex.value = index } },
            onClick = remember(onSelect, index) { { onSelect(index) } },
        )
    }
}
