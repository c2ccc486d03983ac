package app.zaldebex.player.ui.main

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measure policy for a chip row that only places the chips which fit whole into
 * the viewport width.
 *
 * [window] keeps the first visible index across measure passes. When [keep] is a
 * valid index, the first visible index is moved just far enough that the chip at
 * [keep] is fully shown; a negative [keep] starts the row at [first] instead.
 */
class ChipsRowMeasurePolicy(
    private val gap: androidx.compose.ui.unit.Dp,
    private val keep: Int,
    private val window: IntArray,
    private val first: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gapPx = gap.roundToPx()
        val viewportWidth = constraints.maxWidth
        val childConstraints = constraints.copy(minWidth = 0, maxWidth = viewportWidth)
        val placeables = measurables.map { it.measure(childConstraints) }

        // Index of the last chip that fits whole when the row starts at [start].
        fun lastFitting(start: Int): Int {
            var used = 0
            var last = start - 1
            var i = start
            while (i < placeables.size) {
                val w = placeables[i].width
                // Gap is charged only before the next chip, so a trailing gap needn't fit:
                // viewport 100, widths 40 and 40, gap 10 gives 90 used.
                if (used + w > viewportWidth) break
                used += w + gapPx
                last = i
                i++
            }
            return last
        }

        // The coerceAtLeast(0) keeps the range valid when there are no chips, since coerceIn
        // throws if the maximum is below the minimum.
        var start = (if (keep >= 0) window[0] else first)
            .coerceIn(0, (placeables.size - 1).coerceAtLeast(0))
        if (keep >= 0 && keep < placeables.size) {
            if (keep < start) start = keep
            // Slide forward until keep fits; the loop stops at keep itself, even when that chip is
            // wider than the viewport.
            while (start < keep && lastFitting(start) < keep) start++
            window[0] = start
        }

        // When the first chip alone overflows, end is start - 1 and nothing is placed.
        val end = lastFitting(start)
        val height = placeables.maxOfOrNull { it.height } ?: 0
        return layout(viewportWidth, height, emptyMap()) {
            var x = 0
            var i = start
            while (i <= end) {
                val placeable = placeables[i]
                placeable.place(x, (height - placeable.height) / 2)
                x += placeable.width + gapPx
                i++
            }
        }
    }
}
