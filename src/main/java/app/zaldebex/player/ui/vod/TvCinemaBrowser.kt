/*
 * Holds styling colours, sort choices, an outlined badge and a title cleaner for the TV cinema
 * browser. The title cleaner first passes the raw title through mediaCleanTitle, then strips a
 * leading provider tag from that result.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.wgmTone

private val BrowserBackground = wgmTone(0xFF060B1E)

private val BrowserGlow = wgmTone(0xFF3B1E8C)

private val BrowserAccent = Color(0xFFFFC229)

private val BrowserInk = Color(0xFF04121B)

// Sort keys with their rail labels.
private val SortOptions = listOf(
    "recent" to "R\u00e9cent",
    "title" to "A\u2013Z",
    "rating" to "Note"
)

@Composable
fun OutlinedBadge(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .border(1.dp, SolidColor(Color.White.copy(alpha = 0.6f)), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

// Drops a leading provider tag such as "FR|" or "EN-4K:" from the cleaned title,
// unless nothing would be left.
fun cinemaTitle(raw: String?): String {
    val cleaned = mediaCleanTitle(raw)
    // A tag is two to six capitals, digits or pipes, up to three more hyphenated parts, then a
    // colon or pipe: "EN-4K: Dune" becomes "Dune".
    val stripped = Regex("^[-\\s]*[A-Z0-9|]{2,6}(?:-[A-Z0-9|]{1,6}){0,3}\\s*[:|]\\s*").replace(cleaned, "")
    // A title that is only a tag, such as "FR|", strips to blank, so the cleaned text is returned
    // instead.
    return if (stripped.isBlank()) cleaned else stripped
}
