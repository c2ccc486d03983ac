package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.EpgProgram
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupProgramItem(private val programs: List<EpgProgram>, private val catchupEnabled: Boolean, private val archiveAvailable: Boolean, private val nowSeconds: Long, private val onProgramSelected: (EpgProgram, Int) -> Unit, private val onPlayProgram: (EpgProgram) -> Unit, private val programsFocused: MutableState<Boolean>, private val programCursor: MutableIntState, private val selectedDay: MutableIntState, private val titleTransform: (String) -> String) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below programs.size, so the item count given to the lazy list must
        // come from this same list.
        val item: EpgProgram = programs[index]
        // A row counts as focused only while programsFocused is true. It can still be the
        // current row without being focused.
        val focused: Boolean = programsFocused.value && index == programCursor.intValue
        val current: Boolean = index == programCursor.intValue
        // The cursor action is rebuilt whenever any captured input changes. The programCursor
        // and selectedDay holders are read when it runs and are not compared.
        val cursorAction: () -> Unit = remember(index, catchupEnabled, archiveAvailable, nowSeconds, onProgramSelected, onPlayProgram, item) {
            TvCatchupSelectAndPlayAction(index, item, programCursor, onProgramSelected, onPlayProgram, catchupEnabled, archiveAvailable, nowSeconds, selectedDay)
        }
        CursorRow(focused, current, 14.dp, cursorAction, ProgramRowContent(item, titleTransform, catchupEnabled, archiveAvailable, nowSeconds))
    }
}
