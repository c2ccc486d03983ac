/*
 * Builds the frame that WgmDialog draws. The class is itself a composable lambda: it is built with
 * a width in dp, the texts and two slots, then invoked to emit the layout. Inside a full-screen
 * scrim, a card capped at the given width stacks the title, the optional subtitle, a body that
 * scrolls when it outgrows the space, and the row of actions. The body runs in a ColumnScope and
 * the actions in a RowScope, so callers can use those scopes' modifiers.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.LinearGradient
import androidx.core.app.NavUtils

/**
 * Dialog panel: a full-screen scrim with a centred gradient card holding a title,
 * an optional subtitle, a scrollable body slot and an end-aligned action row.
 */
class WgmDialogPanel(
    val width: Float,
    val title: String,
    val subtitle: String?,
    val bodyContent: @Composable ColumnScope.() -> Unit,
    val actions: @Composable RowScope.() -> Unit
) : @Composable () -> Unit {
    /**
     * Reads only the constructor values, so showing other content means building a new panel.
     */
    @Composable
    override fun invoke() {
        // Full-screen scrim; the card is centred inside it.
        val scrimColor = Color(0xB3030612L)
        // Background comes before padding, so the scrim covers the whole screen while the card
        // keeps a 24dp margin from every edge.
        val scrimModifier = Modifier.fillMaxSize().background(scrimColor, RectangleShape).padding(24.dp)
        // Min constraints are not propagated, so the card keeps its own size and is centred
        // rather than stretched to the scrim.
        Box(scrimModifier, contentAlignment = Alignment.Center, propagateMinConstraints = false) {
            // Card: width-limited, clipped, vertical gradient and hairline white border.
            val clipped = Modifier.widthIn(max = width.dp).fillMaxWidth(1.0f).clip(RoundedCornerShape(24.dp))
            // The card takes the scrim's width up to width dp. With width 520, a 400dp screen
            // gives 400 - 2 × 24 = 352dp, and a 960dp screen gives 520dp. Both gradient tones pass
            // through wgmTone, which turns the ARGB value into a Color unchanged.
            val topColor = wgmTone(0xF51C1650L)
            val bottomColor = wgmTone(0xF50A1030L)
            val colors = listOf(topColor, bottomColor)
            val gradientStart = Offset(0.0f, 0.0f)
            // An infinite end offset stretches the vertical gradient over the card's full height,
            // whatever it measures to.
            val gradientEnd = Offset(0.0f, Float.POSITIVE_INFINITY)
            // The gradient is drawn after the clip, so it fills only the rounded card shape.
            val gradientModifier = clipped.background(Brush.linearGradient(colors, gradientStart, gradientEnd))
            val white = Color.White
            // Border and clip share the 24dp radius so the outline follows the clipped edge; the
            // 26dp padding applies inside the border and insets all card content.
            val cardModifier = gradientModifier
                .border(1.dp, white.copy(alpha = 0.14f), RoundedCornerShape(24.dp))
                .padding(26.dp)
            // Title, subtitle, body and action row are spaced 12dp apart.
            Column(cardModifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The title has no line limit, so a long title wraps and pushes the rest of the
                // card down.
                Text(title, color = white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // A null subtitle emits nothing, so the body moves up into its place.
                if (subtitle != null) {
                    Text(subtitle, color = white.copy(alpha = 0.6f), fontSize = 14.sp, lineHeight = 19.sp)
                }

                // Scrollable body slot.
                // The body slot runs in a Column scope so its children can use column modifiers;
                // its items are spaced 8dp apart.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The weight with fill = false lets the body shrink to its content when it is
                    // short. It takes at most the height left after the title, subtitle and
                    // actions, so a long body scrolls and the action row stays on screen.
                    bodyContent()
                }

                // Action row aligned to the end of the card.
                Row(
                    Modifier.align(Alignment.End).padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Buttons appear in call order from left to right, and the group sits against
                    // the card's end edge.
                    actions()
                }
            }
        }
    }
}
