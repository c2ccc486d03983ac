/*
 * Defines the app's dark cyan palette, which the Material colour scheme in Theme.kt uses, and a
 * focus modifier that draws a Primary-coloured shadow around a focused element.
 */
package app.zaldebex.player.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val Primary = Color(0xFF22D3EE)
val PrimaryContainer = Color(0xFF164E63)
val Background = Color(0xFF07111F)
val SurfaceDark = Color(0xFF0F1B2D)
val SurfaceVariant = Color(0xFF13304A)
/**
 * White at 8% alpha, the same thin border as the TV palette.
 */
val PanelBorder = Color.White.copy(alpha = 0.08f)
val TextPrimary = Color(0xFFEAF3FA)
val TextSecondary = Color(0xFF9DB3C7)
val ErrorRed = Color(0xFFEF4444)

/**
 * A cyan glow around a focused card; nothing when not focused.
 */
fun Modifier.focusGlow(focused: Boolean): Modifier =
    if (focused) {
        // Both shadow colours are Primary, so the 18dp shadow reads as a cyan halo with 12dp
        // rounded corners.
        shadow(
            elevation = 18.dp,
            shape = RoundedCornerShape(12.dp),
            ambientColor = Primary,
            spotColor = Primary,
        )
    } else {
        // Returning the receiver leaves an unfocused chain untouched.
        this
    }
