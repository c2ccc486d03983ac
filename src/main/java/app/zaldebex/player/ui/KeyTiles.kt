/*
 * Draws the key-learning row as one weighted column per KeyTile, so every tile gets an equal share
 * of the width. Each tile shows a colour dot, the key's name and its status line. The active flag
 * sets the fill, the border and the status colour, while learned only sets the dot's opacity.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC

/** One remote key of the key-learning window: its colour, name, state line and marks. */
data class KeyTile(
    val color: Color,
    val label: String,
    val status: String,
    val learned: Boolean,
    val active: Boolean,
)

/**
 * The key-learning tiles side by side: the key waiting for a press has a cyan border, a learned
 * key a full swatch.
 */
@Composable
fun KeyTiles(tiles: List<KeyTile>) {
    /**
     * The 12 dp gap sits between tiles only, so four tiles leave three gaps and the remaining
     * width is split evenly by weight.
     */
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tiles are drawn in list order, and an empty list leaves an empty row of full width.
        tiles.forEach { tile ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (tile.active) TvC.FocusFill else TvC.Chip)
                    .border(
                        if (tile.active) 2.dp else 1.dp,
                        if (tile.active) TvC.Cyan else TvC.PanelBorder,
                        RoundedCornerShape(16.dp),
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The swatch shows the key's own colour at full opacity once it is learned and at
                // 35% alpha before that, so an unlearned key still shows its colour.
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (tile.learned) tile.color else tile.color.copy(alpha = 0.35f)),
                )
                Text(tile.label, color = TvC.Text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only the active tile's status line turns cyan, which matches its cyan border.
                Text(tile.status, color = if (tile.active) TvC.Cyan else TvC.Muted, fontSize = 12.sp)
            }
        }
    }
}
