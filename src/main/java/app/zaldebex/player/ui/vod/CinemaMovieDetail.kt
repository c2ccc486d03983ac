/*
 * Draws the pieces of a movie detail screen: an action button, a layered poster backdrop and an
 * error panel, plus the colours they share. CinemaAction picks its shape, fill and ink from
 * whether a label is given and from its two flags. CinemaBackdrop stacks the poster under two
 * gradient overlays, and the vertical one ends at the same fade fraction that sets the poster's
 * height. CinemaLoadFailed stacks a caller-supplied title over a fixed message. None of the
 * composables hold state; each draws only from its parameters and the top-level colours.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zaldebex.player.ui.wgmTone
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * Base fill that both backdrop gradients fade into.
 */
val CinemaBackground = wgmTone(0xFF060B1E)
/**
 * Tint at the top of the backdrop's vertical gradient, used there at 40% alpha.
 */
val CinemaGlow = wgmTone(0xFF3B1E8C)
/**
 * Ink for the icon and label whenever the action's fill is opaque white.
 */
val ActionInk = Color(0xFF04121B)

// A pill with an optional label, or a round icon-only button when the label is null.
@Composable
fun CinemaAction(title: String?, icon: ImageVector, highlighted: Boolean, selected: Boolean) {
    // Labelled actions get rounded corners; icon-only ones become circles.
    val shape = if (title != null) RoundedCornerShape(8.dp) else CircleShape
    // Highlighted and selected give the same opaque white fill; only the case with neither flag
    // set is translucent.
    val background = when {
        highlighted -> Color.White
        !selected -> Color.White.copy(alpha = 0.12f)
        else -> Color.White
    }
    // Dark ink on the white fill, white ink on the translucent one.
    val contentColor = if (!highlighted && !selected) Color.White else ActionInk
    // The clip comes before the background so the rectangular fill is cut to the chosen shape; the
    // wide horizontal padding applies only when there is a label.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(background, RectangleShape)
            .padding(horizontal = if (title != null) 26.dp else 9.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the content description, so an icon-only action has none.
        Icon(
            imageVector = icon,
            contentDescription = title,
            modifier = Modifier.size(20.dp),
            tint = contentColor
        )
        if (title != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = title,
                color = contentColor,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

// Poster on the right, faded into the background from the left and towards the bottom.
@Composable
fun CinemaBackdrop(imageUrl: String?, fade: Float = 0.82f) {
    // Layers draw in order: the poster, then the horizontal fade, then the vertical fade on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // A null or blank URL skips the image, leaving only the two gradients.
        if (!imageUrl.isNullOrBlank()) {
            // Remembered per URL, so GlideImage gets the same lambda across recompositions until
            // the URL changes.
            val imageModel = remember(imageUrl) { { imageUrl } }
            // Anchored top-right, the poster takes 70% of the width and the fade fraction of the
            // height, 82% by default.
            GlideImage(
                imageModel = imageModel,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth(0.7f)
                    .fillMaxHeight(fade),
                imageOptions = ImageOptions(
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop
                )
            )
        }
        // The left 30% is solid background, 55% alpha at 0.55 and clear at the right edge, so
        // content on the left stays readable over the poster.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to CinemaBackground,
                        0.3f to CinemaBackground,
                        0.55f to CinemaBackground.copy(alpha = 0.55f),
                        1f to Color.Transparent
                    )
                )
        )
        // The glow clears by 20% of the height; from 50% the gradient darkens to solid background
        // at the fade fraction, where the poster ends, so its bottom edge is hidden. With fade
        // 0.82, the lower 18% is solid.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to CinemaGlow.copy(alpha = 0.4f),
                        0.2f to Color.Transparent,
                        0.5f to Color.Transparent,
                        fade to CinemaBackground
                    )
                )
        )
    }
}

/**
 * Centred error panel: the caller's title in bold, then a fixed dimmer message asking the user to
 * press back and retry later; 32 dp of padding is added to the caller's modifier.
 */
@Composable
fun CinemaLoadFailed(failedTitle: String, modifier: Modifier) {
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = failedTitle,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = "Le fournisseur n'a pas renvoy\u00e9 de fiche lisible. Appuyez sur RETOUR et r\u00e9essayez plus tard.",
            color = Color.White.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
