/*
 * Builds Compose pieces for the player overlay, plus a few small non-UI helpers.
 * LiveChannelCardRow keeps a clock in epoch seconds and picks a window of up to five channels. It
 * prefetches guide data for that window and passes the clock, a shared time formatter and
 * per-channel guide lists down to BandCard. Each BandCard finds the program airing now and draws
 * its title, time range and progress. RecallChannelDialog and SystemTrackDialog are dialogs, and
 * the helpers below them read a capped byte line, size the seek step for a held key and decide
 * when the system live player applies.
 */
package app.zaldebex.player.ui.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.Channel
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.ui.WgmDialog
import app.zaldebex.player.ui.requestFocusWhenShown
import app.zaldebex.player.ui.main.TvC
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Draws one channel card with a logo or two-letter badge, the channel number, a star for
 * favourites, the name and the current program. A null programs list and a list with no current
 * entry show different placeholders.
 */
@Composable
fun BandCard(
   index: Int,
   name: String,
   isFavorite: Boolean,
   isSelected: Boolean,
   programs: List<EpgProgram>?,
   logo: String?,
   number: Int?,
   titleOf: (String?) -> String?,
   nowEpochSeconds: Long,
   timeFormat: SimpleDateFormat,
   modifier: Modifier
) {
   // The program airing now: start <= now < stop (timestamps in seconds).
   val current: EpgProgram? = programs?.firstOrNull { p ->
      val start = p.startTimestamp?.toLongOrNull() ?: return@firstOrNull false
      val end = p.stopTimestamp?.toLongOrNull() ?: return@firstOrNull false
      // nowEpochSeconds carries seconds here (the caller passes nowSec), so it compares directly with the
      // second-based timestamps. A program whose start or stop does not parse never counts as
      // current.
      nowEpochSeconds >= start && nowEpochSeconds < end
   }

   // Selected cards get a white background, so the text switches to dark ink; unselected cards
   // keep white text on the chip colour.
   val textColor: Color = if (isSelected) TvC.Ink else Color.White
   val mutedColor: Color = if (isSelected) Color(0xFF3B4B5C) else TvC.Muted

   Column(
      modifier = modifier
         .fillMaxHeight()
         .clip(RoundedCornerShape(16.dp))
         .background(if (isSelected) Color.White else TvC.Chip)
         .border(
            1.dp,
            if (isSelected) Color.White else Color.White.copy(alpha = 0.1f),
            RoundedCornerShape(16.dp)
         )
         .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(7.dp)
   ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
         // Without a logo, the tile colour cycles through TvC.ChannelColors by position; if that
         // list held 8 colours, index 10 would use colour 2. With a logo, the tile is white behind
         // the image.
         Box(
            modifier = Modifier
               .size(46.dp)
               .clip(RoundedCornerShape(11.dp))
               .background(
                  if (logo.isNullOrBlank()) TvC.ChannelColors[index % TvC.ChannelColors.size] else Color.White
               ),
            contentAlignment = Alignment.Center
         ) {
            if (!logo.isNullOrBlank()) {
               GlideImage(
                  imageModel = { logo },
                  modifier = Modifier.fillMaxSize().padding(3.dp),
                  imageOptions = ImageOptions(contentScale = ContentScale.Fit)
               )
            } else {
               // The fallback badge is the first two characters of the name, uppercased; a
               // one-character name shows just that character.
               Text(
                  text = name.take(2).uppercase(),
                  color = TvC.Ink,
                  fontSize = 13.sp,
                  fontWeight = FontWeight.ExtraBold
               )
            }
         }

         Spacer(Modifier.width(10.dp))
         // Channel.number wins when present; otherwise the badge shows the 1-based position, so
         // index 4 shows 5.
         Text(
            text = (number ?: index + 1).toString(),
            modifier = Modifier
               .clip(RoundedCornerShape(9.dp))
               .background(if (isSelected) TvC.Ink else TvC.Cyan)
               .padding(horizontal = 9.dp, vertical = 3.dp),
            color = if (isSelected) TvC.Cyan else TvC.Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold
         )
         // This weighted spacer pushes the favourite star to the right edge of the top row.
         Spacer(Modifier.weight(1f))
         if (isFavorite) {
            Text(
               text = "\u2605",
               color = TvC.Star,
               fontSize = 18.sp
            )
         }
      }

      Text(
         text = name,
         color = textColor,
         fontSize = 19.sp,
         fontWeight = FontWeight.Black,
         lineHeight = 23.sp,
         overflow = TextOverflow.Ellipsis,
         maxLines = 2
      )
      // This weighted spacer pushes the program block to the bottom of the card, which fills the
      // row height.
      Spacer(Modifier.weight(1f))

      // titleOf may rewrite or drop the title; a null or blank result is handled like having no
      // current program.
      val title: String? = current?.let { titleOf(it.title) }?.takeIf { !it.isBlank() }
      if (current == null || title == null) {
         // programs == null means this channel's guide has not arrived yet, shown as an ellipsis;
         // an empty list, or one with nothing airing, shows the no-program text instead.
         Text(
            text = if (programs == null) "\u2026" else "Pas de programme",
            color = mutedColor,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            maxLines = 1
         )
      } else {
         Text(
            text = title,
            color = if (isSelected) Color(0xFF1B2B3C) else TvC.Soft,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
         )
         val startSec: Long? = current.startTimestamp?.toLongOrNull()
         val stopSec: Long? = current.stopTimestamp?.toLongOrNull()
         if (startSec != null && stopSec != null) {
            // Epoch seconds are multiplied by 1000 for Date and printed with the formatter the
            // caller shares across cards.
            Text(
               text = timeFormat.format(Date(startSec * 1000L)) + " \u2013 " + timeFormat.format(Date(stopSec * 1000L)),
               color = mutedColor,
               fontSize = 11.sp
            )
            // Progress is the elapsed fraction of the program. For example, start 1000, stop 2800
            // and now 1900 give 900/1800 = 0.5. The clamp keeps the value within the bar, and the
            // stopSec > startSec test keeps the divisor positive.
            var progress = 0.0F
            if (stopSec > startSec) {
               progress = ((nowEpochSeconds - startSec).toFloat() / (stopSec - startSec)).coerceIn(0.0F, 1.0F)
            }

            // This is the progress track; the inner box fills the progress fraction of its width
            // in cyan.
            Box(
               modifier = Modifier
                  .fillMaxWidth()
                  .height(4.dp)
                  .clip(RoundedCornerShape(2.dp))
                  .background(if (isSelected) TvC.Soft else TvC.Panel)
            ) {
               Box(
                  Modifier
                     .fillMaxWidth(progress)
                     .fillMaxHeight()
                     .background(TvC.Cyan)
               )
            }
         }
      }
   }
}

/**
 * Shows a bottom-aligned strip of up to five BandCards around the selected channel. It owns the
 * clock and the formatter that every card shares.
 */
@Composable
fun BoxScope.LiveChannelCardRow(
   programs: List<Channel>,
   allPrograms: List<List<EpgProgram>?>?,
   index: Int,
   channels: List<String>,
   bottomPaddingDp: Int,
   isActive: Boolean,
   onSelect: (Int) -> Unit,
   onDismiss: () -> Unit
) {
   val guide: WgmChannelGuide? = LocalWgmChannelGuide.current
   // The clock in epoch seconds is refreshed every 30 seconds, so the current program and the
   // progress bars advance on their own. The loop is cancelled when this composable leaves the
   // composition.
   var nowSec by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
   LaunchedEffect(Unit) {
      while (true) {
         delay(30_000L)
         nowSec = System.currentTimeMillis() / 1000
      }
   }
   // Remembered so that a single 24-hour HH:mm formatter is created once and shared by every card.
   val fmt = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }

   // Five cards at most, starting one before the selected channel.
   val start: Int = (index - 1).coerceIn(0, (programs.size - 5).coerceAtLeast(0))
   val window: List<Int> = (start until (start + 5).coerceAtMost(programs.size)).toList()
   // Prefetch reruns only when the window start or the list size changes, not when the selection
   // moves inside the same window.
   LaunchedEffect(start, programs.size) {
      guide?.prefetch(window)
   }

   // Scale the layout down on screens shorter than 720dp.
   val configuration = LocalConfiguration.current
   val density: Density = LocalDensity.current
   val heightRatio: Float = configuration.screenHeightDp / 720.0F
   // For example, a screen 540dp tall gives a ratio of 0.75, so every dp and sp is drawn at three
   // quarters size. Ratios above 0.99 or below 0.1 keep the normal density, and fontScale passes
   // through unchanged.
   val resScale: Float = if (heightRatio in 0.1F..0.99F) heightRatio else 1.0F
   val scaledDensity: Float = density.density * resScale
   CompositionLocalProvider(LocalDensity provides Density(scaledDensity, density.fontScale)) {
      Row(
         modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(bottom = bottomPaddingDp.dp),
         horizontalArrangement = Arrangement.spacedBy(12.dp)
      ) {
         // Every card has weight 1, so the visible cards split the width equally; with fewer than
         // five channels, each card is wider.
         for (channelIndex in window) {
            val channel = programs[channelIndex]
            // A card is highlighted only when the row is active and its position equals index.
            // Favourites match on channel id against channels, and titles fall back to the raw
            // title when there is no guide or displayTitle returns null.
            BandCard(
               index = channelIndex,
               name = channel.name,
               isFavorite = channel.id in channels,
               isSelected = isActive && channelIndex == index,
               programs = allPrograms?.getOrNull(channelIndex),
               logo = channel.logo,
               number = channel.number,
               titleOf = { title -> guide?.displayTitle(title) ?: title },
               nowEpochSeconds = nowSec,
               timeFormat = fmt,
               modifier = Modifier.weight(1f)
            )
         }
      }
   }
}

/**
 * Either shows RecallWindow or, when the recall_direct preference is set, switches to the first
 * channel and closes at once.
 */
@Composable
fun RecallChannelDialog(channels: List<Channel>, onClose: () -> Unit, onSelect: (Channel) -> Unit) {
   val context: Context = LocalContext.current
   // The preference is read once per composition of this dialog, so changing it while the dialog
   // is shown has no effect until it is composed again.
   val direct: Boolean = remember {
      context.getSharedPreferences("remote_controls", Context.MODE_PRIVATE).getBoolean("recall_direct", false)
   }
   if (direct) {
      // Switch straight to the recalled channel without showing the window.
      LaunchedEffect(Unit) {
         // Empty channels skips the switch, but onClose still runs.
         channels.firstOrNull()?.let(onSelect)
         onClose()
      }
   } else {
      RecallWindow(channels, onClose, onSelect)
   }
}

/**
 * Lists the track labels in a WgmDialog and reports the clicked position through onSelect.
 */
@Composable
fun SystemTrackDialog(
   name: String,
   tracks: ArrayList<String>,
   index: Int,
   isActive: Boolean,
   selectedTrack: String?,
   onSelect: (Int) -> Unit,
   onDismiss: () -> Unit
) {
   val firstFocus = remember { FocusRequester() }
   // Asks for focus on the first track once the dialog is shown.
   LaunchedEffect(Unit) {
      firstFocus.requestFocusWhenShown()
   }
   WgmDialog(
      name,
      onDismiss,
      "Choisissez la piste à utiliser pour ce programme.",
      520.dp,
      false,
      null,
      {
         TextButton(onClick = onDismiss) {
            Text("\u2715")
         }
      }
   ) {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
         tracks.forEachIndexed { trackIndex, track ->
            val selected = if (isActive) trackIndex == index else track == selectedTrack
            Text(
               text = track,
               modifier = Modifier
                  .fillMaxWidth()
                  .then(if (trackIndex == 0) Modifier.focusRequester(firstFocus) else Modifier)
                  .clickable { onSelect(trackIndex) }
                  .padding(12.dp),
               color = if (selected) TvC.Cyan else Color.White,
               fontSize = 15.sp
            )
         }
      }
   }
}

/**
 * Reads bytes up to a line feed and returns them as a string, without the LF and without one
 * trailing CR.
 */
@Throws(IOException::class)
fun BufferedInputStream.readLine(): String? {
   val lineBuffer = ByteArrayOutputStream()

   // Lines of up to 8192 bytes before the LF are accepted, with any CR counted. Reading an 8193rd
   // byte that is not an LF throws header_too_large.
   while (lineBuffer.size() <= 8192) {
      val next: Int = this.read()
      // End of stream returns null even if bytes were already buffered, so a final line with no LF
      // is dropped.
      if (next < 0) {
         return null
      }
      if (next == 10) {
         // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
         // loss.
         val line: String = lineBuffer.toString("ISO-8859-1")
         return if (line.endsWith("\r")) line.substring(0, line.length - "\r".length) else line
      }
      lineBuffer.write(next)
   }
   throw IOException("header_too_large")
}

/**
 * Returns the seek step in ms for a held key. A hold count of 0 gives 10 s, and odd counts give 0,
 * so only every other repeat moves. Even counts grow with hold time: under 1.5 s gives 10 s, under
 * 3 s gives 30 s, under 5 s gives 60 s, and after that the larger of 2 min and duration/40.
 */
internal fun remoteSeekStepMs(holdCount: Int, heldMs: Long, durationMs: Long): Long {
   if (holdCount == 0) {
      return 10000L
   } else if (holdCount % 2 != 0) {
      return 0L
   } else if (heldMs < 1500L) {
      return 10000L
   } else if (heldMs < 3000L) {
      return 30000L
   } else if (heldMs < 5000L) {
      return 60000L
   } else {
      // For example, a 2-hour item (7,200,000 ms) steps 180,000 ms. A 1-hour item gives 90,000 and
      // a zero duration gives 0, so both use the 120,000 floor.
      return maxOf(120000L, durationMs / 40L)
   }
}

/**
 * True only when the live player setting is exactly system and the stream is live, not local and
 * not being cast.
 */
internal fun useSystemLivePlayer(livePlayer: String, isLive: Boolean, isLocal: Boolean, isRemoteCast: Boolean): Boolean {
   return livePlayer == "system" && isLive && !isLocal && !isRemoteCast
}
