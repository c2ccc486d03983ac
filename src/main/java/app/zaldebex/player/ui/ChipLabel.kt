package app.zaldebex.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import kotlin.Unit

private class ChipLabel(
    private val text: String,
    private val selected: Boolean,
) : Function2<Any?, Any?, Unit> {
    /**
     * The two-argument constructor yields kind 1, which draws the text. The three-argument one
     * sets kind 0, which calls ChipC again.
     */
    private var kind: Int = 1

    // The changed value is not kept; this form always re-invokes ChipC.
    constructor(
        text: String,
        selected: Boolean,
        changed: Int,
    ) : this(text, selected) {
        kind = 0
    }

    override fun invoke(composer: Any?, changed: Any?): Unit = when (kind) {
        0 -> {
            val composer = composer as Composer
            // The flags are a fixed value, independent of what was captured.
            val flags = updateChangedFlags(49)
            ChipC(text, selected, composer, flags)
        }

        else -> {
            val composer = composer as Composer
            val it = changed as Int
            // When selected, the text uses WgmDanger; otherwise it is white at 55% alpha.
            if ((it and 3) == 2 && composer.skipping) composer.skipToGroupEnd()
            else Text(
                text = text,
                color = if (selected) WgmDanger else Color.White.copy(alpha = 0.55f),
            )
        }
    }
}
