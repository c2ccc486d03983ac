package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.EpgProgram

@Suppress("NOTHING_TO_INLINE", "CyclomaticComplexMethod")
class TvCatchupProgramItem(private val programs: List<EpgProgram>, private val isLive: Boolean, private val isCatchupEnabled: Boolean, private val offset: Long, private val onRowClick: (Int, EpgProgram) -> Unit, private val onFocusChange: (Int) -> Unit, private val selectedState: MutableState<Boolean>, private val selectedIndex: MutableIntState, private val sourceState: MutableIntState, private val onProgramAction: (EpgProgram) -> Unit) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty: Int = changed
        // Bits 4 to 5 (mask 48) hold the index change state. If the caller left them unset, the
        // index is compared here: 32 means changed and 16 means unchanged.
        if ((dirty and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Composes unless changed & 145 is exactly 144, meaning bit 0 is clear and the index is
        // reported unchanged, and the composer is skipping.
        if ((dirty and 145) != 144 || !composer.skipping) {
            // The index must be below programs.size, so the item count given to the lazy list must
            // come from this same list.
            val item: EpgProgram = programs[index]
            // A row counts as selected only while selectedState is true. It can still be the
            // current row without being selected.
            val selected: Boolean = selectedState.value && index == selectedIndex.intValue
            val current: Boolean = index == selectedIndex.intValue
            composer.startReplaceableGroup(-1224400529)
            // A masked value of 32 means the index changed. That alone forces a new cursor action.
            val indexChanged: Boolean = (dirty and 112) == 32
            val liveChanged: Boolean = composer.changed(isLive) or indexChanged
            val catchupChanged: Boolean = liveChanged or composer.changed(isCatchupEnabled)
            val offsetChanged: Boolean = catchupChanged or composer.changed(offset)
            val rowClickChanged: Boolean = offsetChanged or composer.changed(onRowClick)
            val invalid: Boolean = rowClickChanged or composer.changed(onFocusChange) or composer.changed(item)
            var remembered: Any? = composer.rememberedValue()
            // The cursor action is rebuilt whenever any captured input changes. The selectedIndex
            // and sourceState holders are read when it runs and are not compared.
            if (invalid || remembered === Composer.Empty) {
                val value = TvCatchupCursorAction(index, item, selectedIndex, onRowClick, onFocusChange, isLive, isCatchupEnabled, offset, sourceState)
                composer.updateRememberedValue(value)
                remembered = value
            }
            val cursorAction = remembered as () -> Unit
            composer.endReplaceableGroup()
            CursorRow(selected, current, 14.dp, cursorAction, composableLambda(composer, 1376995652, true, TvCatchupProgramContent(item, onProgramAction, isLive, isCatchupEnabled, offset)), composer, 24960, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
