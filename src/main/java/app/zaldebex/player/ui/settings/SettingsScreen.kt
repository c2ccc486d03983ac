package app.zaldebex.player.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.AppNotice
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.PillButton
import app.zaldebex.player.ui.TvWindowScaled
import app.zaldebex.player.ui.WgmCodeDialog
import app.zaldebex.player.ui.WgmDialog
import app.zaldebex.player.ui.main.TvC
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** Whether settings rows are laid out as cards (the guide's settings panel). */
val LocalSettingsCards = compositionLocalOf { false }

/** The width of one settings card when [LocalSettingsCards] is on. */
val LocalSettingsCardWidth = compositionLocalOf { 0.dp }

/** Screens shorter than 600 dp use the dense row padding. */
@Composable
fun isDenseTv(): Boolean = LocalConfiguration.current.screenHeightDp in 1..599

/** "Normale (100 %)" and the like for a live overlay text scale. */
fun liveOverlayTextScaleLabel(scale: Float): String {
    val name = when {
        scale < 0.95f -> "Petite"
        scale < 1.08f -> "Normale"
        scale < 1.22f -> "Grande"
        else -> "Très grande"
    }
    return "$name (${(scale * 100).roundToInt()} %)"
}

/** The next size up from [scale] (0.9, 1.0, 1.15, 1.3), back to 0.9 after the largest. */
fun nextLiveOverlayTextScale(scale: Float): Float = when {
    scale < 0.95f -> 1.0f
    scale < 1.08f -> 1.15f
    scale < 1.22f -> 1.3f
    else -> 0.9f
}

/** The categories of the settings screen, in order; the titles are the keys SettingsCategoryContent routes. */
val SettingSections = listOf(
    SettingSection(Icons.Filled.PlayArrow, "Lecture", "Reprise, reconnexion, pistes"),
    SettingSection(Icons.Filled.ClosedCaption, "Sous-titres", "Langue préférée"),
    SettingSection(Icons.Filled.DateRange, "EPG & rattrapage", "Guide et archives"),
    SettingSection(Icons.Filled.Storage, "Stockage", "Données de l’application"),
    SettingSection(Icons.Filled.AccountCircle, "Compte & listes", "Playlists, connexion, mises à jour"),
    SettingSection(Icons.Filled.Lock, "Contrôle parental", "Catégories adultes et code"),
    SettingSection(Icons.Filled.Palette, "Interface", "Apparence, texte TV, télécommande"),
    SettingSection(Icons.Filled.Info, "À propos", "Version de l’application"),
)

private fun <T> cycle(choices: List<Pair<T, String>>, current: T): T {
    val index = maxOf(choices.indexOfFirst { it.first == current }, 0)
    return choices[(index + 1) % choices.size].first
}

private fun <T> label(choices: List<Pair<T, String>>, current: T): String =
    choices.firstOrNull { it.first == current }?.second ?: choices.first().second

private val SubtitleChoices = listOf("fra" to "Français", "eng" to "Anglais", "off" to "Désactivés")
private val AutoResumeChoices = listOf("ask" to "Demander", "always" to "Toujours", "never" to "Jamais")
private val ReconnectChoices = listOf("auto" to "Automatique", "off" to "Désactivée")
private val AudioChoices = listOf("fra" to "Français", "eng" to "Anglais", "default" to "Piste du flux")
private val SkinChoices = listOf("zaldebex" to "ZALDEBEX", "classic" to "Classique")

private fun onOff(value: Boolean) = if (value) "Activé" else "Désactivé"

/**
 * One settings row: icon, title and value; OK or a tap runs [onClick]. A [highlighted] value is
 * drawn in cyan. As a card (LocalSettingsCards) it takes the card width.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    value: String,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val cards = LocalSettingsCards.current
    val dense = isDenseTv()
    Row(
        modifier = (if (cards) Modifier.width(LocalSettingsCardWidth.current) else Modifier.fillMaxWidth())
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused) TvC.FocusFill else TvC.Panel)
            .border(1.dp, if (focused) TvC.Cyan else TvC.PanelBorder, RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = if (dense) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = TvC.Cyan)
        Spacer(Modifier.width(16.dp))
        Text(title, Modifier.weight(1f), color = TvC.Text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = if (highlighted) TvC.Cyan else TvC.Soft, fontSize = 15.sp)
    }
}

@Composable
fun PlaybackSettingsRows(
    subtitleLanguage: String,
    onSubtitleLanguageChange: (String) -> Unit,
    autoResume: String,
    onAutoResume: (String?) -> Unit,
    reconnect: String,
    onReconnect: (String?) -> Unit,
    audioTrackPreference: String,
    onAudioTrackPreference: (String?) -> Unit,
) {
    SubtitleSettingsRows(subtitleLanguage, onSubtitleLanguageChange)
    SettingsRow(Icons.Filled.PlayArrow, "Reprise de lecture", label(AutoResumeChoices, autoResume)) {
        onAutoResume(cycle(AutoResumeChoices, autoResume))
    }
    SettingsRow(Icons.Filled.Refresh, "Reconnexion", label(ReconnectChoices, reconnect), reconnect == "auto") {
        onReconnect(cycle(ReconnectChoices, reconnect))
    }
    SettingsRow(Icons.Filled.Audiotrack, "Piste audio préférée", label(AudioChoices, audioTrackPreference)) {
        onAudioTrackPreference(cycle(AudioChoices, audioTrackPreference))
    }
}

@Composable
fun SubtitleSettingsRows(subtitleLanguage: String, onSubtitleLanguageChange: (String) -> Unit) {
    SettingsRow(Icons.Filled.ClosedCaption, "Langue des sous-titres", label(SubtitleChoices, subtitleLanguage)) {
        onSubtitleLanguageChange(cycle(SubtitleChoices, subtitleLanguage))
    }
}

/** What the guide and catch-up take from the provider; nothing to choose. */
@Composable
fun EpgSettingsRows() {
    SettingsRow(Icons.Filled.DateRange, "Guide des programmes", "Fourni par la playlist") {}
    SettingsRow(Icons.Filled.Refresh, "Rattrapage", "Chaînes avec archive") {}
}

/** The space the app's data takes; nothing to choose. */
@Composable
fun InformativeRows() {
    val context = LocalContext.current
    val bytes = remember { context.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }
    SettingsRow(Icons.Filled.Storage, "Cache", "%.1f Mo".format(bytes / 1_048_576.0)) {}
}

@Composable
fun AccountSettingsRows(onAccountClick: () -> Unit, accountToggle: Boolean, onAccountToggle: (Boolean) -> Unit) {
    SettingsRow(Icons.Filled.ViewList, "Playlists", "Gérer", onClick = onAccountClick)
    SettingsRow(Icons.Filled.AccountCircle, "Connexion automatique", onOff(accountToggle), accountToggle) {
        onAccountToggle(!accountToggle)
    }
}

/**
 * The parental switch and its code. With a code set, switching the filter off asks for it
 * first; a wrong code changes nothing.
 */
@Composable
fun ParentalSettingsRows(enabled: Boolean, onEnabled: (Boolean?) -> Unit, pin: String, onPin: (String?) -> Unit) {
    val context = LocalContext.current
    var asking by remember { mutableStateOf<String?>(null) }
    SettingsRow(Icons.Filled.Lock, "Masquer les catégories adultes", onOff(enabled), enabled) {
        if (enabled && pin.isNotEmpty()) asking = "unlock" else onEnabled(!enabled)
    }
    SettingsRow(Icons.Filled.Lock, "Code parental", if (pin.isEmpty()) "Aucun" else "••••") {
        asking = if (pin.isEmpty()) "set" else "change"
    }
    when (asking) {
        "unlock", "change" -> WgmCodeDialog(
            onSubmit = { code ->
                if (code == pin) {
                    if (asking == "unlock") onEnabled(false) else onPin("")
                } else {
                    AppNotice.makeText(context, "Code incorrect", AppNotice.LENGTH_SHORT).show()
                }
                asking = null
            },
            onDismiss = { asking = null },
            title = "Code parental actuel",
            enabled = true,
            onChange = {},
        )
        "set" -> WgmCodeDialog(
            onSubmit = { code ->
                onPin(code)
                asking = null
            },
            onDismiss = { asking = null },
            title = "Nouveau code parental (4 chiffres)",
            enabled = true,
            onChange = {},
        )
    }
}

@Composable
fun InterfaceSettingsRows(
    interfaceSkin: String,
    onInterfaceSkinChange: (String) -> Unit,
    settingsBlur: Boolean,
    onSettingsBlurChange: (Boolean) -> Unit,
    playerGlassTopbar: Boolean,
    onPlayerGlassTopbarChange: (Boolean) -> Unit,
    homeGlowEnabled: Boolean,
    onHomeGlowChange: (Boolean) -> Unit,
    liveOverlayTextScale: Float,
    onLiveOverlayTextScaleChange: (Float) -> Unit,
) {
    val rows = remember { TvSettingsRows() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    SettingsRow(Icons.Filled.Palette, "Thème", label(SkinChoices, interfaceSkin)) {
        onInterfaceSkinChange(cycle(SkinChoices, interfaceSkin))
    }
    SettingsRow(Icons.Filled.BlurOn, "Flou des paramètres", onOff(settingsBlur), settingsBlur) {
        onSettingsBlurChange(!settingsBlur)
    }
    SettingsRow(Icons.Filled.Tv, "Barre du lecteur en verre", onOff(playerGlassTopbar), playerGlassTopbar) {
        onPlayerGlassTopbarChange(!playerGlassTopbar)
    }
    SettingsRow(Icons.Filled.AutoAwesome, "Halo de l’accueil", onOff(homeGlowEnabled), homeGlowEnabled) {
        onHomeGlowChange(!homeGlowEnabled)
    }
    Row(Modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Delete, null, Modifier.size(24.dp), tint = TvC.Cyan)
        Spacer(Modifier.width(16.dp))
        Text("Cache des images", Modifier.weight(1f), color = TvC.Text, fontSize = 16.sp)
        OutlinedButton(
            onClick = {
                Glide.get(context).clearMemory()
                scope.launch {
                    withContext(Dispatchers.IO) { Glide.get(context).clearDiskCache() }
                    AppNotice.makeText(context, "Cache vidé", AppNotice.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.focusRequester(rows.clearCacheButton),
        ) {
            Text("Vider le cache")
        }
    }
    TvLiveOverlayTextScaleControl(liveOverlayTextScale, onLiveOverlayTextScaleChange, rows)
    RecallRemoteSettingRows()
}

@Composable
fun AboutSettingsRows(onAbout: () -> Unit) {
    val context = LocalContext.current
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "—"
    }
    SettingsRow(Icons.Filled.Info, "ZALDEBEX", "Version $version", onClick = onAbout)
}

/**
 * The settings route: the categories on the left, the rows of the chosen one on the right. Each
 * row reads its value from [MainViewModel.appSettings] (or the view model) and saves the choice.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel, onOpenPlaylists: () -> Unit = {}, onBack: () -> Unit = {}) {
    val settings = viewModel.appSettings
    val scope = rememberCoroutineScope()
    fun save(block: suspend app.zaldebex.player.data.local.AppSettings.() -> Unit) {
        scope.launch { settings?.block() }
    }
    val subtitle by (settings?.preferredSubtitleLang ?: flowOf("fra")).collectAsState("fra")
    val autoResume by (settings?.autoResume ?: flowOf("ask")).collectAsState("ask")
    val reconnect by (settings?.reconnect ?: flowOf("auto")).collectAsState("auto")
    val audio by (settings?.audioTrackPreference ?: flowOf("fra")).collectAsState("fra")
    val autoLogin by (settings?.autoLogin ?: flowOf(true)).collectAsState(true)
    val checkUpdates by (settings?.checkUpdates ?: flowOf(true)).collectAsState(true)
    val skin by (settings?.interfaceSkin ?: flowOf("zaldebex")).collectAsState("zaldebex")
    val blur by (settings?.settingsBlur ?: flowOf(true)).collectAsState(true)
    val glass by (settings?.playerGlassTopbar ?: flowOf(true)).collectAsState(true)
    val glow by (settings?.homeGlow ?: flowOf(true)).collectAsState(true)
    val textScale by (settings?.liveOverlayTextScale ?: flowOf(1.0f)).collectAsState(1.0f)
    val parental by viewModel.parentalControlEnabled.collectAsState()
    val pin by (settings?.parentalPin ?: flowOf("")).collectAsState("")
    var category by remember { mutableStateOf(SettingSections.first().title) }
    var showAbout by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    TvWindowScaled {
        Row(
            Modifier.fillMaxSize().background(TvC.Background).padding(horizontal = 40.dp, vertical = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(
                Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("PARAMÈTRES", color = TvC.Muted, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                SettingSections.forEach { section ->
                    SectionItem(section, section.title == category) { category = section.title }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(category, color = TvC.Text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                SettingsCategoryContent(
                    category = category,
                    onAbout = { showAbout = true },
                    playbackSubtitleLanguage = subtitle,
                    onPlaybackSubtitleLanguageChange = { save { setPreferredSubtitleLang(it) } },
                    autoResume = autoResume,
                    onAutoResume = { v -> v?.let { save { setAutoResume(it) } } },
                    reconnect = reconnect,
                    onReconnect = { v -> v?.let { save { setReconnect(it) } } },
                    audioTrackPreference = audio,
                    onAudioTrackPreference = { v -> v?.let { save { setAudioTrackPreference(it) } } },
                    onAccountClick = onOpenPlaylists,
                    accountToggle = autoLogin,
                    onAccountToggle = { save { setAutoLogin(it) } },
                    autoUpdateEnabled = checkUpdates,
                    onAutoUpdateEnabled = { save { setCheckUpdates(it) } },
                    interfaceSkin = skin,
                    onInterfaceSkinChange = { save { setInterfaceSkin(it) } },
                    settingsBlur = blur,
                    onSettingsBlurChange = { save { setSettingsBlur(it) } },
                    playerGlassTopbar = glass,
                    onPlayerGlassTopbarChange = { save { setPlayerGlassTopbar(it) } },
                    homeGlow = glow,
                    onHomeGlowChange = { save { setHomeGlow(it) } },
                    liveOverlayTextScale = textScale,
                    onLiveOverlayTextScaleChange = { save { setLiveOverlayTextScale(it) } },
                    parentalEnabled = parental,
                    onParentalEnabled = { v -> v?.let { viewModel.setParentalControl(it) } },
                    parentalPin = pin,
                    onParentalPin = { v -> v?.let { save { setParentalPin(it) } } },
                )
            }
        }
    }
    if (showAbout) {
        WgmDialog(
            title = "À propos",
            onDismiss = { showAbout = false },
            actions = { PillButton("Fermer", { showAbout = false }, primary = true) },
        ) {
            Text("ZALDEBEX, lecteur IPTV pour Android TV.", color = Color.White)
        }
    }
}

@Composable
private fun SectionItem(section: SettingSection, selected: Boolean, onSelect: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused) Color.White else if (selected) TvC.FocusFill else Color.Transparent)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onSelect()
            }
            .clickable(onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(section.icon, null, Modifier.size(24.dp), tint = if (focused) TvC.Ink else TvC.Cyan)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(section.title, color = if (focused) TvC.Ink else TvC.Text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(section.description, color = if (focused) TvC.Ink else TvC.Muted, fontSize = 12.sp)
        }
    }
}
