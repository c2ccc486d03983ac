/*
 * Wraps a single call to TvCatchupBrowser in an object that Compose can invoke as a no-argument
 * composable, so the browser inputs are captured once and rendered later. Invoking it forwards the
 * stored channel data, programs, selection values and callbacks in the order TvCatchupBrowser
 * takes them, unchanged.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composable
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import androidx.compose.runtime.Composer

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupBrowserContent(private val channelName: String, private val channelIcon: String, private val programs: List<EpgProgram>, private val catchupMode: Boolean, private val archiveAvailable: Boolean, private val onRecord: (EpgProgram) -> Unit, private val channelCategories: List<Category>, private val streams: List<LiveStream>, private val selectedStreamId: Int?, private val onSelectStream: (LiveStream) -> Unit, private val initialProgramStart: String, private val initialDay: Int, private val onProgramSelected: (EpgProgram, Int) -> Unit, private val onDayChange: (Int) -> Unit, private val detailTextFor: (EpgProgram) -> String?, private val onPlayProgram: (Any?) -> Unit, private val onWatchLive: () -> Unit, private val changedFlags: Int, private val changedFlags2: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each invocation recomposes the browser from the same captured values, so new inputs need
        // a new instance.
        TvCatchupBrowser(channelName, channelIcon, programs, catchupMode, archiveAvailable, onRecord, channelCategories, streams, selectedStreamId, onSelectStream, initialProgramStart, initialDay, onProgramSelected, onDayChange, detailTextFor, onPlayProgram, onWatchLive)
    }
}
