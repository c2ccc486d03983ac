package app.zaldebex.player.ui.playlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import app.zaldebex.player.PlaylistSessionActions
import app.zaldebex.player.PlaylistAndHomeCallbacks
import app.zaldebex.player.ui.AppNotice
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.clearSession
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.ManagedPlaylistResult
import app.zaldebex.player.data.local.Playlist
import kotlinx.coroutines.launch

/** How many managed playlists the portal keeps locked, as of the last sync. */
val managedLockedCount = mutableIntStateOf(0)

/**
 * Syncs the managed playlists from the portal into the playlist table (by managed id); a [pin]
 * unlocks the locked ones. [report] gets the portal's refusal or the count received.
 */
suspend fun MainViewModel.refreshManagedPlaylists(pin: String?, report: (String) -> Unit) {
    val manager = ActivationManager(appContext)
    when (val result = manager.downloadManagedPlaylists(pin)) {
        is ManagedPlaylistResult.Success -> {
            manager.storeManagedPlaylists(this, result)
            managedLockedCount.intValue = result.lockedPlaylistIds.size
            report("${result.playlists.size} playlist(s) synchronisée(s)")
        }
        is ManagedPlaylistResult.Failure -> report(result.message)
    }
}

/**
 * The "playlists" route: the saved Xtream accounts of the view model. The form writes through
 * the DAO (an empty password keeps the stored one), activation is PlaylistAndHomeCallbacks kind 0 (log
 * in, then PlaylistLoginResult reports), deactivation and the portal refresh are
 * PlaylistSessionActions's two actions.
 */
@Composable
fun PlaylistsRoute(viewModel: MainViewModel, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playlists by viewModel.playlists.collectAsState(initial = emptyList())
    val activeId by viewModel.activePlaylistId.collectAsState()
    val dao = viewModel.playlistDao
    val report: (String) -> Unit = { AppNotice.makeText(context, it, AppNotice.LENGTH_LONG).show() }
    PlaylistScreen(
        list = playlists,
        lockedCount = managedLockedCount.intValue,
        activeId = activeId,
        onAdd = { name, host, user, pass ->
            scope.launch {
                dao?.insertPlaylist(Playlist(name = name.ifBlank { host }, host = host, user = user, pass = pass))
            }
        },
        onUpdate = { playlist, name, host, user, pass ->
            scope.launch {
                dao?.updatePlaylist(
                    playlist.copy(name = name.ifBlank { host }, host = host, user = user, pass = pass.ifEmpty { playlist.pass })
                )
            }
        },
        onDelete = { playlist ->
            scope.launch {
                dao?.deletePlaylist(playlist)
                dao?.deleteOrphanFavorites()
                if (playlist.id == activeId) viewModel.clearSession()
            }
        },
        onActivate = { playlist, done -> PlaylistAndHomeCallbacks(viewModel, navController, context, 0).invoke(playlist, done) },
        onDeactivate = PlaylistSessionActions(viewModel, context, 0),
        onRefresh = PlaylistSessionActions(viewModel, context, 1),
        onUnlock = { pin -> scope.launch { viewModel.refreshManagedPlaylists(pin, report) } },
    )
}
