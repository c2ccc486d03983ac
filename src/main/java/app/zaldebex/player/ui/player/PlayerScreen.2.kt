package app.zaldebex.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.VideoSize
import app.zaldebex.player.ui.InfoLine
import app.zaldebex.player.ui.WgmInfoSheet
import app.zaldebex.player.ui.main.TvC

@Composable
fun PillC(
    asset: ImageVector,
    label: String?,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    activated: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.height(40.dp).then(if (label == null) Modifier.width(56.dp) else Modifier)
            .clip(RoundedCornerShape(20.dp))
            .background(when {
                focused -> Color.White
                activated -> TvC.Cyan
                else -> Color.Transparent
            })
            .border(1.dp, if (focused || activated) Color.Transparent else Color.White.copy(0.16f), RoundedCornerShape(20.dp))
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .clickable(onClick = onClick)
            .padding(horizontal = if (label == null) 0.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        val tint = if (focused || activated) TvC.Ink else TvC.Text
        Icon(asset, label, tint = tint, modifier = Modifier.size(20.dp))
        if (label != null) {
            Spacer(Modifier.width(8.dp))
            Text(label, color = tint, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** Round server-info button. */
@Composable
private fun InfoButton(onFocus: () -> Unit, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier.size(44.dp).clip(CircleShape)
            .background(if (focused) Color.White else Color.White.copy(0.07f))
            .border(1.dp, if (focused) Color.Transparent else Color.White.copy(0.12f), CircleShape)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(TvIcons.Info, "Infos serveur", tint = if (focused) TvC.Ink else TvC.Text, modifier = Modifier.size(18.dp))
    }
}

/** Playback information sheet shown through [WgmInfoSheet]. */
@Composable
fun PlaybackInfoDialog(
    source: String?, live: Boolean, videoSize: VideoSize, networkClass: String?, onDismiss: () -> Unit,
) {
    // Buckets use width only, so a 1280×720 stream shows "HD". A width below 1280, such as 720,
    // shows as "720p" even though it is a width. Width 0, before the first frame is sized, shows
    // as still detecting.
    val resLabel = when {
        videoSize.width >= 3840 -> "4K / UHD"
        videoSize.width >= 1920 -> "Full HD"
        videoSize.width >= 1280 -> "HD"
        videoSize.width > 0 -> "${videoSize.width}p"
        else -> "Détection en cours"
    }
    // A null or unrecognised class falls back to "Moyen", so the sheet always shows a buffer
    // label.
    val networkLabel = when (networkClass) {
        "high" -> "Élevé"; "low" -> "Faible"; else -> "Moyen"
    }
    WgmInfoSheet(
        source = source, onDismiss = onDismiss, title = "Informations de lecture",
        tags = listOf(if (live) "Direct" else "À la demande", resLabel),
        live = live,
        details = listOf(
            InfoLine("Image", if (videoSize.width > 0) "${videoSize.width} × ${videoSize.height}" else "Détection en cours"),
            InfoLine("Qualité", resLabel),
            InfoLine("Tampon réseau", networkLabel),
            InfoLine("Lecteur", "ExoPlayer"),
        ),
    )
}

@Composable
fun PlayerBarPill(
    asset: ImageVector,
    label: String,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    dot: RemoteKey? = null,
) {
    val cs = MaterialTheme.colorScheme
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (focused) cs.primary else cs.onSurface.copy(alpha = 0.06f))
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else cs.onSurface.copy(alpha = 0.18f), RoundedCornerShape(9.dp))
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        val fg = if (focused) Color(0xFF04121B) else cs.onSurface
        // The coloured dot is drawn only when a remote key is given, before the icon.
        if (dot != null) Box(Modifier.size(8.dp).background(dot.colour, CircleShape))
        Icon(asset, label, tint = fg, modifier = Modifier.size(17.dp))
        Text(label, color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.sp, maxLines = 1)
    }
}
