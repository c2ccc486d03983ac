/*
 * Provides the public building blocks of the TV windows. TvWindow opens a dialog that holds the
 * scaled WindowPanel, and PillButton draws the focus-aware buttons placed in window footers.
 * WindowChip draws a small pill label whose text comes from ChipLabel. TvWindow forwards its
 * arguments unchanged to WindowPanel with kind 0, and its footer lambda runs inside the panel's
 * right-aligned Row.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zaldebex.player.ui.main.TvC

/**
 * A TV window in its own dialog window: the scaled panel of [WindowPanel] with [kicker],
 * [title], [subtitle], an [icon] chip, the [header] content and the [footer] buttons. Back calls
 * [onClose].
 */
@Composable
fun TvWindow(
    kicker: String,
    title: String,
    onClose: () -> Unit,
    subtitle: String? = null,
    icon: ImageVector? = null,
    panelWidth: Dp = 760.dp,
    modifier: Modifier = Modifier,
    header: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable RowScope.() -> Unit = {},
) {
    // usePlatformDefaultWidth = false lets the dialog span the screen, so the panel's own scrim
    // and panelWidth decide what is drawn. Back reaches onClose through onDismissRequest.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Kind 0 makes WindowPanel wrap itself in TvWindowScaled before drawing the panel.
        WindowPanel(modifier, panelWidth, subtitle, header, footer, icon, kicker, title, 0)()
    }
}

/**
 * A pill button of the TV windows: white while focused, cyan when [primary], a chip otherwise.
 * OK and a tap run [onClick].
 */
@Composable
fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = false,
) {
    // Focus is tracked locally from onFocusChanged. It starts false and resets whenever the button
    // leaves composition.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over primary, so a focused primary button also turns white. For example, a
    // focused Terminer pill is white with Ink text and loses its cyan.
    val background = when {
        focused -> Color.White
        primary -> TvC.Cyan
        else -> TvC.Chip
    }
    // Ink is used on both the white and the cyan backgrounds. Only an unfocused, non-primary chip
    // gets the Text colour.
    val content = if (focused || primary) TvC.Ink else TvC.Text
    // onFocusChanged sits before clickable in the chain so it observes the focus target that
    // clickable adds, which is what lets the D-pad move onto the pill. RoundedCornerShape(50)
    // rounds each corner by half the height, which gives the pill shape.
    Row(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, only the label is emitted, so no 8dp gap appears before it.
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = null, tint = content, modifier = Modifier.size(20.dp))
        }
        Text(text = label, color = content, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A small label chip; a [selected] chip is drawn in the danger red (text by [ChipLabel]).
 */
@Composable
fun WindowChip(text: String, selected: Boolean) {
    // Only the colours depend on selected. The chip has no clickable or focus modifier, so it is a
    // label and not a control.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) WgmDanger.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.06f))
            .border(
                1.dp,
                if (selected) WgmDanger else Color.White.copy(alpha = 0.12f),
                RoundedCornerShape(50),
            )
            .padding(horizontal = 12.dp, vertical = 5.dp),
    ) {
        // ChipLabel is built with the same text and selected flag and invoked at once, so the text
        // colour follows the same selection.
        ChipLabel(text, selected)()
    }
}
