/*
 * Wraps the return-to-categories step as a no-argument function. It holds the caller's category
 * list and state holders, so it fits any () -> Unit parameter.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.epg.backToCategories

/** The catch-up list's channel header, tapped: back to the categories. */
class CategoryTapAction(
    private val categories: List<Category>,
    private val selectedCategoryId: MutableState<String?>,
    private val categoryCursor: MutableIntState,
    private val showChannels: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = backToCategories(categories, selectedCategoryId, categoryCursor, showChannels)
}
