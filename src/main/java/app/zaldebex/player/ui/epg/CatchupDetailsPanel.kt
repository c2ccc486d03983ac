/*
 * Key handling and the detail pane for the catch-up browser. The tvZone overload turns the four
 * arrow keys into a unit step for onMove and forwards OK to onConfirm through the shared tvZone.
 * CatchupDetailsPanel draws the channel header, then the programme or a placeholder, then an
 * optional note. The replay and live buttons are pushed to the bottom. Which button looks focused
 * comes only from focusedButton, and clicks go straight to onPlay or onWatchLive.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.onTap
import app.zaldebex.player.ui.vod.tvZone
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * The catch-up browser's zones: OK runs [onConfirm]; the arrows come to [onMove] as a step
 * (dx, dy), which answers whether it used the key.
 */
internal fun Modifier.tvZone(
    requester: FocusRequester,
    latch: ConfirmLatch,
    onFocusChanged: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onMove: (dx: Int, dy: Int) -> Boolean,
): Modifier = tvZone(requester, latch, onFocusChanged, onConfirm = onConfirm, onKey = { key, _ ->
    when (key) {
        // Up is a negative dy. The Boolean from onMove is returned as the key's handled result,
        // and any non-arrow key returns false.
        Key.DirectionUp -> onMove(0, -1)
        Key.DirectionDown -> onMove(0, 1)
        Key.DirectionLeft -> onMove(-1, 0)
        Key.DirectionRight -> onMove(1, 0)
        else -> false
    }
})

/**
 * Details of the focused programme: channel, title, times and description, then the buttons:
 * replay (only when [playable]) and watch live. [focusedButton] is -1 without focus, 0 for replay,
 * 1 for live; [note] is an extra line under the description.
 */
@Composable
fun CatchupDetailsPanel(
    channelName: String?,
    channelIcon: String?,
    program: EpgProgram?,
    onRecord: (EpgProgram) -> Unit,
    detailText: String?,
    playable: Boolean,
    onWatchLive: () -> Unit,
    onPlay: () -> Unit,
    note: String?,
    focusedButton: Int,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(12.dp),
        color = SurfaceDark,
        border = BorderStroke(1.dp, if (focusedButton >= 0) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f) else PanelBorder),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and its 10dp spacer are drawn only for a non-blank URL, so a missing
                // icon leaves the name flush left.
                if (!channelIcon.isNullOrBlank()) {
                    GlideImage(
                        imageModel = { channelIcon },
                        modifier = Modifier.size(36.dp),
                        imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // A null name shows an empty line rather than removing the row.
                Text(channelName.orEmpty(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Without a programme the header and buttons remain; only the title, times and
            // description give way to the placeholder.
            if (program == null) {
                Text("Aucun programme s\u00e9lectionn\u00e9", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(program.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Both times come from formatEpgTime on the same programme, first with false and
                // then with true, joined by an en dash.
                Text("${formatEpgTime(program, false)} \u2013 ${formatEpgTime(program, true)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A blank or null description is skipped. A long one is cut to six lines with an
                // ellipsis.
                if (!detailText.isNullOrBlank()) {
                    Text(detailText, style = MaterialTheme.typography.bodyMedium, maxLines = 6, overflow = TextOverflow.Ellipsis)
                }
            }
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall)
            // The weighted spacer takes the leftover height, which pushes the buttons to the
            // bottom of the panel.
            Spacer(Modifier.weight(1f))
            // When playable is false the replay button is absent, so a focusedButton of 0
            // highlights no button. The live button is always shown.
            if (playable) DetailsButton("\u25B6  Revoir", focusedButton == 0, onPlay)
            DetailsButton("Regarder en direct", focusedButton == 1, onWatchLive)
        }
    }
}

/**
 * A focused button is filled with the primary colour and framed by a 2dp white border. Otherwise
 * it is transparent with a 1dp PanelBorder frame. Clicks reach onClick through onTap.
 */
@Composable
private fun DetailsButton(label: String, focused: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().onTap(onClick),
        shape = RoundedCornerShape(9.dp),
        color = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
        contentColor = if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) Color.White else PanelBorder),
    ) {
        Text(label, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), fontWeight = FontWeight.Bold)
    }
}
