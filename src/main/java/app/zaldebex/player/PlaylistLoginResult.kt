package app.zaldebex.player

import android.content.Context
import androidx.navigation.NavHostController
import app.zaldebex.player.ui.AppNotice

/**
 * The login result of a playlist's activation ([id] 1): the playlists screen is told the login
 * ended, then home opens on success, or the refusal shows as a notice.
 */
class PlaylistLoginResult(
    @JvmField val callback: (String) -> Unit,
    @JvmField val navController: NavHostController,
    @JvmField val context: Context,
    @JvmField val id: Int
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, message: String?) {
        callback(message.orEmpty())
        if (ok) {
            navController.navigate(Screen.Home.route) { launchSingleTop = true }
        } else {
            AppNotice.makeText(context, message ?: "Connexion impossible", AppNotice.LENGTH_LONG).show()
        }
    }
}
