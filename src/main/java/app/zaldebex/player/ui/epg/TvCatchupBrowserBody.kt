package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.StreamRowAction
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.CategoryTapAction
import app.zaldebex.player.ui.vod.onTap

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupBrowserBody(private val categories: List<Category>, private val categoryListState: LazyListState, private val categoryStreams: List<LiveStream>, private val selectedStreamId: Int?, private val streamListState: LazyListState, private val streams: List<LiveStream>, private val onStreamSelected: (LiveStream) -> Unit, private val liveTab: MutableState<Boolean>, private val selectedStreamState: MutableState<LiveStream?>, private val categoryIndex: MutableIntState, private val selectedCategoryId: MutableState<String?>, private val streamIndex: MutableIntState) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val composer2: Composer = composer
        val dirty: Int = changed
        // Skips only when the low two bits of changed equal 2, meaning no parameter changed, and
        // the composer allows skipping.
        if ((dirty and 3) != 2 || !composer2.skipping) {
            val liveTab2 = liveTab
            val selectedStreamState2 = selectedStreamState
            val streamIndex2 = streamIndex
            val selectedCategoryId2 = selectedCategoryId
            // This is an inline Column with fillMaxSize and 14dp padding. The groups and the node
            // opened below are closed in reverse order by the end calls at the bottom, so adding
            // or removing a start call needs a matching end call.
            val modifier: Modifier = Modifier.fillMaxSize().padding(14.dp)
            composer2.startReplaceableGroup(-483455358)
            val columnMeasurePolicy: MeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer2, 0)
            composer2.startReplaceableGroup(-1323940314)
            val currentCompositeKeyHash: Int = composer2.compoundKeyHash
            val currentCompositionLocalMap: CompositionLocalMap = composer2.currentCompositionLocalMap
            val factory: () -> ComposeUiNode = ComposeUiNode.Constructor
            val materialized = modifierMaterializerOf(modifier)
            composer2.startReusableNode()
            if (composer2.inserting) {
                composer2.createNode(factory)
            } else {
                composer2.useNode()
            }
            Updater<ComposeUiNode>(composer2).set(columnMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer2).set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val block: ComposeUiNode.(Int) -> Unit = ComposeUiNode.SetCompositeKeyHash
            // The composite key hash is pushed to the node only on insert, or when it differs from
            // the remembered one.
            if (composer2.inserting || composer2.rememberedValue() != currentCompositeKeyHash) {
                composer2.updateRememberedValue(currentCompositeKeyHash)
                composer2.apply(currentCompositeKeyHash, block)
            }
            materialized.invoke(SkippableUpdater<ComposeUiNode>(composer2), composer2, 0)
            composer2.startReplaceableGroup(2058660585)
            Text("RATTRAPAGE", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // With no categories, only the message is shown and neither list is composed.
            if (categories.isEmpty()) {
                composer2.startReplaceableGroup(-72031043)
                Text("Aucune chaîne avec rattrapage détectée.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                composer2.endReplaceableGroup()
            } else if (liveTab2.value) {
                composer2.startReplaceableGroup(2063620499)
                // If selectedCategoryId matches no category, the header shows only the arrow.
                val selectedCategory: Category? = categories.firstOrNull { it.categoryId == selectedCategoryId2.value }
                val categoryName: String? = selectedCategory?.categoryName
                val categoryTitle: String = "‹  " + (categoryName ?: "")
                val primary: Color = MaterialTheme.colorScheme.primary
                val labelMedium: TextStyle = MaterialTheme.typography.labelMedium
                composer2.startReplaceableGroup(-1224400529)
                // The tap action is rebuilt only when a different categories instance arrives. The
                // state holders it captures are read when it runs, so their value changes need no
                // rebuild.
                val categoriesChanged: Boolean = composer2.changedInstance(categories)
                var rememberedTap: Any? = composer2.rememberedValue()
                if (categoriesChanged || rememberedTap === Composer.Empty) {
                    val value = CategoryTapAction(categories, selectedCategoryId2, categoryIndex, liveTab2)
                    composer2.updateRememberedValue(value)
                    rememberedTap = value
                }
                val onCategoryTap = rememberedTap as () -> Unit
                composer2.endReplaceableGroup()
                Text(categoryTitle, modifier = Modifier.onTap(onCategoryTap), color = primary, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = labelMedium)
                Spacer(Modifier.height(6.dp))
                val spacing = Arrangement.spacedBy(5.dp)
                composer2.startReplaceableGroup(-1224400529)
                // Stream rows are rebuilt when the streams list, the selected id or the callback
                // changes. Otherwise the remembered builder is reused, which keeps LazyColumn from
                // seeing new content on every recomposition.
                val streamsChanged: Boolean = composer2.changedInstance(streams) or composer2.changed(selectedStreamId) or composer2.changed(onStreamSelected)
                var rememberedRows: Any? = composer2.rememberedValue()
                if (streamsChanged || rememberedRows === Composer.Empty) {
                    val value = StreamRowAction(streams, selectedStreamId, onStreamSelected, selectedStreamState2, streamIndex2)
                    composer2.updateRememberedValue(value)
                    rememberedRows = value
                }
                val streamRows = rememberedRows as LazyListScope.() -> Unit
                composer2.endReplaceableGroup()
                // The streams use streamListState and the categories use categoryListState, so
                // each list keeps its own scroll position across tab switches.
                LazyColumn(state = streamListState, verticalArrangement = spacing, content = streamRows)
                composer2.endReplaceableGroup()
            } else {
                composer2.startReplaceableGroup(2062188175)
                Text("CATÉGORIES", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                val spacing = Arrangement.spacedBy(5.dp)
                composer2.startReplaceableGroup(-1224400529)
                // Category items are rebuilt when the categories, categoryStreams or the selected
                // id change. Edits to the captured states alone reuse the remembered builder.
                val itemsChanged: Boolean = composer2.changedInstance(categories) or composer2.changedInstance(categoryStreams) or composer2.changed(selectedStreamId)
                var rememberedItems: Any? = composer2.rememberedValue()
                if (itemsChanged || rememberedItems === Composer.Empty) {
                    val value = TvCatchupItemsBuilder(categories, categoryStreams, selectedStreamId, selectedStreamState2, categoryIndex, selectedCategoryId2, streamIndex2, liveTab2)
                    composer2.updateRememberedValue(value)
                    rememberedItems = value
                }
                val categoryItems = rememberedItems as LazyListScope.() -> Unit
                composer2.endReplaceableGroup()
                LazyColumn(state = categoryListState, verticalArrangement = spacing, content = categoryItems)
                composer2.endReplaceableGroup()
            }
            // These close the branch-wrapping group, the Column content group, the node, and the
            // two groups opened at the top, in that order.
            composer2.endReplaceableGroup()
            composer2.endNode()
            composer2.endReplaceableGroup()
            composer2.endReplaceableGroup()
        } else {
            composer2.skipToGroupEnd()
        }
    }
}
