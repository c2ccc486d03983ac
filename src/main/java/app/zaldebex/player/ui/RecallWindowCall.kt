/*
 * Stores the arguments of one recall dialog call so that invoking this object composes it again;
 * kind decides between RecallWindow and RecallChannelDialog.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.Composable
import app.zaldebex.player.data.model.Channel
import app.zaldebex.player.ui.player.RecallChannelDialog
import app.zaldebex.player.ui.player.RecallWindow

/**
 * Kind 0 re-runs RecallWindow. Kinds 1, 2 and any other value all re-run RecallChannelDialog with
 * the same items, callbacks and flags.
 */
private class RecallWindowCall(
    private val items: List<Any?>,
    private val onDismiss: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val flags: Int,
    private val kind: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit = when (kind) {
        0 -> {
            RecallWindow(items.filterIsInstance<Channel>(), onDismiss, onSelect)
        }

        1 -> {
            RecallChannelDialog(items.filterIsInstance<Channel>(), onDismiss, onSelect)
        }

        2 -> {
            RecallChannelDialog(items.filterIsInstance<Channel>(), onDismiss, onSelect)
        }

        else -> {
            // This computes the flags inline, giving the same result as kinds 1 and 2.
            RecallChannelDialog(
                items.filterIsInstance<Channel>(),
                onDismiss,
                onSelect,
            )
        }
    }
}
