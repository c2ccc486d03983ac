package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupBrowserContent(private val title: String, private val subtitle: String, private val categories: List<Category>, private val isLoading: Boolean, private val showFilters: Boolean, private val onStreamSelected: (LiveStream) -> Unit, private val categoryStreams: List<LiveStream>, private val items: List<LiveStream>, private val selectedStreamId: Int?, private val onProgramAction: (EpgProgram) -> Unit, private val activeListId: String, private val position: Int, private val onPlay: (LiveStream?, EpgProgram?) -> Unit, private val onError: (String) -> Unit, private val onCategoryClick: (Category) -> Unit, private val onItemSelected: (Any?) -> Unit, private val onFallback: () -> Unit, private val changedFlags: Int, private val changedFlags2: Int) : (Composer, Int) -> Unit {
    /**
     * The incoming changed value is ignored. TvCatchupBrowser is called again with the flags
     * captured at the original call.
     */
    override fun invoke(composerIn: Composer, changed: Int) {
        val composer: Composer = composerIn
        // Bit 0 is set so this restarted call recomposes instead of being skipped. The second flag
        // word is only normalized.
        val updatedFlags: Int = updateChangedFlags(changedFlags or 1)
        val updatedFlags2: Int = updateChangedFlags(changedFlags2)
        TvCatchupBrowser(title, subtitle, categories, isLoading, showFilters, onStreamSelected, categoryStreams, items, selectedStreamId, onProgramAction, activeListId, position, onPlay, onError, onCategoryClick, onItemSelected, onFallback, composer, updatedFlags, updatedFlags2)
    }
}
