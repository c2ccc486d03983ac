/*
 * Renders the playlist management screen: a header with add, refresh and unlock pills, a
 * two-column grid of playlist cards, and the add/edit, delete-confirmation and unlock dialogs.
 * PlaylistScreen owns all dialog and in-flight state and passes plain callbacks down to
 * WgmPlaylists, which lays out the header and grid and builds one WgmPlaylistCard per entry. Each
 * card uses WgmPill and WgmRoundIcon, which draw themselves inverted while focused. A single
 * FocusRequester and LazyGridState are shared from PlaylistScreen down to the card at focusIndex,
 * so scrolling and focus land on the active playlist or on the first card. Activation is two-step:
 * activatingId is set before the caller's onActivate runs and is cleared only when the caller
 * invokes the completion lambda it receives.
 */
package app.zaldebex.player.ui.playlist

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.ui.WgmDialog
import app.zaldebex.player.ui.requestFocusWhenShown
import app.zaldebex.player.ui.wgmTone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A null playlist opens the form in create mode and a non-null one opens it in edit mode. onSave
 * receives name, host, user and password in that order, each trimmed.
 */
@Composable
fun PlaylistFormDialog(
    playlist: Playlist?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
) {
    // The fields are keyed on playlist, so opening the form for a different playlist resets them.
    // The password is never prefilled, even when editing.
    var name by remember(playlist) { mutableStateOf(playlist?.name ?: "") }
    var host by remember(playlist) { mutableStateOf(playlist?.host ?: "") }
    var user by remember(playlist) { mutableStateOf(playlist?.user ?: "") }
    var pass by remember(playlist) { mutableStateOf("") }
    val isEdit = playlist != null
    // A new playlist also needs a password
    val canSave = host.trim().startsWith("http") &&
        user.trim().isNotEmpty() &&
        (isEdit || pass.trim().isNotEmpty())
    // LaunchedEffect(Unit) runs once per dialog entry, so the name field gets initial focus only
    // when the dialog first appears, not on every keystroke.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focus.requestFocusWhenShown()
    }

    WgmDialog(
        title = if (isEdit) "Modifier la playlist" else "Nouvelle playlist",
        onDismiss = onDismiss,
        subtitle = "Collez un lien Xtream complet : l'adresse, l'utilisateur et le mot de passe se remplissent seuls.",
        actions = {
            WgmPill(Icons.Filled.Close, "Annuler", onDismiss)
            WgmPill(
                Icons.Filled.Check,
                if (isEdit) "Enregistrer" else "Ajouter",
                onClick = { onSave(name.trim(), host.trim(), user.trim(), pass.trim()) },
                enabled = canSave,
                primary = true,
            )
        },
    ) {
        Column {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nom") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
            )
            OutlinedTextField(
                value = host,
                onValueChange = { value ->
                    // A full Xtream link carries the credentials in its query string
                    val uri = Uri.parse(value.trim())
                    val linkUser = runCatching { uri.getQueryParameter("username") }.getOrNull()
                    val linkPass = runCatching { uri.getQueryParameter("password") }.getOrNull()
                    if (!linkUser.isNullOrEmpty() && !linkPass.isNullOrEmpty()) {
                        user = linkUser
                        pass = linkPass
                        // Only scheme and authority are kept, so any path and query are dropped
                        // from the stored host.
                        host = "${uri.scheme}://${uri.authority}"
                    } else {
                        // Plain input is stored exactly as typed, without trimming. Trimming
                        // happens in canSave and when saving.
                        host = value
                    }
                },
                label = { Text("Adresse ou lien Xtream") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                label = { Text("Utilisateur") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // In edit mode the label tells the user that leaving this field empty keeps the old
            // password. An empty string is still passed to onSave.
            OutlinedTextField(
                value = pass,
                onValueChange = { pass = it },
                label = { Text(if (isEdit) "Mot de passe (vide = inchangé)" else "Mot de passe") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Stateful wrapper around WgmPlaylists. It decides which dialog is open and translates UI events
 * into the caller's add, update, delete, activate, deactivate, refresh and unlock callbacks.
 */
@Composable
fun PlaylistScreen(
    list: List<Playlist>,
    lockedCount: Int,
    activeId: Int?,
    onAdd: (String, String, String, String) -> Unit,
    onUpdate: (Playlist, String, String, String, String) -> Unit,
    onDelete: (Playlist) -> Unit,
    onActivate: (Playlist, (String) -> Unit) -> Unit,
    onDeactivate: () -> Unit,
    onRefresh: () -> Unit,
    onUnlock: (String) -> Unit,
) {
    var showForm by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Playlist?>(null) }
    var pendingDelete by remember { mutableStateOf<Playlist?>(null) }
    var showUnlock by remember { mutableStateOf(false) }
    var unlockCode by remember { mutableStateOf("") }
    // activatingId holds the id of the playlist whose activation is in flight. The matching card
    // shows "Activation…" and its pill is disabled until the id is cleared.
    var activatingId by remember { mutableStateOf<Int?>(null) }
    val state = rememberLazyGridState()
    val focus = remember { FocusRequester() }

    // indexOfFirst returns -1 when no entry matches, and coerceAtLeast turns that into 0. For
    // example, with ids [4, 7, 9], activeId 7 gives 1, while activeId null or 12 gives 0.
    val focusIndex = remember(list, activeId) {
        list.indexOfFirst { it.id == activeId }.coerceAtLeast(0)
    }
    // Keyed on size and focusIndex, so the effect reruns when entries are added or removed or the
    // active playlist changes. Edits that keep both values do not rerun it. The scroll happens
    // first so the target card is composed and carries the requester. requestFocus throws if the
    // requester is not attached, which runCatching absorbs.
    LaunchedEffect(list.size, focusIndex) {
        if (list.isNotEmpty()) {
            state.scrollToItem(focusIndex)
            runCatching { focus.requestFocus() }
        }
    }

    // The Scaffold's content padding is ignored. In the callbacks below, add clears editing so the
    // form opens in create mode. Activate hands the caller a lambda that clears activatingId, and
    // the card stays in its "Activation…" state until the caller invokes it.
    Scaffold(
        floatingActionButton = {},
        containerColor = MaterialTheme.colorScheme.background,
    ) { _ ->
        WgmPlaylists(
            list = list,
            lockedCount = lockedCount,
            activeId = activeId,
            activatingId = activatingId,
            focusIndex = focusIndex,
            requester = focus,
            state = state,
            onAdd = {
                editing = null
                showForm = true
            },
            onRefresh = onRefresh,
            onUnlock = {
                unlockCode = ""
                showUnlock = true
            },
            onActivate = { entry ->
                activatingId = entry.id
                onActivate(entry) { activatingId = null }
            },
            onDeactivate = onDeactivate,
            onEdit = { entry ->
                editing = entry
                showForm = true
            },
            onDelete = { entry -> pendingDelete = entry },
        )

        // onSave reads editing at click time to choose between onAdd and onUpdate. Both dismiss
        // and save reset showForm and editing together, so the next open starts clean.
        if (showForm) {
            PlaylistFormDialog(
                playlist = editing,
                onDismiss = {
                    showForm = false
                    editing = null
                },
                onSave = { name, host, user, pass ->
                    val target = editing
                    if (target == null) {
                        onAdd(name, host, user, pass)
                    } else {
                        onUpdate(target, name, host, user, pass)
                    }
                    showForm = false
                    editing = null
                },
            )
        }

        // The dialog stays up while pendingDelete is non-null. target is captured here, so the
        // delete acts on the entry chosen when the dialog opened. The dialog body is empty because
        // the subtitle carries the message.
        pendingDelete?.let { target ->
            WgmDialog(
                title = "Supprimer la playlist",
                onDismiss = { pendingDelete = null },
                subtitle = "« ${target.name} » sera supprimée.",
                actions = {
                    WgmPill(Icons.Filled.Close, "Annuler", { pendingDelete = null })
                    WgmPill(
                        Icons.Filled.Delete,
                        "Supprimer",
                        onClick = {
                            onDelete(target)
                            pendingDelete = null
                        },
                        primary = true,
                    )
                },
            ) {}
        }

        // unlockCode is reset when the dialog is opened, not when it closes. The dialog closes
        // right after onUnlock with the trimmed code, whether or not the code is accepted.
        if (showUnlock) {
            WgmDialog(
                title = "Déverrouiller",
                onDismiss = { showUnlock = false },
                subtitle = "Saisissez le code pour afficher les playlists verrouillées.",
                actions = {
                    WgmPill(Icons.Filled.Close, "Annuler", { showUnlock = false })
                    WgmPill(
                        Icons.Filled.Lock,
                        "Déverrouiller",
                        onClick = {
                            onUnlock(unlockCode.trim())
                            showUnlock = false
                        },
                        primary = true,
                    )
                },
            ) {
                OutlinedTextField(
                    value = unlockCode,
                    onValueChange = { unlockCode = it },
                    label = { Text("Code") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        }
    }
}

/**
 * Stateless layout. Every interaction is forwarded to a callback, and only the card at focusIndex
 * receives requester.
 */
@Composable
fun WgmPlaylists(
    list: List<Playlist>,
    lockedCount: Int,
    activeId: Int?,
    activatingId: Int?,
    focusIndex: Int,
    requester: FocusRequester,
    state: LazyGridState,
    onAdd: () -> Unit,
    onRefresh: () -> Unit,
    onUnlock: () -> Unit,
    onActivate: (Playlist) -> Unit,
    onDeactivate: () -> Unit,
    onEdit: (Playlist) -> Unit,
    onDelete: (Playlist) -> Unit,
) {
    // Background is a three-stop vertical gradient whose colours pass through wgmTone.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to wgmTone(0xFF1C1650L),
                    0.4f to wgmTone(0xFF0A1030L),
                    1f to wgmTone(0xFF060B1EL),
                ),
            )
            .padding(start = 28.dp, top = 22.dp, end = 28.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Mes playlists", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // The French plural "s" is added only when the count is above 1, so both 0 and 1
                // read as singular.
                Text(
                    "${list.size} enregistrée${if (list.size > 1) "s" else ""}",
                    color = Color.White.copy(alpha = .55f),
                    fontSize = 13.sp,
                )
            }
            WgmPill(Icons.Filled.Add, "Ajouter", onAdd)
            Spacer(Modifier.width(10.dp))
            WgmPill(Icons.Filled.Refresh, "Récupérer du portail", onRefresh)
            // The unlock pill and its spacer appear only while at least one playlist is locked.
            if (lockedCount > 0) {
                Spacer(Modifier.width(10.dp))
                WgmPill(Icons.Filled.Lock, "Déverrouiller", onUnlock)
            }
        }

        Spacer(Modifier.height(16.dp))

        // With an empty list the grid is not composed, so state has no items. PlaylistScreen's
        // effect skips scrolling in that case.
        if (list.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aucune liste Xtream enregistrée", color = Color.White.copy(alpha = .6f))
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = state,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keys are playlist ids, so ids must be unique within the list, because the lazy
                // grid rejects duplicate keys. Keys also keep each card's focus state tied to its
                // playlist when the order changes.
                itemsIndexed(list, key = { _, entry -> entry.id }) { index, entry ->
                    WgmPlaylistCard(
                        playlist = entry,
                        active = entry.id == activeId,
                        activating = entry.id == activatingId,
                        requester = if (index == focusIndex) requester else null,
                        onActivate = { onActivate(entry) },
                        onDeactivate = onDeactivate,
                        onEdit = { onEdit(entry) },
                        onDelete = { onDelete(entry) },
                    )
                }
            }
        }
    }
}

/**
 * Rounded label button. The background and border strengthen with focus, and primary gives a
 * slightly brighter unfocused fill.
 */
@Composable
fun WgmPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    val brand = wgmTone(0xFF0B1530L)
    val shape = RoundedCornerShape(12.dp)
    val ink = Color.White
    // Focus outranks primary: a focused pill is solid white whatever its role.
    val bg = when {
        focused -> ink
        primary -> ink.copy(alpha = .14f)
        else -> ink.copy(alpha = .08f)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, ink.copy(alpha = if (focused) 1f else .2f), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // Foreground inverts with the background: brand colour on white when focused, white
        // otherwise.
        val fg = if (focused) brand else ink
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
        Spacer(Modifier.width(8.dp))
        Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * One playlist tile. The activate/deactivate pill is always shown, and edit and delete appear only
 * for playlists not managed elsewhere.
 */
@Composable
fun WgmPlaylistCard(
    playlist: Playlist,
    active: Boolean,
    activating: Boolean,
    requester: FocusRequester?,
    onActivate: () -> Unit,
    onDeactivate: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // A non-null managedPlaylistId marks the playlist as managed, which changes the subtitle and
    // hides editing and deletion.
    val managed = playlist.managedPlaylistId != null
    val shape = RoundedCornerShape(16.dp)
    val ink = Color.White

    // focusGroup groups the card's buttons for focus movement. hasFocus, rather than isFocused, is
    // used because the card itself is never focused; it highlights while any child pill has focus.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .focusGroup()
            .onFocusChanged { focused = it.hasFocus }
            .clip(shape)
            .background(ink.copy(alpha = if (focused) .1f else .05f))
            .border(if (focused) 2.dp else 1.dp, if (focused) ink else ink.copy(alpha = .12f), shape)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                playlist.name,
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The ACTIVE badge appears only on the card whose id equals activeId.
            if (active) {
                Text(
                    "ACTIVE",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = wgmTone(0xFF0B1530L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
        }
        Text(
            if (managed) "Gérée depuis le site" else "Playlist Xtream enregistrée",
            color = ink.copy(alpha = .55f),
            fontSize = 13.sp,
        )
        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.CalendarMonth,
                null,
                modifier = Modifier.size(15.dp),
                tint = playlistExpirationColor(playlist.expiresAtMillis),
            )
            Spacer(Modifier.width(6.dp))
            // Copying to a local val lets the null check smart-cast the Long? below.
            val expiresAt = playlist.expiresAtMillis
            Text(
                text = when {
                    expiresAt == null -> "Expiration non communiquée"
                    // A timestamp equal to now already counts as expired, matching
                    // playlistExpirationColor. The comparison uses the clock at composition time,
                    // so the text changes only on recomposition.
                    expiresAt <= System.currentTimeMillis() ->
                        "Playlist expirée le " + SimpleDateFormat("d MMMM yyyy", Locale.FRENCH).format(Date(expiresAt))
                    else ->
                        "Expire le " + SimpleDateFormat("d MMMM yyyy", Locale.FRENCH).format(Date(expiresAt))
                },
                color = playlistExpirationColor(playlist.expiresAtMillis),
                fontSize = 13.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label gives activating precedence over active. The click still chooses by
            // active, but it cannot fire while activating because the pill is disabled.
            WgmPill(
                if (active) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                if (activating) "Activation…" else if (active) "Désactiver" else "Activer",
                onClick = { if (active) onDeactivate() else onActivate() },
                modifier = Modifier.weight(1f).then(requester?.let { Modifier.focusRequester(it) } ?: Modifier),
                enabled = !activating,
                primary = !active,
            )
            // Managed playlists show only the activate pill, so they cannot be edited or deleted
            // from here.
            if (!managed) {
                WgmRoundIcon(Icons.Filled.Edit, "Modifier", onEdit)
                WgmRoundIcon(Icons.Filled.Delete, "Supprimer", onDelete, true)
            }
        }
    }
}

/**
 * Circular icon button with a description for accessibility. danger switches the tint to red
 * shades.
 */
@Composable
fun WgmRoundIcon(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(if (focused) Color.White else Color.White.copy(alpha = .08f))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = when {
                focused && danger -> Color(0xFFD32F2F)
                focused -> wgmTone(0xFF0B1530L)
                danger -> Color(0xFFFF6B5E)
                else -> Color.White
            },
        )
    }
}

/**
 * Shares the card text's three cases: null gives muted onSurface, now or earlier gives the error
 * colour, and a future time gives the primary colour.
 */
@Composable
fun playlistExpirationColor(expiresAt: Long?): Color =
    when {
        expiresAt == null -> MaterialTheme.colorScheme.onSurface.copy(alpha = .55f)
        expiresAt <= System.currentTimeMillis() -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }
