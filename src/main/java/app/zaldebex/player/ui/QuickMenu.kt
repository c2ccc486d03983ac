package app.zaldebex.player.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.zaldebex.player.Screen
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.utils.RelayAccess
import app.zaldebex.player.utils.SecureConnection
import app.zaldebex.player.utils.SleepTimer
import kotlinx.coroutines.launch

/**
 * App-wide quick settings panel, opened through `QuickMenu.isOpen`. Its rows:
 *
 *  - **Playlist**        → which saved playlist is active (only with more than one)
 *  - **Mode ZALDEBEX** → TUNNEL / RELAIS / DÉSACTIVÉ
 *  - **Relais**          → which relay server, only with the relay mode and several servers
 *  - **Lecteur**         → live-TV engine: SYSTÈME / EXOPLAYER
 *  - **Mode du flux**    → live-TV stream format: MPEG-TS / HLS
 *  - **Minuterie**       → sleep timer
 */

/** Accent colour of the quick menu. */
val MenuCyan = Color(0xFF1ED6E6)

private val MenuBlue = Color(0xFF1E6BFF)

/**
 * The host: builds the menu rows from the current settings and shows the panel as an
 * animated overlay while the quick menu is open.
 */
@Composable
fun QuickMenuHost(
    model: MainViewModel,
    controller: NavHostController,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isOpen = QuickMenu.isOpen.value
    val openCount = QuickMenu.openCount.intValue
    // A null grant counts as not granted.
    val tunnelGranted = RelayAccess.tunnelGranted.value == true
    val modes = RelayAccess.modes.value
    val servers = RelayAccess.servers.value

    // Collected here so the rows rebuild when they change.
    val playlists by model.playlists.collectAsState(initial = emptyList())
    val activePlaylistId by model.activePlaylistId.collectAsState()
    val appliedCount = QuickMenu.appliedCount.intValue

    // openCount and appliedCount are keys so the rows are rebuilt each time the menu opens and
    // after each applied change. Values read straight inside the block, such as the engine, the
    // relay mode and the sleep timer, are refreshed only then.
    val rows = remember(
        openCount, appliedCount, tunnelGranted, modes, servers,
        playlists, activePlaylistId,
    ) {
        buildList {
            // 0. Playlist switcher — every saved playlist.
            if (playlists.size > 1) {

                add(MenuRow(
                    key = "playlist",
                    title = "Playlist",
                    icon = Icons.AutoMirrored.Filled.PlaylistPlay,
                    choices = playlists.map { it.id.toString() to it.name },
                    current = (activePlaylistId ?: playlists.first().id).toString(),
                ))
            }

            // 0b. Relay mode (TUNNEL / RELAIS / DÉSACTIVÉ).
            SecureConnection.available
            if (modes.isNotEmpty()) {

                add(MenuRow(
                    key = "mode",
                    title = "Mode ZALDEBEX",
                    icon = Icons.Filled.SettingsEthernet,
                    choices = modes.map { m ->
                        m to when (m) {
                            "vpn" -> "TUNNEL"
                            "off" -> "DÉSACTIVÉ"
                            else -> "RELAIS"
                        }
                    },
                    current = RelayAccess.mode(context),
                ))
            }

            // 0c. Relay server — only offered when there is more than one, and shown
            //     only while the mode row is set to the relay.
            if (modes.contains("relay") && servers.size > 1) {
                // Takes the mode row, which was just added: a "relay" entry means modes is not
                // empty, so the mode row is always the last one in the list at this point.
                val modeRow = last()

                add(MenuRow(
                    key = "relay",
                    title = "Relais",
                    icon = Icons.Filled.Dns,
                    choices = servers.map { s ->
                        s to (RelayAccess.serverLabels.value[s] ?: "RELAIS")
                    },
                    current = RelayAccess.server(context)
                        ?: servers.first(),
                    shownWhen = { modeRow.selected == "relay" },
                ))
            }

            // 1. Live-TV player engine.
            add(MenuRow(
                key = "engine",
                title = "Lecteur",
                icon = Icons.Filled.PlayCircle,
                choices = listOf(
                    "system" to "SYSTÈME",
                    "exo" to "EXOPLAYER",
                ),
                current = model.playerEngine.value,
            ))

            // 2. Live-TV stream format (MPEG-TS / HLS). HLS is current when it is chosen
            //    or was detected for the current playlist.
            val detectedLiveHlsFor = model.detectedLiveHlsFor
            // A detected HLS format counts only for the playlist it was detected on. A null
            // detection never matches.
            val liveHls = model.liveStreamFormat.value == "hls" ||
                (detectedLiveHlsFor != null && detectedLiveHlsFor == model.currentPlaylistId.value)
            add(MenuRow(
                key = "format",
                title = "Mode du flux",
                icon = Icons.Filled.Tune,
                choices = listOf(
                    "ts" to "MPEG-TS",
                    "hls" to "HLS",
                ),
                current = if (liveHls) "hls" else "ts",
            ))

            // 3. Minuterie — the sleep timer; the title shows the minutes left while armed.
            val remaining = SleepTimer.remainingMinutes()
            // current is "0" whenever no time remains, even if SleepTimer.minutes still holds a
            // value.
            add(MenuRow(
                key = "sleep",
                title = if (remaining != null) "Minuterie · reste $remaining min" else "Minuterie",
                icon = Icons.Filled.Bedtime,
                choices = SleepTimer.CHOICES.map { m ->
                    m.toString() to (if (m == 0) "DÉSACTIVÉE" else "$m MIN")
                },
                current = (if (remaining != null) SleepTimer.minutes else null)?.toString() ?: "0",
            ))

        }
    }

    // The panel slides in from and out to the left edge.
    AnimatedVisibility(
        visible = isOpen,
        enter = fadeIn() + slideInHorizontally { -it },
        exit = fadeOut() + slideOutHorizontally { -it },
    ) {
        QuickMenuPanel(
            rows = rows,
            onApply = {
                // Each changed row takes effect; the rows are rebuilt from the new values after.
                QuickMenu.applying.value = true
                scope.launch {
                    try {
                        rows.filter { it.changed }.forEach { row -> applyRow(model, context, row, playlists) }
                    } finally {
                        QuickMenu.applying.value = false
                        QuickMenu.appliedCount.intValue += 1
                    }
                }
            },
            onWatching = {
                controller.navigate(Screen.Live.route) {
                    // launchSingleTop keeps a second copy of the live screen off the back stack
                    // when it is already on top.
                    launchSingleTop = true
                }
            },
            onVod = {

            },
            onJump = { dest ->
                controller.navigate(dest) { launchSingleTop = true }
            },
        )
    }
}

/** The panel itself: the visible rows plus a bar of jumps to the main sections. */
@Composable
fun QuickMenuPanel(
    rows: List<MenuRow>,
    onApply: () -> Unit,
    onWatching: () -> Unit,
    onVod: () -> Unit,
    onJump: (String) -> Unit,
) {
    // Filtered on every recomposition, so the relay row appears or hides as the mode row's
    // selection changes, not only when the rows are rebuilt.
    val visibleRows = rows.filter { it.shownWhen() }
    val focusRequester = remember { FocusRequester() }
    // rowIndex can end up past the visible rows when a row hides. focusedRow clamps it on read,
    // and rowIndex itself is reset on the next key press.
    var rowIndex by remember { mutableIntStateOf(0) }
    // An index equal to visibleRows.size selects the jump bar under the rows.
    val focusedRow = rowIndex.coerceIn(0, visibleRows.size)
    var jumpIndex by remember { mutableIntStateOf(0) }
    val jumps = listOf(
        Screen.Live.route to "Live TV",
        Screen.Films.route to "Films",
        Screen.Series.route to "Séries",
    )
    val latch = remember { ConfirmLatch() }
    var wasApplying by remember { mutableStateOf(false) }

    // requestFocus throws if the requester is not attached yet. Wrapping it keeps a failed focus
    // request from crashing the panel.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }
    val applying = QuickMenu.applying.value
    // Takes the focus back once a setting has finished applying.
    LaunchedEffect(applying, QuickMenu.appliedCount.intValue) {
        // Focus is requested again only when applying goes from true to false. It is not requested
        // while a change is still applying, nor when the panel first opens.
        if (applying) {
            wasApplying = true
        } else if (wasApplying) {
            wasApplying = false
            runCatching { focusRequester.requestFocus() }
        }
    }
    val changedCount = rows.count { it.changed }

    // Scale the panel down on screens shorter than 720dp so it always fits.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    var density = LocalDensity.current
    // Example: a 540dp-tall screen gives a factor of 540 / 720 = 0.75, so density 2.0 becomes 1.5
    // and the 420dp panel takes the pixels of 315dp. Text shrinks too, since sp goes through
    // density. A height of 0 is left unscaled.
    if (screenHeightDp in 1 until 720) {
        density = Density(density.density * screenHeightDp / 720f, density.fontScale)
    }
    CompositionLocalProvider(LocalDensity provides density) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(420.dp)
                    .background(Color.Black.copy(alpha = 0.92f))
                    .padding(24.dp)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown || applying) return@onPreviewKeyEvent false
                        // While a setting is applying, and for anything but a key press, events
                        // pass through untouched. Arrow and OK keys are always consumed, even when
                        // they change nothing, so focus never leaves the panel. OK only acts on
                        // the jump bar here.
                        when (event.key) {
                            Key.DirectionUp -> {
                                rowIndex = (focusedRow - 1).coerceAtLeast(0)
                                true
                            }
                            Key.DirectionDown -> {
                                // Moving down stops at visibleRows.size, the jump bar. Moving up
                                // from the bar returns to the last row.
                                rowIndex = (focusedRow + 1).coerceAtMost(visibleRows.size)
                                true
                            }
                            Key.DirectionLeft -> {
                                // Left and right move within the jump bar, and change the choice
                                // of a row. jumpIndex stays within 0 until jumps.size - 1.
                                if (focusedRow == visibleRows.size) jumpIndex = (jumpIndex - 1).coerceAtLeast(0)
                                else visibleRows[focusedRow].step(-1)
                                true
                            }
                            Key.DirectionRight -> {
                                if (focusedRow == visibleRows.size) jumpIndex = (jumpIndex + 1).coerceAtMost(jumps.size - 1)
                                else visibleRows[focusedRow].step(1)
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> {
                                // OK on the jump bar jumps; on a row it applies the changed rows.
                                if (focusedRow == visibleRows.size) onJump(jumps[jumpIndex].first)
                                else if (changedCount > 0) onApply()
                                true
                            }
                            else -> false
                        }
                    }
                    .focusable(),
            ) {
                visibleRows.forEachIndexed { index, row ->
                    val tint = if (index == focusedRow) MenuCyan else Color.White
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(row.icon, contentDescription = null, tint = tint)
                        Spacer(Modifier.width(14.dp))
                        Text(row.title, color = tint, fontSize = 18.sp, modifier = Modifier.weight(1f))
                        Text(
                            if (row.changed) "‹ ${row.selectedLabel} › •" else "‹ ${row.selectedLabel} ›",
                            color = if (row.changed) MenuCyan else Color.White.copy(alpha = 0.7f),
                            fontSize = 15.sp,
                        )
                    }
                }
                if (changedCount > 0) {
                    Text("OK pour appliquer ($changedCount)", color = MenuCyan, fontSize = 14.sp)
                }
                Spacer(Modifier.height(18.dp))
                Row {
                    jumps.forEachIndexed { index, (_, label) ->
                        val selected = focusedRow == visibleRows.size && index == jumpIndex
                        Text(
                            label,
                            color = if (selected) MenuCyan else Color.White,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(end = 18.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Full-screen black spinner with a message, shown while the app restarts. */
@Composable
fun QuickMenuRestarting(message: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                color = MenuCyan,
            )
            Spacer(Modifier.height(18.dp))
            Text(
                message,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Closes the quick menu when a screen that enabled it leaves the composition. */
@Composable
fun QuickMenuScreen(enabled: Boolean) {
    // The effect is keyed on enabled, and onDispose sees the enabled of its own run. So switching
    // from true to false also closes the menu, not only leaving the composition.
    DisposableEffect(enabled) {
        onDispose {
            if (enabled) QuickMenu.isOpen.value = false
        }
    }
}

/** Makes a changed row take effect: the playlist to log in to, the relay, the engine, the format, the timer. */
private suspend fun applyRow(
    model: MainViewModel,
    context: android.content.Context,
    row: MenuRow,
    playlists: List<app.zaldebex.player.data.local.Playlist>,
) {
    when (row.key) {
        "playlist" -> {
            val playlist = playlists.firstOrNull { it.id.toString() == row.selected } ?: return
            kotlinx.coroutines.suspendCancellableCoroutine { done ->
                model.login(
                    playlist.name, playlist.host, playlist.user, playlist.pass,
                    playlist.liveStreamProxyBaseUrl, playlist.managedPlaylistId,
                ) { _, _ -> if (done.isActive) done.resumeWith(Result.success(Unit)) }
            }
        }
        "mode" -> RelayAccess.setMode(context, row.selected)
        "relay" -> RelayAccess.setServer(context, row.selected)
        "engine" -> model.playerEngine.value = row.selected
        "format" -> {
            model.liveStreamFormat.value = row.selected
            // Choosing MPEG-TS also drops an HLS detection of the current playlist.
            if (row.selected == "ts" && model.detectedLiveHlsFor == model.currentPlaylistId.value) {
                model.currentPlaylistId.value?.let { model.appSettings?.setDetectedLiveFormat(it, null) }
                model.detectedLiveHlsFor = null
            }
        }
        "sleep" -> SleepTimer.set(row.selected.toIntOrNull() ?: 0)
    }
}
