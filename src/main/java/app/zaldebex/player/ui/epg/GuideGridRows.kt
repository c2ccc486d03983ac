/*
 * Builds the guide's lazy list content: one GuideChannelRow per channel, with that channel's
 * programmes taken from the EPG map by stream id. The untyped captures are cast to their concrete
 * types on each run. The focused channel index decides which row gets the selected programme and
 * the grid focus highlight.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream

// Guide rows: one GuideChannelRow per channel; now, windowStart and zone are read from their states.
class GuideGridRows(
    val channels: List<*>,
    val epg: Map<*, *>,
    val chIdx: Int,
    val program: EpgProgram?,
    val clean: Function1<*, *>,
    val reminder: Function2<*, *, *>,
    val nowState: MutableLongState,
    val windowStartState: MutableLongState,
    val zoneState: MutableState<*>
) : Function1<LazyListScope, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyListScope) = with(scope) {
        // These casts are unchecked. A wrong element type only fails where an element or value is
        // used.
        val guideChannels = channels as List<LiveStream>
        val epgMap = epg as Map<Int, List<EpgProgram>>
        val cleanText = clean as (String?) -> String?
        val isReminderSet = reminder as (LiveStream, EpgProgram) -> Boolean
        // The state values are read when this content runs, so a new now, windowStart or zone
        // reaches the rows the next time the list content is invoked.
        val now by nowState
        val windowStart by windowStartState
        val zone by zoneState
        // A channel with no map entry gets an empty programme list. Only the row at chIdx gets
        // program, and it is marked focused only while the zone is GRID. Example: with chIdx 3 and
        // zone DAYS, row 3 gets the programme but no focus.
        itemsIndexed(guideChannels) { idx, ch ->
            GuideChannelRow(
                ch, epgMap[ch.streamId] ?: emptyList(), windowStart, now, idx,
                if (idx == chIdx) program else null,
                zone == GuideZone.GRID && idx == chIdx,
                cleanText,
            ) { p -> isReminderSet(ch, p) }
        }
    }
}
