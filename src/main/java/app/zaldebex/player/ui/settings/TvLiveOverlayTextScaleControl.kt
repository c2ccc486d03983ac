/*
 * Draws one settings row for the live TV overlay text size: a tune icon, a title with the current
 * scale's label, and two buttons that each hand a new scale to onScale. The composable keeps no
 * state of its own. The caller owns scale and must pass the new value back in before the label and
 * the next step can change. Both buttons send Up focus to rows.clearCacheButton.
 */
package app.zaldebex.player.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp

/**
 * Row for the live TV overlay text size. "Changer" steps through fixed sizes, and "Auto" passes
 * the current scale to nextLiveOverlayTextScale.
 */
@Composable
internal fun TvLiveOverlayTextScaleControl(
    scale: Float,
    onScale: (Float) -> Unit,
    rows: TvSettingsRows,
) {
    // Dense TV layouts cut the vertical padding from 12dp to 3dp.
    val dense = isDenseTv()
    Row(
        Modifier
            .padding(horizontal = 18.dp, vertical = if (dense) 3.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Tune,
            null,
            Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(18.dp))
        // Weight 1 gives the text column all the width the icon and buttons leave, which pushes
        // both buttons to the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                "Taille texte TV direct",
                style = MaterialTheme.typography.titleMedium,
            )
            // The second line shows liveOverlayTextScaleLabel of the scale as passed in, so it
            // changes only after the caller stores the value given to onScale.
            Text(
                liveOverlayTextScaleLabel(scale),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Its focusProperties, like Auto's, make Up from this button go to rows.clearCacheButton
        // rather than to whatever focus search would find above.
        OutlinedButton(
            onClick = {
                onScale(
                    when {
                        // Steps down through 1.3, 1.15, 1.0 and 0.9, then wraps back to 1.3.
                        // Values between steps land by threshold, so 1.1 gives 1.0 and 0.8 gives
                        // 1.3.
                        scale < 0.95f -> 1.3f
                        scale < 1.08f -> 0.9f
                        scale < 1.22f -> 1.0f
                        else -> 1.15f
                    },
                )
            },
            modifier = Modifier.focusProperties { up = rows.clearCacheButton },
        ) {
            Text("Changer")
        }
        Spacer(Modifier.width(8.dp))
        // Auto leaves the choice to nextLiveOverlayTextScale and passes its result straight to
        // onScale, with no threshold logic of its own.
        Button(
            onClick = { onScale(nextLiveOverlayTextScale(scale)) },
            modifier = Modifier.focusProperties { up = rows.clearCacheButton },
        ) {
            Text("Auto")
        }
    }
}
