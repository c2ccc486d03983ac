package app.zaldebex.player.ui.channels

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC

/** The reminder, at the top of a TV screen, that Back goes back. */
@Composable
fun BackHint() {
    Text(
        "RETOUR  revenir en arrière",
        color = TvC.Muted,
        fontSize = 12.sp,
        letterSpacing = 1.sp,
    )
}

/** A header's group name with its optional count, cyan while the group chips have focus. */
@Composable
fun HeaderGroupLabel(text: String, count: String?, highlighted: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text, color = if (highlighted) TvC.Cyan else TvC.Soft, fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (count != null) {
            Spacer(Modifier.width(10.dp))
            Text(
                count,
                modifier = Modifier.clip(RoundedCornerShape(9.dp)).border(1.dp, TvC.PanelBorder, RoundedCornerShape(9.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = TvC.Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
