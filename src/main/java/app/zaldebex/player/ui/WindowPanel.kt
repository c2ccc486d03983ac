/*
 * Draws the dimmed, centred TV window panel as a composable function object, with kind choosing
 * the body. With kind 0 it wraps itself in TvWindowScaled. The wrapper gets a lambda that builds a
 * second WindowPanel with the same arguments and kind 1. That inner instance lays out the
 * full-screen scrim and the rounded panel. Inside the panel come the icon chip with kicker and
 * title, the optional subtitle, the caller's header content and the right-aligned footer row. The
 * header and footer scope lambdas run inside the panel's Column and Row, so whatever they emit
 * follows those layouts.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC
import java.util.Locale
import kotlin.Unit
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda

/**
 * kind picks the body. 0 wraps the panel in TvWindowScaled through a lambda that rebuilds this class with
 * kind 1. Any other value draws the panel directly.
 */
internal class WindowPanel(
    private val modifier: Modifier,
    private val panelWidth: Dp,
    private val subtitle: String?,
    private val header: @Composable ColumnScope.() -> Unit,
    private val footer: @Composable RowScope.() -> Unit,
    private val icon: ImageVector?,
    private val kicker: String,
    private val title: String,
    private val kind: Int,
) : @Composable () -> Unit {
    /**
     * Every kind other than 0 draws the panel directly, so the 1 passed from the kind 0 branch
     * stops the wrapping from repeating itself.
     */
    @Composable
    override fun invoke(): Unit = when (kind) {
        // Kind 0 is the value TvWindow passes, so windows opened through it always pass through
        // TvWindowScaled once.
        0 -> {
            // Called from a lambda: the class is a composable only to direct calls.
            TvWindowScaled {
                    // A new kind 1 instance is built and invoked each time the lambda composes.
                    // All eight other fields are forwarded unchanged, so a field added to the
                    // class must also be added here.
                    WindowPanel(
                        modifier,
                        panelWidth,
                        subtitle,
                        header,
                        footer,
                        icon,
                        kicker,
                        title,
                        1,
                    )()
            }
        }

        else -> {
            // The scrim covers the whole screen before the caller's modifier is applied, so that
            // modifier cannot shrink the dimmed area. The 24dp padding keeps the panel off the
            // edges.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xB8030810))
                    .then(modifier)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // clip comes before background so the fill gets rounded corners. The border reuses
                // the same 26dp shape so it follows the clipped edge.
                Column(
                    modifier = Modifier
                        .width(panelWidth)
                        .clip(RoundedCornerShape((26.0).dp))
                        .background(color = TvC.Panel)
                        .border(
                            width = 1.dp,
                            color = TvC.PanelBorder,
                            shape = RoundedCornerShape((26.0).dp),
                        )
                        .padding(horizontal = 34.dp, vertical = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The icon chip and the text block sit side by side, centred on the same
                    // vertical midline.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no icon, both the chip and its 14dp spacer are left out, so the
                        // text starts at the panel's inner padding.
                        icon?.let {
                            // The 26dp icon inside the 52dp chip leaves 13dp on each side, and
                            // contentAlignment keeps it centred.
                            Box(
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(color = TvC.Chip),
                                contentAlignment = Alignment.Center,
                            ) {
                                // With contentDescription null the icon adds no spoken
                                // description, so the kicker and title carry the meaning.
                                Icon(
                                    imageVector = it,
                                    contentDescription = null,
                                    modifier = Modifier.size(26.dp),
                                    tint = TvC.Cyan,
                                )
                            }
                            Spacer(modifier = Modifier.size(14.dp))
                        }
                        // The kicker sits directly above the title, with no gap beyond their own
                        // line heights.
                        Column(verticalArrangement = Arrangement.Top) {
                            // Locale.ROOT keeps the uppercased kicker the same on every device
                            // locale.
                            Text(
                                text = kicker.uppercase(Locale.ROOT),
                                fontSize = 12.sp,
                                letterSpacing = 1.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = TvC.Muted,
                            )
                            // The title is shown exactly as passed, with no case change, unlike
                            // the kicker above it.
                            Text(
                                text = title,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = TvC.Text,
                            )
                        }
                    }
                    // A null subtitle adds no child, so no extra 16dp gap appears from spacedBy.
                    subtitle?.let { Text(text = it, fontSize = 14.sp, lineHeight = 20.sp, color = TvC.Soft) }
                    // header runs in this Column's scope, so whatever it emits gets the same 16dp
                    // spacing as the title block.
                    header()
                    // verticalAlignment centres footer items of different heights on one line,
                    // such as a pill with an icon next to one without.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The row fills the width, so footer items line up against the right edge,
                        // 12dp apart.
                        footer()
                    }
                }
            }
        }
    }
}
