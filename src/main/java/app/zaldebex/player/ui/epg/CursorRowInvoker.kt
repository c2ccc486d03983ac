package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

import kotlin.jvm.functions.Function2

// Re-emits [CursorRow] with the stored arguments when its scope recomposes.
internal class CursorRowInvoker(
    private val isSelected: Boolean,
    private val isFocused: Boolean,
    private val height: Float,
    private val onClick: () -> Unit,
    private val content: ComposableLambdaImpl,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, rc: Int) {
        // Setting the low bit with "or 1" makes CursorRow run rather than skip when its scope is
        // restarted.
        val f = Updater.updateChangedFlags(changedFlags or 1)
        CursorRow(isSelected, isFocused, height, onClick, content, composer, f, defaultFlags)
    }
}
