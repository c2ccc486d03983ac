/*
 * Draws the cells of one programme row inside a RowScope supplied by the caller; the row layout
 * itself is not set here. The start time, title and time range are always shown. The play hint
 * appears only when tvCatchupBrowserIsPlayable accepts the programme with the stored catch-up
 * flags and time.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.EpgProgram
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function3

// The cells of a programme row: start time, title (through [titleTransform]), start–end, and the play hint.
internal class ProgramRowContent(
    private val program: EpgProgram, private val titleTransform: (String) -> String,
    private val catchupEnabled: Boolean, private val archiveAvailable: Boolean, private val nowSeconds: Long,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The fixed 70 dp width keeps the time column aligned from row to row, whatever the length
        // of the time text.
        Text(
            formatEpgTime(program, false), Modifier.width(70.dp), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // weight exists only in RowScope, hence with(rowScope). Weight 1f gives this column all
        // the width left after the time cell and the optional hint.
        Column(modifier = with(rowScope) { Modifier.weight(1f) }) {
            // One line with an ellipsis keeps a long title from making the row taller.
            Text(
                titleTransform(program.title), fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The start is formatted with false and the end with true, the same flags as in the
            // time cell above.
            Text(
                "${formatEpgTime(program, false)} – ${formatEpgTime(program, true)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The hint uses the stored nowSeconds, so it changes only when an instance with a newer
        // time is drawn.
        if (tvCatchupBrowserIsPlayable(program, catchupEnabled, archiveAvailable, nowSeconds)) {
            Text("▶  OK", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
    }
}
