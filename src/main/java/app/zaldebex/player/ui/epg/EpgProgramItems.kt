/*
 * Renders the programme list as LazyColumn rows, each showing the start–stop time, the formatted
 * title and a LIVE badge or a replay icon. Each row reads the shared selectedIndex and viewMode
 * states, so changing either redraws the rows. The selected row uses white "list" colours when
 * viewMode is "list" and chip colours otherwise.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay

import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.ui.main.TvC
import androidx.core.util.Preconditions

/**
 * Emits one LazyColumn row per programme. nowSeconds is fixed when this object is built, so live
 * and replay badges reflect that instant, not the current time.
 */
internal class EpgProgramItems(
    private val programs: List<EpgProgram>,
    private val selectedIndex: MutableIntState,
    private val viewMode: MutableState<String>,
    private val formatTitle: (String) -> String,
    private val nowSeconds: Long,
    private val canReplay: Boolean
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope): Unit {
        // Emits exactly programs.size rows, so an empty list produces no rows.
        lazyListScope.items(count = programs.size) { idx ->
            val p = programs[idx]
            // The state is read inside each row's content, so a change in selection redraws the
            // rows in place.
            val selected = idx == selectedIndex.intValue
            // Only the exact string "list" turns on list styling; any other value gives the chip
            // style.
            val listMode = selected && viewMode.value == "list"

            // Dark ink text is used only on the white list-mode background.
            val textCol = if (listMode) TvC.Ink else TvC.Text
            // Rows get one of three fills: white in list mode, TvC.Chip when selected in any other
            // mode, transparent otherwise.
            val background = when {
                listMode -> Color.White
                selected -> TvC.Chip
                else -> Color.Transparent
            }
            // Only unselected rows get the faint outline, which is white at 6% alpha.
            val borderCol = if (listMode || selected) Color.Transparent else Color.White.copy(alpha = 0.06f)

            val rowShape = RoundedCornerShape(14.dp)

            val baseModifier: Modifier = Modifier
            val fullWidth: Modifier = baseModifier.fillMaxWidth(1.0f)
            val rowHeight: Modifier = fullWidth.height(58.dp)
            // The clip comes before the background, so the rectangular fill still ends up with the
            // 14dp rounded corners.
            val clipped: Modifier = rowHeight.clip(rowShape)
            val withBackground: Modifier = clipped.background(color = background, shape = RectangleShape)
            // The border uses the same 14dp radius as the clip, so the outline follows the rounded
            // edge.
            val withBorder: Modifier = RoundedCornerShape(14.dp).let { shape ->
                withBackground.border(width = 1.dp, color = borderCol, shape = shape)
            }

            // Padding comes last, so it insets only the content while the fill and border cover
            // the full 58dp row.
            val rowMod: Modifier = withBorder.padding(horizontal = 18.dp, vertical = 0.dp)

            Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
                // The time column has a fixed 118dp width, so titles start at the same x in every
                // row.
                Text(
                    text = catchupTimeLabel(startS(p)) + " – " + catchupTimeLabel(stopS(p)),
                    modifier = Modifier.width(118.dp),
                    color = textCol,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(8.dp))

                val formattedTitle: String = formatTitle(p.title)

                // A title that formats to empty or whitespace is shown as "Sans titre".
                val displayTitle: String = if (formattedTitle.isBlank()) {
                    "Sans titre"
                } else {
                    formattedTitle
                }

                // Weight 1 gives the title all the remaining width and ellipsizes overflow, which
                // keeps the badge at the row's end.
                Text(
                    text = displayTitle,
                    modifier = Modifier.weight(1.0f),
                    color = textCol,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.width(10.dp))

                // The live check runs first, so a programme airing at nowSeconds shows LIVE rather
                // than the replay icon; a row that is neither live nor playable shows no badge.
                if (tvCatchupIsLive(p, nowSeconds)) {
                    val liveShape = RoundedCornerShape(6.dp)
                    val liveClip: Modifier = Modifier.clip(liveShape)

                    val liveModifier: Modifier = liveClip.background(
                        color = TvC.Live,
                        shape = RectangleShape
                    ).padding(horizontal = 7.dp, vertical = 2.dp)

                    Text(
                        text = "LIVE",
                        modifier = liveModifier,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                } else if (tvCatchupIsPlayable(p, canReplay, nowSeconds)) {
                    Icon(
                        imageVector = Icons.Filled.Replay,
                        contentDescription = "Rattrapage",
                        modifier = Modifier.size(22.dp),
                        tint = if (listMode) TvC.Ink else TvC.Cyan
                    )
                }
            }
        }
    }
}
