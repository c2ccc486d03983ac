package app.zaldebex.player

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.ui.AppNotice
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.clearSession
import app.zaldebex.player.ui.playlist.refreshManagedPlaylists
import kotlin.Unit
import kotlinx.coroutines.launch

/**
 * Runs one of two playlist actions in the view model's scope, chosen by classId.
 */
class PlaylistSessionActions(
    @JvmField val model: MainViewModel,
    @JvmField val context: Context,
    @JvmField val classId: Int
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                // The launch returns at once, so the notice below appears before the work finishes
                // and whether or not it succeeds.
                model.viewModelScope.launch {
                    model.clearSession()
                }
                AppNotice.makeText(context, "Playlist désactivée", AppNotice.LENGTH_SHORT).show()
            }
            else -> {
                // The callback wraps the context so the update's outcome can be reported against
                // it.
                val showMessage: (String) -> Unit = { message ->
                    AppNotice.makeText(context, message, AppNotice.LENGTH_LONG).show()
                }
                model.viewModelScope.launch {
                    model.refreshManagedPlaylists(null, showMessage)
                }
            }
        }
    }
}
