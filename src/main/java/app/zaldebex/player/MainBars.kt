/*
 * Draws two zero-height overlays for the main scaffold and watches route changes to hide the
 * keyboard. Each bar is a Box of height 0 whose wrapContentHeight, with unbounded set to true,
 * lets the larger panel inside draw beyond it from the top or bottom edge. This way the content's
 * layout is never shifted. observe suspends while it collects the back-stack flow, so it must run
 * in a coroutine that lasts the session, and it stops only when that coroutine is cancelled.
 */
package app.zaldebex.player

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import app.zaldebex.player.ui.AppNoticeHost
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.QuickMenuHost
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The top bar: the quick menu overlay on the session's view model (QuickMenuHost), which the menu
 * key opens (MainActivity.dispatchKeyEvent). Like the bottom bar it takes no height: the panel is
 * drawn over the content, the screen's full height. A route change (a jump of the menu too)
 * closes it.
 */
@Composable
fun QuickMenu(currentRoute: String?, navController: NavHostController, navOptions: NavOptions, viewModel: MainViewModel) {
    // The effect runs when the bar first enters composition and again on every new currentRoute,
    // closing the menu each time.
    LaunchedEffect(currentRoute) {
        app.zaldebex.player.ui.QuickMenu.close("route")
    }
    Box(Modifier.fillMaxWidth().height(0.dp).wrapContentHeight(Alignment.Top, unbounded = true)) {
        // The inner box takes the full screen height from the configuration, so the panel can
        // cover the whole screen although its parent is 0 dp tall.
        Box(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp)) {
            QuickMenuHost(viewModel, navController)
        }
    }
}

/**
 * The bottom bar: the app's notices (AppNotice.makeText). It takes no height, so the content keeps
 * the whole screen; a notice is drawn above it, over the bottom of the content.
 */
@Composable
fun AppNotice(mainScreens: List<Screen>, onNavigate: (Screen) -> Unit, navBackStackEntry: NavBackStackEntry?) {
    Box(Modifier.fillMaxWidth().height(0.dp).wrapContentHeight(Alignment.Bottom, unbounded = true)) {
        Box(Modifier.fillMaxWidth().height(160.dp)) {
            AppNoticeHost()
        }
    }
}

/**
 * Follows the route for the whole session: each route change closes the on-screen keyboard that a
 * text field of the screen left (login, search, the playlist form).
 */
suspend fun NavHostController.observe(context: Context) {
    // distinctUntilChanged drops repeated routes, so pushing another entry of the same route does
    // not hide the keyboard again.
    currentBackStackEntryFlow
        .map { it.destination.route }
        .distinctUntilChanged()
        .collect {
            // A context that is not an Activity gives no window. That route is skipped, and
            // collection goes on with the next one.
            val window = (context as? Activity)?.window ?: return@collect
            // Using the decor view's token hides the keyboard whichever view of the window opened
            // it. The flags argument is 0.
            context.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
}
