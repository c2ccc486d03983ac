/*
 * Wraps content in MaterialTheme with the app's dark colour scheme and AppTypography's typography.
 * It also exposes textStyle so Java can build a TextStyle from TextUnit values.
 */
package app.zaldebex.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * Built once at file level from Color.kt's values. onPrimary uses the dark Background, so text on
 * cyan stays dark. Roles not listed keep darkColorScheme's defaults.
 */
private val ZaldebexColors = darkColorScheme(
    primary = Primary,
    onPrimary = Background,
    primaryContainer = PrimaryContainer,
    background = Background,
    surface = SurfaceDark,
    surfaceVariant = SurfaceVariant,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    onBackground = TextPrimary,
    error = ErrorRed,
    onError = Color.White,
)

/**
 * The app's dark Material 3 theme with the body style of [AppTypography.Typography].
 */
@Composable
fun ZaldeBexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ZaldebexColors,
        typography = AppTypography.Typography,
        content = content,
    )
}

/**
 * A text style of the given weight and sizes, callable from Java (AppTypography).
 */
@JvmName("textStyle")
fun textStyle(fontWeight: FontWeight, fontSize: TextUnit, lineHeight: TextUnit, letterSpacing: TextUnit): TextStyle =
    TextStyle(fontWeight = fontWeight, fontSize = fontSize, lineHeight = lineHeight, letterSpacing = letterSpacing)
