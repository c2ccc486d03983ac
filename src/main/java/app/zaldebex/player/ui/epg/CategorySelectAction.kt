/*
 * Holds what a click on one category row needs. On invoke it writes this row's position into the
 * shared selection state. It then hands the category, the stream list and the other states to
 * tvCatchupBrowserOpenCategory.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream

// Click a category: store its index as the selected one, then open it.
internal class CategorySelectAction(
    private val index: Int,
    private val category: Category,
    private val selectedIndex: MutableIntState,
    private val items: List<LiveStream>,
    private val selectedState: MutableState<String?>,
    private val selectedId: Int?,
    private val indexState: MutableIntState,
    private val stateB: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Nothing guards either step, so clicking the row that is already selected stores the same
     * index and opens the category again.
     */
    override fun invoke() {
        selectedIndex.intValue = index
        tvCatchupBrowserOpenCategory(items, selectedState, selectedId, indexState, stateB, category)
    }
}
