package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composable
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import androidx.compose.runtime.Composer

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupBrowserContent(private val title: String, private val subtitle: String, private val categories: List<EpgProgram>, private val isLoading: Boolean, private val showFilters: Boolean, private val onStreamSelected: (EpgProgram) -> Unit, private val categoryStreams: List<Category>, private val items: List<LiveStream>, private val selectedStreamId: Int?, private val onProgramAction: (LiveStream) -> Unit, private val activeListId: String, private val position: Int, private val onPlay: (EpgProgram, Int) -> Unit, private val onError: (Int) -> Unit, private val onCategoryClick: (EpgProgram) -> String?, private val onItemSelected: (Any?) -> Unit, private val onFallback: () -> Unit, private val changedFlags: Int, private val changedFlags2: Int) : @Composable () -> Unit {
    /**
     * The incoming changed value is ignored. TvCatchupBrowser is called again with the flags
     * captured at the original call.
     */
    @Composable
    override fun invoke() {
        TvCatchupBrowser(title, subtitle, categories, isLoading, showFilters, onStreamSelected, categoryStreams, items, selectedStreamId, onProgramAction, activeListId, position, onPlay, onError, onCategoryClick, onItemSelected, onFallback)
    }
}
