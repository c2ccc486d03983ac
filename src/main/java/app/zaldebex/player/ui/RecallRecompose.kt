package app.zaldebex.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.zaldebex.player.ui.player.RecallChannelDialog
import kotlin.Unit

/**
 * Kind 0 re-runs RecallWindowC. Kinds 1, 2 and any other value all re-run RecallChannelDialog with
 * the same items, callbacks and flags.
 */
private class RecallRecompose(
    private val items: List<Any?>,
    private val onDismiss: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val flags: Int,
    private val kind: Int,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(composer: Any?, changed: Any?): Unit = when (kind) {
        0 -> {
            val composer = composer as Composer
            val flags = updateChangedFlags(flags or 1)
            RecallWindowC(items, onDismiss, onSelect, composer, flags)
        }

        1 -> {
            val composer = composer as Composer
            val flags = updateChangedFlags(flags or 1)
            RecallChannelDialog(items, onDismiss, onSelect, composer, flags)
        }

        2 -> {
            val composer = composer as Composer
            val flags = updateChangedFlags(flags or 1)
            RecallChannelDialog(items, onDismiss, onSelect, composer, flags)
        }

        else -> {
            // This computes the flags inline, giving the same result as kinds 1 and 2.
            val composer = composer as Composer
            RecallChannelDialog(
                items,
                onDismiss,
                onSelect,
                composer,
                updateChangedFlags(flags or 1),
            )
        }
    }
}
