/*
 * Hosts the app's single activity and its top-level Compose navigation. MainActivity keeps the
 * learned colour-key codes in state, mirrored from AppSettings and written back to it. It rewrites
 * each incoming key event so that a learned code reaches the screens as its standard colour key.
 * Presses that no screen consumes go to the onColorKey callback, which AppNavigationContent
 * installs for the current route. AppNavigation shows a startup screen until ActivationManager has
 * filled both the license state and the trial state, then the activation screen if neither is
 * active, and otherwise the scaffold with the quick menu, the notice bar and the main content.
 */
package app.zaldebex.player

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import app.zaldebex.legacy5.R
import app.zaldebex.player.data.local.AppDatabase
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.AppUpdateHost
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.ScreenStateActions
import app.zaldebex.player.ui.activation.ActivationScreen
import app.zaldebex.player.ui.main.DirectChannel
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.ManagedVpnConsent
import app.zaldebex.player.ui.theme.ZaldeBexTheme
import app.zaldebex.player.utils.TrialAccess
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Each entry passes three strings in order: a display name, an HLS playlist URL and an image URL.
 * The list is fixed at compile time and is visible across the module.
 */
internal val directChannels = listOf(
    DirectChannel(
        "TV5 MONDE Style",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(style1)/variant.m3u8",
        "https://images.unsplash.com/photo-1539109136881-3be0616acf4b?auto=format&fit=crop&w=960&q=80"
    ),
    DirectChannel(
        "TV5 MONDE+ Voyage",
        "https://d1qvkge2x4ev90.cloudfront.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-8q6p9i1t9dw2k/tvfvo.m3u8?ads.device_did=zaldebex-android&ads.device_dnt=0&ads.app_domain=tvplayer.example&ads.app_name=ZALDEBEX&ads.consent=&ads.ssai_vendor=SSSLIVE&ads.service_id=FR1800004EP",
        "https://images.unsplash.com/photo-1500534623283-312aade485b7?auto=format&fit=crop&w=960&q=80"
    ),
    DirectChannel(
        "TV5 MONDE+ Chefs",
        "https://d17g2p9a7he1mu.cloudfront.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-b4dzadk8a25ad/tv5ch.m3u8?ads.device_did=zaldebex-android&ads.device_dnt=0&ads.app_domain=tvplayer.example&ads.app_name=ZALDEBEX&ads.consent=&ads.ssai_vendor=SSSLIVE&ads.service_id=FR1300003HM",
        "https://images.unsplash.com/photo-1556910103-1c02745aae4d?auto=format&fit=crop&w=960&q=80"
    ),
    DirectChannel(
        "TV5 MONDE Orient",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(orient)/variant.m3u8",
        "https://images.unsplash.com/photo-1466442929976-97f336a657be?auto=format&fit=crop&w=960&q=80"
    ),
    DirectChannel(
        "TV5 MONDE Info",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(info)/variant.m3u8",
        "https://images.unsplash.com/photo-1495020689067-958852a7765e?auto=format&fit=crop&w=960&q=80"
    ),
    DirectChannel(
        "TiV5 MONDE Kids",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(tivi5)/variant.m3u8",
        "https://images.unsplash.com/photo-1566576912321-d58ddd7a6088?auto=format&fit=crop&w=960&q=80"
    )
)

/**
 * The only activity: the theme around [AppNavigation], with the session's view model built on the
 * app's database and settings. Colour keys go to [onColorKey] first, which AppNavigation sets.
 */
class MainActivity : ComponentActivity() {
    // AppNavigationContent sets this and clears it again on dispose. While it is null (during
    // startup or activation), an unconsumed colour press evaluates to false and is not handled.
    var onColorKey: ((Int) -> Boolean)? = null

    /**
     * The codes learned for the red, green, yellow and blue keys in the colour-key window
     * (AppSettings.colorKeyCodes); 0 leaves a key on its standard code.
     */
    val learnedColorKeys = mutableStateOf(List(COLOR_KEY_CODES.size) { 0 })
    // Lazy, because applicationContext only exists once the activity is attached; the first use is
    // in onCreate.
    private val settings by lazy { AppSettings(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before setContent and handed to AppNavigation, where viewModel() uses it only when
        // the activity's store holds no MainViewModel yet.
        val factory = MainViewModel.Factory(
            this,
            settings,
            AppDatabase.getDatabase(applicationContext).playlistDao()
        )
        // Runs until the activity is destroyed. Each emission is padded or cut to exactly four
        // entries, with missing slots set to 0. For example, a stored [0, 172] becomes [0, 172, 0,
        // 0].
        lifecycleScope.launch {
            settings.colorKeyCodes.collect { codes ->
                learnedColorKeys.value = List(COLOR_KEY_CODES.size) { codes.getOrNull(it) ?: 0 }
            }
        }
        setContent {
            ZaldeBexTheme {
                AppNavigation(factory)
            }
        }
    }

    /** Learns [keyCode] for the colour key at [index]; the key's own standard code is kept as 0. */
    fun learnColorKey(index: Int, keyCode: Int) {
        // index must be 0 to 3, or the assignment throws. Learning green (index 1) with code 184
        // stores 0, while learning it with 172 stores 172. If one code is learned for two slots,
        // dispatchKeyEvent maps it to the lower slot.
        val codes = learnedColorKeys.value.toMutableList()
        codes[index] = if (keyCode == COLOR_KEY_CODES[index]) 0 else keyCode
        saveColorKeys(codes)
    }

    /** Puts every colour key back on its standard code. */
    fun clearColorKeys() = saveColorKeys(List(COLOR_KEY_CODES.size) { 0 })

    private fun saveColorKeys(codes: List<Int>) {
        // State is set at once so that dispatchKeyEvent uses the new codes before the write
        // completes. The saved list then flows back through the collector above with the same
        // values.
        learnedColorKeys.value = codes
        lifecycleScope.launch { settings.setColorKeyCodes(codes) }
    }

    // A colour key goes to the screens first, as that key (a learned code stands for its colour
    // key); a press that no screen consumed goes to onColorKey. The menu key opens the quick menu,
    // and closes it again.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Gives the first slot holding this code, or -1. Unlearned slots hold 0, which equals
        // KEYCODE_UNKNOWN, so the next line refuses that match. Without that check, unknown keys
        // would turn into the red key.
        val learned = learnedColorKeys.value.indexOf(event.keyCode)
        // Example: with learned [0, 172, 0, 0], a press of 172 gives learned = 1, so it is treated
        // as code 184.
        val keyCode = if (event.keyCode != KeyEvent.KEYCODE_UNKNOWN && learned >= 0) COLOR_KEY_CODES[learned] else event.keyCode
        if (keyCode in COLOR_KEY_CODES) {
            // The rebuilt event copies every field except the key code, so timing, repeat count,
            // device and source stay intact. A standard colour key passes through as the same
            // object.
            val colourEvent = if (keyCode == event.keyCode) event else KeyEvent(event.downTime, event.eventTime,
                event.action, keyCode, event.repeatCount, event.metaState, event.deviceId, event.scanCode, event.flags, event.source)
            // Screens see both down and up events first. Only a down event reaches onColorKey, so
            // one press navigates at most once.
            return super.dispatchKeyEvent(colourEvent) ||
                (event.action == KeyEvent.ACTION_DOWN && onColorKey?.invoke(keyCode) == true)
        }
        // Only the down event toggles the menu, and returning true hides it from the screens. The
        // matching up event falls through to the default dispatch below.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MENU) {
            val quickMenu = app.zaldebex.player.ui.QuickMenu
            if (quickMenu.isOpen.value) quickMenu.close("menu_key") else quickMenu.open()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}

// Key codes of the red, green, yellow and blue remote buttons.
@JvmField
val COLOR_KEY_CODES = intArrayOf(183, 184, 185, 186)

/**
 * Gates the app on access: startup screen while the state is unknown, activation screen when
 * nothing is active, and the full content otherwise.
 */
@Composable
fun AppNavigation(viewModelFactory: ViewModelProvider.Factory) {
    val navController = rememberNavController()
    val viewModel: MainViewModel = viewModel(factory = viewModelFactory)
    val activity = LocalContext.current as? MainActivity
    val context = LocalContext.current
    val activationManager = remember(context) { ActivationManager(context) }
    // Both values stay null until ActivationManager.start fills them; the null check below depends
    // on that.
    val access = remember { mutableStateOf<LicenseAccess?>(null) }
    val trialAccess = remember { mutableStateOf<TrialAccess?>(null) }

    // Keyed on the manager, which is remembered per context, so start runs once for each context
    // of this composition.
    LaunchedEffect(activationManager) {
        activationManager.start(
            context = context,
            viewModel = viewModel,
            licenseAccess = access,
            trialAccess = trialAccess
        )
    }

    // Either value still null means the check has not finished, so only the logo and spinner are
    // drawn.
    if (access.value == null || trialAccess.value == null) {
        StartupScreen()
        return
    }

    // An active trial or an active license lets the user in. The activation screen's callbacks
    // write these same states, so a successful activation recomposes straight into the content.
    if (!trialAccess.value!!.isActive && !access.value!!.isActive) {
        ActivationScreen(
            access = activationManager,
            viewModel = viewModel,
            onAccessChanged = { access.value = it },
            onTrialChanged = { trialAccess.value = it }
        )
        return
    }

    AppNavigationContent(navController, viewModel, activity, context, activationManager, access, trialAccess)
}

/** What AppNavigation shows once the gate lets the user in: the bars, the rail and the graph. */
@Composable
fun AppNavigationContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    activity: MainActivity?,
    context: Context,
    activationManager: ActivationManager,
    access: MutableState<LicenseAccess?>,
    trialAccess: MutableState<TrialAccess?>
) {
    // Runs each time the content enters composition. If access lapses and the activation screen
    // takes over, a later return runs onStart again.
    LaunchedEffect(Unit) {
        viewModel.onStart()
    }

    ManagedVpnConsent(context)
    // A newer release found by the start's check is offered over every screen.
    AppUpdateHost(viewModel)

    LaunchedEffect(navController) {
        navController.observe(context)
    }
    // The initial null makes currentRoute null on the first frame, before the graph reports a
    // destination.
    val navBackStackEntry by navController.currentBackStackEntryFlow.collectAsState(initial = null)
    val currentRoute = navBackStackEntry?.destination?.route
    val configuration = LocalConfiguration.current
    // Holds the time of the last back press for ScreenStateActions. It is reset to 0 on every
    // route change, so the two-second window never carries over between screens.
    val lastBackPressedAt = remember { mutableLongStateOf(0L) }
    val parentalEnabled by viewModel.parentalControlEnabled.collectAsState()

    // Reapplies the filter whenever the parental setting or any of the three category values
    // changes, so newly loaded categories are filtered too.
    LaunchedEffect(parentalEnabled, viewModel.categories, viewModel.vodCategories, viewModel.seriesCategories) {
        viewModel.applyParentalFilter(parentalEnabled)
    }

    // Pops one screen; when nothing is left to pop, a second press within 2 s closes the activity
    // (ScreenStateActions kind 1).
    BackHandler(onBack = ScreenStateActions(navController, activity, context, lastBackPressedAt, 1))

    LaunchedEffect(viewModel.isAutoLoggingIn, currentRoute) {
        // Splash is popped inclusively, so pressing back from Home cannot return to it.
        if (viewModel.isAutoLoggingIn == false && currentRoute == "splash") {
            navController.navigate(Screen.Home.route) {
                popUpTo("splash") { inclusive = true }
            }
        }
    }

    val mainScreens = listOf(Screen.Home, Screen.Live, Screen.Films, Screen.Series, Screen.Guide)
    val sideNavItems = listOf(Screen.Playlists, Screen.Settings)
    val tvSidebarFocusRequester = remember { FocusRequester() }
    val tvContentFocusRequester = remember { FocusRequester() }
    // setOf keeps insertion order, and onColorKey relies on that: red (index 0) opens Live, green
    // opens Films, yellow opens Series. Blue has index 3, which has no route, so it goes
    // unhandled.
    val tvContentRoutes = setOf(Screen.Live.route, Screen.Films.route, Screen.Series.route)
    val tvGlobalSearchFocusRequester = remember { FocusRequester() }
    // Survives configuration changes; the route-change effect below collapses it again.
    var tvSidebarExpanded by rememberSaveable { mutableStateOf(false) }
    val tvPlaylistFocusRequester = remember { FocusRequester() }
    val tvLogoutFocusRequester = remember { FocusRequester() }
    val tvParentalFocusRequester = remember { FocusRequester() }

    LaunchedEffect(currentRoute) {
        tvSidebarExpanded = false
        lastBackPressedAt.longValue = 0L
    }

    val isTvContentScreen = currentRoute in tvContentRoutes
    val showNavigation = currentRoute != null &&
        currentRoute !in setOf("login", "splash", "playlists", "settings") &&
        !currentRoute.contains("player") &&
        currentRoute != Screen.Home.route

    // Remembered once so every navigation shares the same options. launchSingleTop avoids stacking
    // a second copy of the top destination, and restoreState brings back a destination's saved
    // state.
    val tvNavOptions = remember {
        navOptions {
            launchSingleTop = true
            restoreState = true
        }
    }

    // Reselecting the current route does not navigate, but it still collapses the sidebar.
    val onTvNavigate: (Screen) -> Unit = { screen ->
        if (screen.route != currentRoute) {
            navController.navigate(screen.route, tvNavOptions)
        }
        tvSidebarExpanded = false
    }

    // Pushes login without popUpTo, so the earlier entries stay on the back stack beneath it.
    val onLogout: () -> Unit = { navController.navigate("login") }

    // Maps the color keys onto the content routes in order.
    val onColorKey: (Int) -> Boolean = { keyCode ->
        val targetRoute = tvContentRoutes.elementAtOrNull(COLOR_KEY_CODES.indexOf(keyCode))
        if (targetRoute != null && targetRoute != currentRoute) {
            // Example: yellow (185) on Live gives index 2, so Series opens and true is returned.
            // Yellow pressed while already on Series returns false, leaving the press unhandled.
            navController.navigate(targetRoute, tvNavOptions)
            tvSidebarExpanded = false
            true
        } else {
            false
        }
    }

    // Keyed on currentRoute because the lambda captures it, so each route change reinstalls a
    // fresh lambda. onDispose clears the old one first, so the activity never calls into a
    // composition that has left.
    DisposableEffect(activity, currentRoute) {
        activity?.onColorKey = onColorKey
        onDispose {
            activity?.onColorKey = null
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = if (currentRoute?.startsWith("player") == true) {
            WindowInsets(0, 0, 0, 0)
        } else {
            WindowInsets.safeDrawing
        },
        topBar = {
            QuickMenu(
                currentRoute = currentRoute,
                navController = navController,
                viewModel = viewModel,
                navOptions = tvNavOptions
            )
        },
        bottomBar = {
            AppNotice(
                mainScreens = mainScreens,
                onNavigate = onTvNavigate,
                navBackStackEntry = navBackStackEntry
            )
        }
    ) { innerPadding ->
        MainContent(
            innerPadding = innerPadding,
            viewModel = viewModel,
            isTvContentScreen = isTvContentScreen,
            navController = navController,
            mainScreens = mainScreens,
            sideNavItems = sideNavItems,
            onTvNavigate = onTvNavigate,
            tvSidebarFocusRequester = tvSidebarFocusRequester,
            currentRoute = currentRoute,
            tvContentFocusRequester = tvContentFocusRequester,
            tvPlaylistFocusRequester = tvPlaylistFocusRequester,
            tvLogoutFocusRequester = tvLogoutFocusRequester,
            tvParentalFocusRequester = tvParentalFocusRequester,
            tvGlobalSearchFocusRequester = tvGlobalSearchFocusRequester,
            activity = activity,
            navBackStackEntry = navBackStackEntry,
            tvSidebarExpanded = tvSidebarExpanded,
            onTvSidebarExpandedChange = { tvSidebarExpanded = it },
            parentalEnabled = parentalEnabled,
            context = context,
            onLogout = onLogout,
            navOptions = tvNavOptions,
            activationManager = activationManager,
            access = access,
            trialAccess = trialAccess
        )
    }
}

/**
 * What AppNavigation draws while the license and trial state are still unknown: the app icon above
 * a progress spinner, centred.
 */
@Composable
fun StartupScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.zaldebex_icon_uhd),
                contentDescription = null,
                modifier = Modifier.size(128.dp)
            )
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * A sidebar entry that is highlighted when it is either the selected screen or the focused one.
 * Only focus adds the coloured border.
 */
@Composable
fun TvNavigationItem(
    screen: Screen,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    onMoveToContent: (() -> Unit)?
) {
    // Filled in by onFocusChanged, so the highlight follows D-pad focus as well as selection.
    var focused by remember { mutableStateOf(false) }
    val visuallySelected = selected || focused
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (visuallySelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (onMoveToContent != null && event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                    // Right on key down jumps to the content area. Returning true stops the
                    // default focus search from also moving focus. When onMoveToContent is null,
                    // Right is left to the default traversal.
                    onMoveToContent()
                    true
                } else {
                    false
                }
            }
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                screen.icon,
                screen.label,
                tint = if (visuallySelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                screen.label,
                color = if (visuallySelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (visuallySelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Fixed-width sidebar listing the main screens, then the side items. It shows the playlist's
 * expiry and pulls focus to the selected entry.
 */
@Composable
fun TvSideNavigation(
    currentDestination: NavDestination?,
    mainScreens: List<Screen>,
    sideNavItems: List<Screen>,
    onTvContentNavigate: (Screen) -> Unit,
    parentalEnabled: Boolean,
    tvSidebarFocusRequester: FocusRequester,
    tvContentFocusRequester: FocusRequester,
    expirationDate: Long?,
    onLogout: () -> Unit
) {
    // Remembered without keys, so lists passed on later recompositions are ignored.
    val allScreens = remember { mainScreens + sideNavItems }
    val sidebarFocusRequesters = remember { allScreens.associateWith { FocusRequester() } }
    // The selected entry is the first screen whose route appears in the current destination's
    // hierarchy. It falls back to the first main screen when the destination is null or matches
    // nothing.
    val selectedScreen = allScreens.firstOrNull { screen ->
        currentDestination?.hierarchy?.any { it.route == screen.route } == true
    } ?: mainScreens.first()
    // Recomputed only when expirationDate changes. Dates are formatted as day/month/year in the
    // French locale.
    val expirationText = remember(expirationDate) {
        when {
            expirationDate == null -> "Expiration non communiqu\u00e9e"
            // Dates from the year 9999 on mean a lifetime playlist.
            expirationDate >= 253402214400000L -> "Playlist : \u00e0 vie"
            else -> "Expire : ${SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date(expirationDate))}"
        }
    }
    // Compared with the clock at composition time, so the flag does not flip by itself while the
    // screen stays open.
    val isExpired = expirationDate != null && expirationDate < System.currentTimeMillis()
    // Refocuses when the parental setting or the selection changes. Home uses the shared sidebar
    // requester rather than its own map entry; the safe call covers a missing entry.
    LaunchedEffect(parentalEnabled, selectedScreen) {
        (if (selectedScreen == Screen.Home) tvSidebarFocusRequester else sidebarFocusRequesters[selectedScreen])
            ?.requestFocus()
    }
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(176.dp)
            .border(1.dp, PanelBorder, RectangleShape),
        color = SurfaceDark,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        MainActivityNavRailContent(
            isError = isExpired,
            subtitle = expirationText,
            screens = mainScreens,
            bottomScreens = sideNavItems,
            onQuit = onLogout,
            contentFocusRequester = tvContentFocusRequester,
            currentDestination = currentDestination,
            onNavigate = onTvContentNavigate,
            homeFocusRequester = tvSidebarFocusRequester,
            focusRequesters = sidebarFocusRequesters
        )
    }
}

/**
 * Case-insensitive substring test. For example, "VOD Adultes" lowercases to "vod adultes", which
 * contains "adult", so the result is true. Because matching is by substring, any name containing
 * "xxx" or "18+" also matches.
 */
fun isParentalCategory(category: String): Boolean {
    val name = category.lowercase()
    return listOf("adult", "adulte", "xxx", "+18", "18+", "porn", "erotic", "\u00e9rot")
        .any { marker -> name.contains(marker) }
}

/**
 * The first three replacements target literal backslash sequences, not real line breaks. "\r\n" is
 * handled before "\n" and "\r" so the pair yields a single space. The regex then replaces real
 * CR/LF runs, and runs of whitespace collapse to one space. Example: a backslash-n between "Titre"
 * and "Suite", followed by real spaces, ends as "Titre Suite".
 */
fun wgmGuideText(raw: String): String =
    raw
        .replace("\\r\\n", " ")
        .replace("\\n", " ")
        .replace("\\r", " ")
        .replace(Regex("[\\r\\n]+"), " ")
        .replace(Regex("\\s{2,}"), " ")
        .trim()
