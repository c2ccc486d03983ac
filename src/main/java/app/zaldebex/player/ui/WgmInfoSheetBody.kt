/*
 * Draws the sheet from its constructor fields alone. A dimmed full-screen backdrop holds a
 * centered gradient card. Top to bottom, the card has a header with an optional logo, subtitle and
 * title, an optional row of the live badge and tags, and an optional progress bar. Below those
 * come a height-capped scrolling area for the description and the label/value rows, and then the
 * close button. The only shared state is the focused flag. It is handed, together with the
 * button's focus changes, to a remembered StateUpdateActions, and the button reads it back to pick
 * its colors. onClose runs from the button's key handler or a click.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.LinearGradient
import androidx.core.app.NavUtils
import app.zaldebex.player.StateUpdateActions

/**
 * Body of the info sheet, holding every argument it draws. It is invoked with a composer and
 * change flags, and always returns Unit.
 */
class WgmInfoSheetBody(
    @JvmField val tags: List<String>,
    @JvmField val isLive: Boolean,
    @JvmField val progress: Float?,
    @JvmField val focusRequester: FocusRequester?,
    @JvmField val onClose: Function0<Unit>?,
    @JvmField val imageUrl: String?,
    @JvmField val subtitle: String?,
    @JvmField val title: String?,
    @JvmField val description: String?,
    @JvmField val infoLines: List<InfoLine>,
    @JvmField val focused: MutableState<Boolean>
) : @Composable () -> Unit {

    /**
     * Nothing is drawn for a blank image URL, subtitle or description, or for empty tags when not
     * live. A null progress drops the bar.
     */
    @Composable
    override fun invoke() {
        // Start alignment is reused for every column, so text and rows line up on the card's left
        // edge.
        val start = Alignment.Start
        // Dimmed full-screen backdrop
        val backdropColor = Color(3003319826L)
        // One rectangle shape serves every background call below. The rounded corners come from
        // the clip placed before each background, not from this shape.
        val rectangleShape = RectangleShape
        val backdrop = Modifier.fillMaxSize().background(backdropColor, rectangleShape)
        val center = Alignment.Center
        // Center alignment with propagateMinConstraints false keeps the card centered on the
        // backdrop at its own size, not stretched to fill it.
        Box(backdrop, contentAlignment = center, propagateMinConstraints = false) {

            // Sheet card with gradient background and border
            // The width cap comes first, then 72% of what is left. A 1000dp parent is capped to
            // 720dp, giving a 518.4dp card. A 600dp parent gives 432dp.
            val clippedCard = Modifier.widthIn(max = 720.dp).fillMaxWidth(0.72f).clip(RoundedCornerShape(24.dp))
            // The card gradient runs from topColor at the top to bottomTone at the bottom.
            // bottomTone comes from wgmTone, while topColor is built directly.
            val topColor = Color(4061866588L)
            val bottomTone = wgmTone(4060745776L)
            val gradientColors = listOf(topColor, bottomTone)
            // The start and end points share x = 0, so the gradient runs straight down with no
            // horizontal change.
            val gradientStart = Offset(0.0f, 0.0f)
            // An infinite end Y stretches the vertical gradient to the bottom edge of whatever
            // height the card ends up with.
            val gradientEnd = Offset(0.0f, Float.POSITIVE_INFINITY)
            // The background comes after the clip, so the gradient is cut to the card's 24dp
            // rounded corners.
            val gradientCard = clippedCard.background(Brush.linearGradient(gradientColors, gradientStart, gradientEnd))
            val white = Color.White
            // Border is applied before padding, so it hugs the clipped card edge while content
            // sits 28dp inside it.
            val cardModifier = gradientCard.border(1.dp, white.copy(alpha = 0.14f), RoundedCornerShape(24.dp))
                .padding(28.dp)
            // The 12dp gap appears only between sections that are actually emitted, so a skipped
            // section leaves no gap behind.
            Column(cardModifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = start) {

                // Header row: optional logo, subtitle and title
                val centerVertically = Alignment.CenterVertically
                // Vertical centering lines the 48dp-tall logo up with the middle of the subtitle
                // and title column.
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = centerVertically) {
                    val imageUrl = this@WgmInfoSheetBody.imageUrl
                    // The logo box appears only for a non-null, non-blank URL.
                    if (imageUrl != null && !imageUrl.isBlank()) {
                        // The logo plate is fixed at 76 by 48dp whatever the image's own ratio.
                        // The clip rounds the near-opaque white plate before it is filled.
                        val logoModifier = Modifier.size(76.dp, 48.dp).clip(RoundedCornerShape(10.dp))
                            .background(white.copy(alpha = 0.9f), rectangleShape)
                        Box(logoModifier, contentAlignment = center, propagateMinConstraints = false) {
                            // The image model is keyed on the URL. It is rebuilt only when the URL changes, so
                            // the image loader sees the same provider across recompositions.
                            val imageModelProvider = remember(imageUrl) { { imageUrl } }
                            // ContentScale.Fit inside 4dp of padding shows the whole image within
                            // the plate, scaled down rather than cropped.
                            GlideImage(
                                imageModel = imageModelProvider,
                                modifier = Modifier.fillMaxSize().padding(4.dp),
                                imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                            )
                        }
                        // This spacer sits inside the URL check, so without a logo the title
                        // column starts at the row's left edge.
                        Spacer(Modifier.width(16.dp))
                    }
                    // Weight 1 with fill on makes the title column take all row width left after the logo,
                    // so long titles wrap instead of pushing past the card.
                    Column(Modifier.weight(1.0f, true), verticalArrangement = Arrangement.Top, horizontalAlignment = start) {
                        var subtitle = this@WgmInfoSheetBody.subtitle
                        // A blank subtitle is treated like null and shows nothing.
                        if (subtitle == null || subtitle.isBlank()) {
                            subtitle = null
                        }
                        if (subtitle != null) {
                            // A long subtitle is cut to a single line with an ellipsis.
                            Text(
                                subtitle, color = white.copy(alpha = 0.6f), fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                        }
                        // The title is always emitted, as an empty string when null, so the header
                        // still reserves a text line for it. A long title is capped at two lines
                        // with an ellipsis.
                        Text(
                            title ?: "", color = white, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                            lineHeight = 30.sp, overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                    }
                }

                // Live badge and tags
                val tags = this@WgmInfoSheetBody.tags
                val tagsEmpty = tags.isEmpty()
                val isLive = this@WgmInfoSheetBody.isLive
                // With no tags and no live flag the whole row is skipped, removing its 12dp column gap
                // as well.
                if (!(tagsEmpty && !isLive)) {
                    // The badge and tags are spaced 10dp apart and centered vertically, so the
                    // smaller badge lines up with the taller tag chips.
                    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = centerVertically) {
                        // The live badge is emitted before any tag, so it always sits leftmost in the row.
                        if (isLive) {
                            // Padding comes after the background, so the badge fill spreads 8dp to
                            // the sides and 4dp above and below the text.
                            val liveModifier = Modifier.clip(RoundedCornerShape(6.dp))
                                .background(Color(4293212469L), rectangleShape).padding(8.dp, 4.dp)
                            Text(
                                "EN DIRECT", liveModifier, color = white, fontSize = 12.sp,
                                fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                            )
                        }
                        // Tags are drawn in list order with no key, so they are matched by position when
                        // the list changes. Duplicates are shown twice.
                        for (tag in tags) {
                            // Each tag is a chip: clipped to 8dp corners, filled with faint white,
                            // then padded after the fill so the padding counts as chip area.
                            Text(
                                tag,
                                Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(white.copy(alpha = 0.12f), rectangleShape).padding(12.dp, 5.dp),
                                color = white,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }

                // Playback progress bar
                val progress = this@WgmInfoSheetBody.progress
                // A null progress hides the bar entirely. Zero still draws the empty track.
                if (progress != null) {
                    val fraction: Float = progress
                    // The track spans the full content width at 4dp high. CircleShape turns its
                    // short ends into round caps.
                    val track = Modifier.fillMaxWidth(1.0f).height(4.dp).clip(CircleShape)
                    val trackModifier = track.background(white.copy(alpha = 0.18f), rectangleShape)
                    // The fill is a child of the track, so it inherits the round clip and grows
                    // from the left edge.
                    Box(trackModifier, contentAlignment = Alignment.TopStart, propagateMinConstraints = false) {
                        // The filled part is clamped to the track. 1.3 fills it fully, -0.2 shows no fill,
                        // 0.4 fills 40% of the width.
                        Box(Modifier.fillMaxWidth(fraction.coerceIn(0.0f, 1.0f)).fillMaxHeight(1.0f).background(white, rectangleShape))
                    }
                }

                // Scrollable description and info lines
                val scrollModifier = Modifier.heightIn(max = 230.dp).verticalScroll(rememberScrollState())
                // Past 230dp of content this column scrolls instead of growing, so a long
                // description cannot push the close button off the card. The scroll state is
                // remembered, so the position survives recomposition.
                Column(scrollModifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = start) {
                    var description = this@WgmInfoSheetBody.description
                    // A blank description is treated like null and shows nothing.
                    if (description == null || description.isBlank()) {
                        description = null
                    }
                    if (description != null) {
                        // The description is slightly dimmer than the title and uses a 21sp line
                        // height for multi-line text. There is no line cap, because the scroll
                        // area takes up any extra length.
                        Text(description, color = Color.White.copy(alpha = 0.78f), fontSize = 15.sp, lineHeight = 21.sp)
                    }
                    // An empty list adds no rows. Each line is a top-aligned row, so a wrapping value
                    // stays level with its label's first line.
                    for (infoLine in infoLines) {
                        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            val label = infoLine.label
                            val labelColor = white.copy(alpha = 0.55f)
                            // The fixed 170dp label width lines up all values in one column. A longer label
                            // wraps within that width.
                            Text(label, Modifier.width(170.dp), color = labelColor, fontSize = 14.sp)
                            // The value is measured with the row width left after the 170dp label,
                            // so it wraps with no line limit.
                            Text(infoLine.value, color = white, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                // This 4dp adds to the column's 12dp spacing on both sides, so the close button
                // sits 28dp below the scroll area.
                Spacer(Modifier.height(4.dp))

                // Close button, highlighted while focused
                val focused = this@WgmInfoSheetBody.focused
                // Focus swaps the palette: white background with a tone-colored label when focused, a
                // faint white background with a white label otherwise.
                val closeTextColor = if (focused.value) wgmTone(4278916400L) else Color.White
                // End alignment inside the start-aligned card column moves only the close button
                // to the right edge.
                val end = Alignment.End
                // The requester is attached to the close button so the sheet can move focus onto it.
                val closeBackground = Modifier.align(end).clip(RoundedCornerShape(12.dp))
                    .background(if (focused.value) Color.White else Color.White.copy(alpha = 0.1f), rectangleShape)
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                // This listener is remembered with no key. It keeps writing to the focused state
                // captured on first composition even if a different state is passed later.
                @Suppress("UNCHECKED_CAST")
                val focusListener = remember { StateUpdateActions(focused as MutableState<Any?>, 8) }
                // Every focus change of the button is passed to the remembered listener, which is
                // what keeps focused in step with the button.
                val focusModifier = closeBackground.onFocusChanged { focusListener(it) }
                val onClose = this@WgmInfoSheetBody.onClose
                // Close is reachable two ways: the key handler for remote or keyboard input, and
                // clickable for touch or select.
                Text(
                    "Fermer",
                    focusModifier
                        .onKeyEvent { event ->
                            val closes = event.key == Key.DirectionCenter || event.key == Key.Enter ||
                                event.key == Key.Back
                            // The close action fires only on key up, so it runs once per press.
                            // Key down on the same keys is still consumed, so the press is not
                            // handled elsewhere.
                            if (closes && event.type == KeyEventType.KeyUp) onClose?.invoke()
                            // Any other key returns false and passes on unconsumed.
                            closes
                        }
                        .clickable(enabled = true, onClick = { onClose?.invoke() })
                        .padding(26.dp, 10.dp),
                    color = closeTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
