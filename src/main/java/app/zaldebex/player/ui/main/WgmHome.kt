/*
 * Holds the home screen's colour values, a top-to-bottom background gradient and a
 * composition-local flag that reads false unless a value is provided.
 */
package app.zaldebex.player.ui.main

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import app.zaldebex.player.ui.wgmTone

private val WgmHomeBottom = wgmTone(0xFF060B1E)

private val WgmHomeBackground = Brush.verticalGradient(
    0f to Color(0xFF13183F),
    0.5f to wgmTone(0xFF0A1030),
    1f to WgmHomeBottom,
)

private val WgmHomePanel = wgmTone(0xFF0B1530)

/**
 * As a static local, providing a new value recomposes the whole content inside the provider, not
 * just the code that reads it.
 */
val LocalWgmHomeLive = staticCompositionLocalOf { false }

private val WgmHomePanelAlt = wgmTone(0xFF0B1530)
