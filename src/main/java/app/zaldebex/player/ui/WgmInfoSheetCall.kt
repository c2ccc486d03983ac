/*
 * Keeps one WgmInfoSheet call's arguments as fields and, when invoked, calls WgmInfoSheet with
 * them in that function's parameter order, title and onClose first. A null tags or infoLines field
 * becomes an empty list before the call.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Updater

/**
 * Holds the arguments of one WgmInfoSheet call so the same call can be replayed when its scope is
 * recomposed.
 */
class WgmInfoSheetCall(
    @JvmField val title: String?,
    @JvmField val onClose: Function0<Unit>?,
    @JvmField val subtitle: String?,
    @JvmField val imageUrl: String?,
    @JvmField val tags: List<String>?,
    @JvmField val isLive: Boolean,
    @JvmField val progress: Float?,
    @JvmField val description: String?,
    @JvmField val infoLines: List<InfoLine>?,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The replay passes the held arguments; omitted lists stay empty as in the defaults.
        WgmInfoSheet(title, onClose, subtitle, imageUrl, tags ?: emptyList(), isLive, progress, description,
                infoLines ?: emptyList())
    }
}
