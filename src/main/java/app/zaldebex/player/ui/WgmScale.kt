/*
 * Rescales layout density so that content designed for a fixed dp canvas fills the screen. Text
 * keeps the system font scale. When the screen size is zero or less, density is left as it is.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Lays [content] out as on a screen [designWidth] × [designHeight] dp: the density is set so
 * that the design fits the screen (the smaller of the two ratios), fonts keep their scale.
 */
@Composable
internal fun ScaledTo(designWidth: Float, designHeight: Float, content: @Composable () -> Unit) {
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    val w = config.screenWidthDp
    val h = config.screenHeightDp
    if (w <= 0 || h <= 0) {
        content()
        return
    }
    // The screen dp sizes are Ints, but they are divided by Floats, so the ratios are not
    // truncated. A 960 × 540 dp screen at density 2 gives min(0.75, 0.75) × 2 = 1.5, so the 1280
    // design dp span the same 1920 px as the screen.
    val scale = density.density * minOf(w / designWidth, h / designHeight)
    CompositionLocalProvider(
        LocalDensity provides Density(density = scale, fontScale = density.fontScale),
        content = content,
    )
}

/**
 * The TV windows' canvas: 1280 × 720 dp.
 */
@Composable
fun TvWindowScaled(content: @Composable () -> Unit) = ScaledTo(1280f, 720f, content)

/**
 * The dialogs' and sheets' canvas: 1280 × 720 dp.
 */
@Composable
fun WgmScaledDensity(content: @Composable () -> Unit) = ScaledTo(1280f, 720f, content)
