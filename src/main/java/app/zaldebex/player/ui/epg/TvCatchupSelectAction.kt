/*
 * Runs the select step of the catchup browser, with liveTab deciding the branch. On the stream tab
 * it selects the stream under streamIndex and requests focus. Otherwise it opens the category
 * under categoryIndex through tvCatchupBrowserOpenCategory. Both index holders are read only when
 * the action runs.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.vod.requestFocusSafely

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupSelectAction(private val streamIndex: MutableIntState, private val categoryIndex: MutableIntState, private val liveTab: MutableState<Boolean>, private val selectedCategoryId: MutableState<String?>, private val focusRequester: FocusRequester, private val selectedStreamId: Int?, private val streams: List<LiveStream>, private val categories: List<Category>, private val categoryOptions: List<LiveStream>, private val onStreamSelected: (LiveStream) -> Unit) : () -> Unit {
    override fun invoke() {
        val liveTab2 = liveTab
        val streamIndex2 = streamIndex
        val categoryIndex2 = categoryIndex
        val selectedCategoryId2 = selectedCategoryId
        if (liveTab2.value) {
            streams.getOrNull(streamIndex2.intValue)?.let { stream ->
                val streamId = stream.streamId
                // The callback fires only for a different stream. With selectedStreamId 7 and a
                // stream whose id is 7 it is skipped, yet focus is still requested.
                if (selectedStreamId == null || streamId != selectedStreamId) {
                    onStreamSelected(stream)
                }
                focusRequester.requestFocusSafely()
                return
            }
            return
        }
        // An index outside categories makes getOrNull return null, so nothing happens, just as an
        // out-of-range streamIndex does nothing above.
        categories.getOrNull(categoryIndex2.intValue)?.let { category ->
            tvCatchupBrowserOpenCategory(categoryOptions, selectedCategoryId2, selectedStreamId, streamIndex2, liveTab2, category)
            return
        }
    }
}
