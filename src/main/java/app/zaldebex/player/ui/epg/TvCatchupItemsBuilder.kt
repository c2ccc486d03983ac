/*
 * Fills a lazy list scope with one item per category. Each row's content is delegated to
 * CategoryItemContent, which gets the category streams, the selected stream id and the shared
 * selection holders.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zaldebex.player.CategoryItemContent
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupItemsBuilder(private val categories: List<Category>, private val categoryStreams: List<LiveStream>, private val selectedStreamId: Int?, private val selectedStreamState: MutableState<Boolean>, private val categoryIndex: MutableIntState, private val selectedCategoryId: MutableState<String?>, private val streamIndex: MutableIntState, private val liveTab: MutableState<Boolean>) : (LazyListScope) -> Unit {
    override fun invoke(content: LazyListScope) {
        // The count comes from categories.size, so an empty list adds no rows and every item index
        // is a valid position in categories.
        content.items(categories.size, itemContent = CategoryItemContent(categories, categoryStreams, selectedStreamId, selectedStreamState, categoryIndex, selectedCategoryId, streamIndex, liveTab))
    }
}
