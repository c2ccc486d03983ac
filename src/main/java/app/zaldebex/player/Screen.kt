package app.zaldebex.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The destinations of the side rail and the bottom bar. No route contains "player" and none is
 * "login" or "splash": AppNavigation tells those routes apart by name.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    data object Home : Screen("home", "Accueil", Icons.Filled.Home)
    data object Live : Screen("live", "Live TV", Icons.Filled.LiveTv)
    data object Films : Screen("films", "Films", Icons.Filled.Movie)
    data object Series : Screen("series", "Séries", Icons.Filled.Tv)
    data object Guide : Screen("guide", "Guide TV", Icons.Filled.CalendarMonth)
    data object Playlists : Screen("playlists", "Playlists", Icons.AutoMirrored.Filled.PlaylistPlay)
    data object Settings : Screen("settings", "Paramètres", Icons.Filled.Settings)

    /** Not a destination: the rail's last item, which logs out. */
    data object Quit : Screen("quit", "Quitter", Icons.AutoMirrored.Filled.ExitToApp)
}
