/*
 * Holds the small building blocks of the player screens: colour keys of the remote, data holders
 * for the live band, the group chip, a track picker list, a recent-channels dialog, the control
 * pill row and simple info, seek and button pieces. PlayerControls decides which pills appear from
 * the live, zap, guide, catch-up and audio flags, in a fixed left-to-right order.
 * TrackSelectionList shares a mutable Ref flag with its caller, and only the first row composed
 * while that flag is true attaches the focus requester.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import app.zaldebex.player.data.model.Channel
import app.zaldebex.player.ui.main.TvC
import kotlin.jvm.internal.Ref

/** The four colour keys of the remote (key codes 183..186), each with its own colour. */
enum class RemoteKey(val colour: Color) {
    RED(Color(0xFFEF4444)),
    GREEN(Color(0xFF34D399)),
    YELLOW(Color(0xFFFBBF24)),
    BLUE(Color(0xFF60A5FA)),
}

/** Icons of the player bars. */
object TvIcons {
    /**
     * A getter rather than a stored value, so each access reads Icons.Filled.Info afresh.
     */
    val Info: ImageVector get() = Icons.Filled.Info
}

/** A channel of the live overlay band, with its programmes and favourite flag. */
data class LiveChannel(val channel: Channel, val programs: List<app.zaldebex.player.data.model.EpgProgram>?, val favorite: Boolean)

/** A group ("scope") of the live overlay band. */
data class LiveScope(val id: String?, val name: String)

/** A group chip of the channel band. */
@Composable
fun ChipButton(text: String, selected: Boolean) {
    /**
     * A selected chip inverts its colours to cyan with ink text. Long group names are cut to one
     * line.
     */
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(17.dp))
            .background(if (selected) TvC.Cyan else TvC.Chip)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) TvC.Ink else TvC.Text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

@Composable
fun RowScope.TrackSelectionDialogButtons(onDismiss: () -> Unit) {
    // This only dismisses the dialog; track choices are applied by the list rows themselves.
    TextButton(onClick = onDismiss) { Text("Fermer") }
}

/** The tracks of [trackType]; the first row takes [focusRequester] while [focusFirstTrack] holds. */
@Composable
fun ColumnScope.TrackSelectionList(
    groups: List<Tracks.Group>,
    trackType: Int,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    focusFirstTrack: Ref.BooleanRef,
    onSelect: (Tracks.Group, Int) -> Unit,
) {
    // The empty message is shown and the loop below runs over nothing, so no rows follow it.
    if (groups.isEmpty()) {
        Text("Aucune piste disponible", color = TvC.Muted, fontSize = 15.sp)
    }
    groups.forEach { group ->
        for (i in 0 until group.length) {
            val format = group.getTrackFormat(i)
            // The first non-blank of label, language and MIME type is used. For example, a null
            // label with language "fr" shows "fr", and a third track with none of them shows
            // "Piste 3".
            val label = listOfNotNull(format.label, format.language, format.sampleMimeType)
                .firstOrNull { it.isNotBlank() } ?: "Piste ${i + 1}"
            // Read-then-clear means only the first row across all groups takes the focus
            // requester. Writing a plain Ref does not schedule recomposition.
            val first = focusFirstTrack.element
            focusFirstTrack.element = false
            // A click applies the selection before dismissing. Tracks already selected are drawn
            // in cyan.
            Text(
                label,
                modifier = Modifier.fillMaxWidth()
                    .then(if (first) Modifier.focusRequester(focusRequester) else Modifier)
                    .clickable { onSelect(group, i); onDismiss() }
                    .padding(12.dp),
                color = if (group.isTrackSelected(i)) TvC.Cyan else Color.White,
                fontSize = 15.sp,
            )
        }
    }
}

/** Recently watched channels; OK on one switches back to it. */
@Composable
fun RecallWindow(channels: List<Channel>, onClose: () -> Unit, onSelect: (Channel) -> Unit) {
    // The lambda before the content block draws a ✕ button that runs onClose.
    app.zaldebex.player.ui.WgmDialog(
        "Chaînes récentes",
        onClose,
        "Revenir à une chaîne regardée récemment.",
        520.dp,
        false,
        null,
        { TextButton(onClick = onClose) { Text("\u2715") } },
    ) {
        if (channels.isEmpty()) Text("Aucune chaîne récente", color = TvC.Muted, fontSize = 15.sp)
        // Choosing a channel calls onSelect first, then closes the dialog.
        channels.forEach { channel ->
            Text(
                channel.name,
                modifier = Modifier.fillMaxWidth().clickable { onSelect(channel); onClose() }.padding(12.dp),
                color = Color.White,
                fontSize = 15.sp,
            )
        }
    }
}

/** The controls row of [PlayerInfoContent]. */
@Composable
fun RowScope.PlayerControls(
    isLive: Boolean,
    playPauseFocus: FocusRequester, onPlayPause: () -> Unit, onRestart: () -> Unit,
    rewindFocus: FocusRequester, onRewind: () -> Unit,
    forwardFocus: FocusRequester, onForward: () -> Unit,
    canZap: Boolean,
    previousFocus: FocusRequester, onPrevious: () -> Unit,
    nextFocus: FocusRequester, onNext: () -> Unit,
    hasGuide: Boolean, guideFocus: FocusRequester, onGuide: () -> Unit,
    channelsFocus: FocusRequester, onChannels: () -> Unit,
    info: LivePlayerInfo,
    favoriteFocus: FocusRequester, onToggleFavorite: () -> Unit,
    hasAudioTracks: Boolean, qualityLabel: String,
    audioFocus: FocusRequester, onAudio: () -> Unit,
    subtitlesFocus: FocusRequester, onSubtitles: () -> Unit,
    settingsFocus: FocusRequester, onSettings: () -> Unit,
) {
    // One shared no-op is passed as the last callback of every pill.
    val none = {}
    // Remembered here rather than passed in, so both start-over pills use the same requester. Only
    // one of them can show, since their isLive conditions exclude each other.
    val restartFocus = remember { FocusRequester() }
    // Order is previous, rewind, play, forward, next. Live playback drops the seek pills, and no
    // zapping drops the skip pills.
    if (canZap) ControlPill(Icons.Filled.SkipPrevious, null, previousFocus, onPrevious, none)
    if (!isLive) ControlPill(Icons.Filled.FastRewind, null, rewindFocus, onRewind, none)
    ControlPill(Icons.Filled.PlayArrow, null, playPauseFocus, onPlayPause, none, true)
    if (!isLive) ControlPill(Icons.Filled.FastForward, null, forwardFocus, onForward, none)
    if (canZap) ControlPill(Icons.Filled.SkipNext, null, nextFocus, onNext, none)
    // Start over: the live programme from its beginning when catch-up allows it, else the item.
    if (!isLive) ControlPill(Icons.Filled.Replay, "Début", restartFocus, onRestart, none)
    // Live start-over needs both the catch-up flag and a non-null handler; otherwise no restart
    // pill appears for live.
    if (isLive && info.canCatchup && info.onStartOver != null) {
        ControlPill(Icons.Filled.Replay, "Début", restartFocus, info.onStartOver, none)
    }
    if (hasGuide) ControlPill(Icons.Filled.Tv, "Guide", guideFocus, onGuide, none)
    if (isLive) {
        ControlPill(Icons.Filled.List, "Chaînes", channelsFocus, onChannels, none)
        // The label gains a star while the channel is a favourite.
        ControlPill(Icons.Filled.Favorite, if (info.isFavorite) "Favori \u2605" else "Favori", favoriteFocus, onToggleFavorite, none)
    }
    // Audio shows only when tracks exist, while subtitles and settings always show. The settings
    // pill is labelled with the quality text.
    if (hasAudioTracks) ControlPill(Icons.Filled.Audiotrack, "Audio", audioFocus, onAudio, none)
    ControlPill(Icons.Filled.Subtitles, "Sous-titres", subtitlesFocus, onSubtitles, none)
    ControlPill(Icons.Filled.Settings, qualityLabel, settingsFocus, onSettings, none)
}

/* Parts of the older bar kept in ModernPlayerBar. */

@Composable
fun LiveProgramInfoSection() {
    Text("EN DIRECT", color = TvC.Live, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(12.dp))
}

@Composable
fun MovieInfoSection(title: String, subtitle: String) {
    Column(Modifier.padding(12.dp)) {
        Text(title, color = TvC.Text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // A blank subtitle leaves out the second line entirely.
        if (subtitle.isNotBlank()) Text(subtitle, color = TvC.Muted, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
fun FocusableSeekBar(positionMs: Long, durationMs: Long, bufferedPositionMs: Long?, onSeek: (Long) -> Unit, modifier: Modifier) {
    // The slider holds a fraction: 30_000 of 120_000 ms gives 0.25, and dragging to 0.5 seeks to
    // 60_000. A duration of 0 or less shows 0 and disables the slider.
    Slider(
        value = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
        onValueChange = { onSeek((it * durationMs).toLong()) },
        enabled = durationMs > 0,
        modifier = modifier,
    )
}

/**
 * Only delegates to formatTime.
 */
fun formatDuration(ms: Long): String = formatTime(ms)

@Composable
fun PlayerControlButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, isPrimary: Boolean = false, enabled: Boolean = true) {
    IconButton(onClick = onClick, enabled = enabled) {
        // Primary buttons are tinted cyan and the others use the text colour.
        Icon(icon, contentDescription, tint = if (isPrimary) TvC.Cyan else TvC.Text)
    }
}

@Composable
fun EpgOverlayButton(onClick: () -> Unit) {
    // Draws the guide icon with "Guide" as its content description.
    IconButton(onClick = onClick) { Icon(Icons.Filled.Tv, "Guide", tint = TvC.Text) }
}
