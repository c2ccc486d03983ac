/*
 * Renders the catchup browser body as a no-argument composable: a fixed heading, then one of three
 * views chosen from the constructor inputs and the liveTab holder. An empty category list shows
 * only a message. Otherwise liveTab.value picks between the category list and the stream list of
 * the selected category. Row content for both lazy lists comes from builder objects kept with
 * remember. The tab, category, index and stream-state holders are handed to those builders and to
 * the title tap action, so changes made through them drive what the next composition shows.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.StreamRowAction
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.CategoryTapAction
import app.zaldebex.player.ui.vod.onTap
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.MeasurePolicy

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupBrowserBody(private val categories: List<Category>, private val categoryListState: LazyListState, private val categoryStreams: List<LiveStream>, private val selectedStreamId: Int?, private val streamListState: LazyListState, private val streams: List<LiveStream>, private val onStreamSelected: (LiveStream) -> Unit, private val liveTab: MutableState<Boolean>, private val selectedStreamState: MutableState<Boolean>, private val categoryIndex: MutableIntState, private val selectedCategoryId: MutableState<String?>, private val streamIndex: MutableIntState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val liveTab2 = liveTab
        val selectedStreamState2 = selectedStreamState
        val streamIndex2 = streamIndex
        val selectedCategoryId2 = selectedCategoryId
        Column(Modifier.fillMaxSize().padding(14.dp)) {
            Text("RATTRAPAGE", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // The empty check runs before the liveTab test, so with no categories only the message
            // shows, whatever the tab holder says.
            if (categories.isEmpty()) {
                Text("Aucune chaîne avec rattrapage détectée.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (liveTab2.value) {
                // The title is looked up by id on each composition. If no category matches
                // selectedCategoryId, categoryName is null and the label is just the arrow and two
                // spaces.
                val selectedCategory: Category? = categories.firstOrNull { it.categoryId == selectedCategoryId2.value }
                val categoryName: String? = selectedCategory?.categoryName
                val categoryTitle: String = "‹  " + (categoryName ?: "")
                val primary: Color = MaterialTheme.colorScheme.primary
                val labelMedium: TextStyle = MaterialTheme.typography.labelMedium
                // Keyed only on categories, so the same tap action is reused while that list stays
                // equal. The holders it receives are not part of the key.
                val onCategoryTap: () -> Unit = remember(categories) {
                    CategoryTapAction(categories, selectedCategoryId2, categoryIndex, liveTab2)
                }
                Text(categoryTitle, modifier = Modifier.onTap(onCategoryTap), color = primary, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = labelMedium)
                Spacer(Modifier.height(6.dp))
                val spacing = Arrangement.spacedBy(5.dp)
                // Rebuilt when the streams, the selected id or the callback change.
                // selectedStreamState and streamIndex are not keys, so a change to their values
                // alone keeps the same builder.
                val streamRows: LazyListScope.() -> Unit = remember(streams, selectedStreamId, onStreamSelected) {
                    StreamRowAction(streams, selectedStreamId, onStreamSelected, selectedStreamState2, streamIndex2)
                }
                // The stream list and the category list take separate state parameters, so each
                // can keep its own scroll position when liveTab switches.
                LazyColumn(state = streamListState, verticalArrangement = spacing, content = streamRows)
            } else {
                Text("CATÉGORIES", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                val spacing = Arrangement.spacedBy(5.dp)
                // Keyed on categories, categoryStreams and selectedStreamId. The holders are
                // passed without being keys, as in the stream branch.
                val categoryItems: LazyListScope.() -> Unit = remember(categories, categoryStreams, selectedStreamId) {
                    TvCatchupItemsBuilder(categories, categoryStreams, selectedStreamId, selectedStreamState2, categoryIndex, selectedCategoryId2, streamIndex2, liveTab2)
                }
                LazyColumn(state = categoryListState, verticalArrangement = spacing, content = categoryItems)
            }
        }
    }
}
