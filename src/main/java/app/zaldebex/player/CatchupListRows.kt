/*
 * Builds the rows of the catch-up list's two columns, categories and channels, as function objects
 * that a lazy list calls. Both kinds of row share MutableState and MutableIntState holders with
 * their screen. listFocused together with a cursor index decides which row shows the focus mark. A
 * click writes the cursor before it passes the choice on, so the mark follows the click. A
 * category row is marked selected by finding the selected channel's category in the full stream
 * list, not by the category cursor.
 */
package app.zaldebex.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.epg.CategorySelectAction
import app.zaldebex.player.ui.epg.CursorRow

/** The catch-up list's channel rows: a click moves the cursor there and selects the channel. */
class StreamRowAction(
    private val categoryStreams: List<LiveStream>,
    private val selectedStreamId: Int?,
    private val onSelectStream: (LiveStream) -> Unit,
    private val listFocused: MutableState<Boolean>,
    private val channelCursor: MutableIntState,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // index is the row's position in categoryStreams, the same number channelCursor stores. An
        // empty list emits no rows, and the cursor then points at no row.
        scope.itemsIndexed(categoryStreams) { index, stream ->
            CursorRow(
                focused = listFocused.value && index == channelCursor.intValue,
                selected = stream.streamId == selectedStreamId,
                onClick = {
                    channelCursor.intValue = index
                    onSelectStream(stream)
                },
            ) {
                // A long name is cut to one line with an ellipsis, so each row stays a single
                // line.
                Text(stream.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** One row of the catch-up list's categories, marked when it holds the selected channel. */
class CategoryItemContent(
    private val categories: List<Category>,
    private val streams: List<LiveStream>,
    private val selectedStreamId: Int?,
    private val listFocused: MutableState<Boolean>,
    private val categoryCursor: MutableIntState,
    private val selectedCategoryId: MutableState<String?>,
    private val channelCursor: MutableIntState,
    private val showChannels: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = categories[index]
        // When selectedStreamId is null or matches no stream, currentCategoryId is null and no
        // category row is marked selected. The lookup scans all streams each time a row composes.
        val currentCategoryId = streams.firstOrNull { it.streamId == selectedStreamId }?.categoryId
        CursorRow(
            focused = listFocused.value && index == categoryCursor.intValue,
            selected = category.categoryId == currentCategoryId,
            onClick = CategorySelectAction(
                index, category, categoryCursor, streams, selectedCategoryId, selectedStreamId, channelCursor, showChannels,
            ),
        ) {
            Text(category.categoryName, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
