/*
 * Lays out the signed-in area as a row: an optional side rail, then a content box that hosts the
 * navigation graph. Whether the rail shows depends on the current route and, on full-screen TV
 * content screens, on an expanded flag that the caller owns. The content box clears that flag when
 * it gains focus and sets it when a left key finds nothing to move to. The graph maps each route
 * to its screen, and the live route, the search route and the login submit come from
 * GraphRouteContent objects. The login form keeps its four fields in local state and hands them on
 * only when its button is pressed.
 */
package app.zaldebex.player

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.epg.CatchupRoute
import app.zaldebex.player.ui.epg.GuideRoute
import app.zaldebex.player.ui.playlist.PlaylistsRoute
import app.zaldebex.player.ui.settings.SettingsScreen
import androidx.navigation.NavType
import androidx.navigation.navArgument
import app.zaldebex.player.ui.player.PLAYER_ROUTE
import app.zaldebex.player.ui.player.PlayerScreen
import app.zaldebex.player.ui.main.MainMenuScreen
import app.zaldebex.player.ui.vod.FilmsRoute
import app.zaldebex.player.ui.vod.MOVIE_DETAIL_ROUTE
import app.zaldebex.player.ui.vod.MovieDetailRoute
import app.zaldebex.player.ui.vod.SeriesDetailRoute
import app.zaldebex.player.ui.vod.SeriesRoute
import app.zaldebex.player.ui.vod.SEARCH_ROUTE
import app.zaldebex.player.ui.vod.SERIES_DETAIL_ROUTE
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.TrialAccess

/**
 * The content under the top and bottom bars: the side rail on the screens that show navigation
 * and the navigation graph, which starts at "splash" until auto-login ends.
 */
@Composable
fun MainContent(
    innerPadding: PaddingValues,
    viewModel: MainViewModel,
    isTvContentScreen: Boolean,
    navController: NavHostController,
    mainScreens: List<Screen>,
    sideNavItems: List<Screen>,
    onTvNavigate: (Screen) -> Unit,
    tvSidebarFocusRequester: FocusRequester,
    currentRoute: String?,
    tvContentFocusRequester: FocusRequester,
    tvPlaylistFocusRequester: FocusRequester,
    tvLogoutFocusRequester: FocusRequester,
    tvParentalFocusRequester: FocusRequester,
    tvGlobalSearchFocusRequester: FocusRequester,
    activity: MainActivity?,
    navBackStackEntry: NavBackStackEntry?,
    tvSidebarExpanded: Boolean,
    onTvSidebarExpandedChange: (Boolean) -> Unit,
    parentalEnabled: Boolean,
    context: Context,
    onLogout: () -> Unit,
    navOptions: NavOptions,
    activationManager: ActivationManager,
    access: MutableState<LicenseAccess?>,
    trialAccess: MutableState<TrialAccess?>,
) {
    // The same routes as AppNavigation's showNavigation: no rail on home, login, splash, the
    // playlists, the settings and the player. On the full-screen live, films and series
    // browsers the rail comes only when expanded (D-pad left at the content's left edge).
    val isNavigationRoute = currentRoute != null &&
        currentRoute !in setOf("login", "splash", Screen.Playlists.route, Screen.Settings.route) &&
        !currentRoute.contains("player") &&
        currentRoute != Screen.Home.route
    // Example: on search with isTvContentScreen false, showRail equals isNavigationRoute. On live
    // with isTvContentScreen true and tvSidebarExpanded false, showRail is false until the flag is
    // raised.
    val showRail = isNavigationRoute && (!isTvContentScreen || tvSidebarExpanded)
    val focusManager = LocalFocusManager.current

    Row(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        if (showRail) {
            TvSideNavigation(
                currentDestination = navBackStackEntry?.destination,
                mainScreens = mainScreens,
                sideNavItems = sideNavItems,
                onTvContentNavigate = onTvNavigate,
                parentalEnabled = parentalEnabled,
                tvSidebarFocusRequester = tvSidebarFocusRequester,
                tvContentFocusRequester = tvContentFocusRequester,
                expirationDate = viewModel.expirationDate,
                onLogout = onLogout
            )
        }
        // hasFocus is true when the box or any child holds focus, so focus landing anywhere in the
        // content collapses an expanded rail.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize()
                .focusRequester(tvContentFocusRequester)
                .onFocusChanged { if (it.hasFocus && tvSidebarExpanded) onTvSidebarExpandedChange(false) }
                .onKeyEvent { event ->
                    // Left that the screen left unused: focus moves left, or, at the content's
                    // left edge of a rail screen, the rail opens.
                    if (!isNavigationRoute || event.type != KeyEventType.KeyDown || event.key != Key.DirectionLeft) {
                        // Off the navigation routes, and for key releases and other keys, the
                        // event is left unhandled and goes on to the parents.
                        false
                    } else if (!focusManager.moveFocus(FocusDirection.Left)) {
                        onTvSidebarExpandedChange(true)
                        true
                    } else {
                        true
                    }
                }
        ) {
            // The graph always starts at "splash". Leaving it depends on navigation done by other
            // code.
            NavHost(
                navController = navController,
                startDestination = "splash",
                modifier = Modifier.fillMaxSize()
            ) {
                composable("splash") { StartupScreen() }
                composable("login") {
                    // The login call of GraphRouteContent (any classId past 3).
                    @Suppress("UNCHECKED_CAST")
                    val onLogin = GraphRouteContent(viewModel, navController, 4) as (String, String, String, String) -> Unit
                    // isLoading and errorMessage are read from the view model each time this route
                    // composes, so the form follows the login call's progress.
                    LoginScreen(viewModel.errorMessage, viewModel.isLoading, onLogin)
                }
                composable(Screen.Home.route) { MainMenuScreen(viewModel, navController, directChannels) }
                // The live and search routes are GraphRouteContent classId 0 and 1
                // (a Function4 of the scope, the entry, the composer and the change flags).
                composable(Screen.Live.route, content = routeContent(viewModel, navController, 0))
                composable(Screen.Films.route) { FilmsRoute(viewModel, navController) }
                composable(Screen.Series.route) { SeriesRoute(viewModel, navController) }
                composable(Screen.Guide.route) { GuideRoute(viewModel, navController) }
                composable(SEARCH_ROUTE, content = routeContent(viewModel, navController, 1))
                composable(MOVIE_DETAIL_ROUTE) { MovieDetailRoute(viewModel, navController) }
                composable(SERIES_DETAIL_ROUTE) { SeriesDetailRoute(viewModel, navController) }
                composable("catchup") { CatchupRoute(viewModel, navController) }
                composable(Screen.Playlists.route) { PlaylistsRoute(viewModel, navController) }
                composable(Screen.Settings.route) {
                    // onOpenPlaylists pushes the playlists route on top of settings, so going back
                    // from playlists returns to settings.
                    SettingsScreen(
                        viewModel,
                        onOpenPlaylists = { navController.navigate(Screen.Playlists.route) },
                        onBack = { navController.popBackStack() }
                    )
                }
                // Every argument has a default, so a route that leaves one out still matches: the
                // string arguments default to "" and streamId to 0.
                composable(
                    PLAYER_ROUTE,
                    arguments = listOf("url", "title", "kind", "categoryId").map {
                        navArgument(it) { type = NavType.StringType; defaultValue = "" }
                    } + navArgument("streamId") { type = NavType.IntType; defaultValue = 0 },
                ) { entry ->
                    val args = entry.arguments
                    // Empty strings are turned back into null for kind and categoryId, and kind
                    // then falls back to "live". Example: kind "" gives "live", while kind
                    // "series" stays "series". With no arguments bundle at all, url and title are
                    // "" and streamId is 0.
                    PlayerScreen(
                        viewModel,
                        args?.getString("url").orEmpty(),
                        args?.getString("title").orEmpty(),
                        args?.getString("kind")?.ifEmpty { null } ?: "live",
                        args?.getInt("streamId") ?: 0,
                        args?.getString("categoryId")?.ifEmpty { null },
                    ) { navController.popBackStack() }
                }
            }
        }
    }
}

/** The route content of GraphRouteContent [classId] as the graph takes it. */
@Suppress("UNCHECKED_CAST")
internal fun routeContent(viewModel: MainViewModel, navController: NavHostController, classId: Int) =
    GraphRouteContent(viewModel, navController, classId) as @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

/** The login form: an Xtream account's name, address, user and password. */
@Composable
fun LoginScreen(
    errorMessage: String?,
    isLoading: Boolean,
    onLogin: (String, String, String, String) -> Unit,
) {
    // The fields are remembered with this screen's composition, so typed text survives
    // recomposition but starts empty when the screen composes again.
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(480.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Connexion", color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(name, { name = it }, label = { Text("Nom de la playlist") }, singleLine = true)
            OutlinedTextField(host, { host = it }, label = { Text("Adresse ou lien Xtream") }, singleLine = true)
            OutlinedTextField(user, { user = it }, label = { Text("Utilisateur") }, singleLine = true)
            OutlinedTextField(
                pass, { pass = it }, label = { Text("Mot de passe") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            // The button is disabled while isLoading is true, which blocks a second submit during
            // a running login. The four values are passed exactly as typed.
            Button(enabled = !isLoading, onClick = { onLogin(name, host, user, pass) }) { Text("Se connecter") }
            if (isLoading) CircularProgressIndicator()
            // The error text is added under the button only when errorMessage is not null, and it
            // disappears when it is cleared.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
