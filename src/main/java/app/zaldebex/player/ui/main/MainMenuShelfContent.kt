/*
 * Supplies the lazy list's item content, since it serves as the list's `(LazyListScope) -> Unit`
 * builder. Each call walks the shelf entries and adds one lazy item apiece. Every item gets its
 * own MainMenuShelfItem, but all of them share the same selectedIndex state and onSelect callback.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

/** Emits one [MainMenuShelfItem] per shelf entry inside the enclosing lazy list. */
class MainMenuShelfContent(
    private val items: List<ShelfItem>,
    private val showTitle: Boolean,
    private val showSubtitle: Boolean,
    private val showBadge: Boolean,
    private val cardWidth: Dp,
    private val onSelect: (index: Int) -> Unit,
    private val selectedIndex: MutableState<Int>,
) : (LazyListScope) -> Unit {
    /**
     * An item's position in the list becomes its index, so the third entry is tracked and reported
     * as 2.
     */
    override fun invoke(content: LazyListScope) {
        // No key is passed to item, so items are identified by position, and an empty list adds
        // nothing.
        items.forEachIndexed { index, item ->
            content.item {
                // with() makes the new MainMenuShelfItem the receiver, so its LazyItemScope
                // extension Content can run with this item's scope.
                with(
                    MainMenuShelfItem(
                        item = item,
                        index = index,
                        showTitle = showTitle,
                        showSubtitle = showSubtitle,
                        showBadge = showBadge,
                        cardWidth = cardWidth,
                        onSelect = onSelect,
                        selectedIndex = selectedIndex,
                    )
                ) { Content() }
            }
        }
    }
}
