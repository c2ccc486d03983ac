/*
 * Sizes the guide's lazy column to a whole number of rows from the space a BoxWithConstraints
 * offers, and fills it with the row content built by GuideGridRows. It is invoked with the box
 * scope, the composer and change bits. When the scope is unchanged and skipping is allowed, the
 * previous output stands. The row content is kept in the composer's slot and rebuilt only when a
 * compared capture changes. listState drives the column's scrolling.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.EpgProgram

// Guide content: a lazy column whose height fits a whole number of 50dp row slots.
class GuideGridColumn(
    val listState: LazyListState,
    val channels: List<*>,
    val epgMap: Map<*, *>,
    val nowState: MutableLongState,
    val channelIndex: Int,
    val program: EpgProgram?,
    val cleanText: Function1<*, *>,
    val isReminderSet: Function2<*, *, *>,
    val windowStartState: MutableLongState,
    val zoneState: MutableState<*>
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int
    ) {
        // If the caller has not already recorded whether scope changed (low two bits zero),
        // compare it here: 4 means changed, 2 means unchanged.
        val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
        // Skip only when scope is known to be unchanged and the composer allows skipping.
        // Otherwise the whole body runs again.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            // Skipping leaves the column emitted last time in place, height and content included.
            composer.skipToGroupEnd()
        } else {
            // Each slot takes 50dp including the 6dp gap; always show at least one row.
            val fitted = ((scope.maxHeight.value + 6.0f) / 50.0f).toInt()
            // Very little room still yields one row. For example, 30dp gives (30 + 6) / 50 = 0,
            // raised to 1, with a 44dp height.
            val maxRows = if (fitted < 1) 1 else fitted
            // This 6dp gap must match the 6 in the slot arithmetic, or the height no longer fits
            // whole rows.
            val arrangement = Arrangement.spacedBy(6.dp)
            // The last row has no trailing gap, so the height is maxRows * 50 - 6. For example,
            // 344dp of room gives (344 + 6) / 50 = 7 rows and a height of 7 * 50 - 6 = 344dp.
            val modifier = Modifier.fillMaxWidth(1.0f).height(Dp(
                (maxRows * 50 - 6).toFloat()
            ))
            composer.startReplaceableGroup(-1224400529)
            // The list content is rebuilt only when one of these captures changes. windowStartState,
            // zoneState and listState are not compared, so the remembered content keeps the
            // instances it was built with.
            val invalid = composer.changedInstance(channels) or
                composer.changedInstance(epgMap) or
                composer.changed(nowState) or
                composer.changed(channelIndex) or
                composer.changed(program) or
                composer.changed(cleanText) or
                composer.changed(isReminderSet)
            // The first composition finds Composer.Empty, so the content is always built then.
            var content = composer.rememberedValue()
            if (invalid || content === Composer.Empty) {
                // The new content takes the current value of every capture, including the ones not
                // compared above.
                val created = GuideGridRows(
                    channels, epgMap, channelIndex, program,
                    cleanText, isReminderSet, nowState, windowStartState, zoneState
                )
                composer.updateRememberedValue(created)
                content = created
            }
            val listContent = content as Function1<*, *>
            // This closes the group opened before the remember check. It must run before
            // LazyColumn so that the groups stay paired.
            composer.endReplaceableGroup()
            // The column is called with the same composer and change bits of 0, leaving LazyColumn
            // to work out what changed.
            val column: @Composable () -> Unit = {
                LazyColumn(modifier, listState, verticalArrangement = arrangement,
                    content = listContent as LazyListScope.() -> Unit)
            }
            (column as (Composer, Int) -> Unit)(composer, 0)
        }
    }
}
