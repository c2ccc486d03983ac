package app.zaldebex.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.Unit
import androidx.compose.runtime.Composer

internal class ChipLabel(
    private val text: String,
    private val selected: Boolean,
) : @Composable () -> Unit {
    /**
     * The two-argument constructor yields kind 1, which draws the text. The three-argument one
     * sets kind 0, which calls WindowChip again.
     */
    private var kind: Int = 1

    // The changed value is not kept; this form always re-invokes WindowChip.
    constructor(
        text: String,
        selected: Boolean,
        changed: Int,
    ) : this(text, selected) {
        kind = 0
    }

    @Composable
    override fun invoke(): Unit = when (kind) {
        0 -> {
            WindowChip(text, selected)
        }

        else -> {
            // When selected, the text uses WgmDanger; otherwise it is white at 55% alpha.
            Text(
                text = text,
                color = if (selected) WgmDanger else Color.White.copy(alpha = 0.55f),
            )
        }
    }
}
