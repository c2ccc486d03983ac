package app.zaldebex.player.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser

/**
 * A logo drawn from SVG path data, in white, scaled to fit the space given by [modifier] and
 * centred in it.
 */
@Composable
fun SharpLogo(svgPath: String, modifier: Modifier) {
    val path = remember(svgPath) { PathParser().parsePathString(svgPath).toPath() }
    Canvas(modifier) {
        val bounds = path.getBounds()
        if (bounds.width <= 0f || bounds.height <= 0f) return@Canvas
        val factor = minOf(size.width / bounds.width, size.height / bounds.height)
        translate(
            (size.width - bounds.width * factor) / 2f - bounds.left * factor,
            (size.height - bounds.height * factor) / 2f - bounds.top * factor,
        ) {
            scale(factor, pivot = androidx.compose.ui.geometry.Offset.Zero) {
                drawPath(path, Color.White)
            }
        }
    }
}
