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
class TvCatchupProgramItem(private val programs: List<EpgProgram>, private val isLive: Boolean, private val isCatchupEnabled: Boolean, private val offset: Long, private val onRowClick: (EpgProgram, Int) -> Unit, private val onFocusChange: (EpgProgram) -> Unit, private val selectedState: MutableState<Boolean>, private val selectedIndex: MutableIntState, private val sourceState: MutableIntState, private val onProgramAction: (String) -> String) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below programs.size, so the item count given to the lazy list must
        // come from this same list.
        val item: EpgProgram = programs[index]
        // A row counts as selected only while selectedState is true. It can still be the
        // current row without being selected.
        val selected: Boolean = selectedState.value && index == selectedIndex.intValue
        val current: Boolean = index == selectedIndex.intValue
        // The cursor action is rebuilt whenever any captured input changes. The selectedIndex
        // and sourceState holders are read when it runs and are not compared.
        val cursorAction: () -> Unit = remember(index, isLive, isCatchupEnabled, offset, onRowClick, onFocusChange, item) {
            TvCatchupSelectAndPlayAction(index, item, selectedIndex, onRowClick, onFocusChange, isLive, isCatchupEnabled, offset, sourceState)
        }
        CursorRow(selected, current, 14.dp, cursorAction, ProgramRowContent(item, onProgramAction, isLive, isCatchupEnabled, offset))
    }
}
