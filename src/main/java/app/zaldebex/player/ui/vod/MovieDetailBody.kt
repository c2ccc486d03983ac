/*
 * Draws the film detail page for TV. While info is missing it shows only a spinner or a failure
 * message. Once loaded, it layers a backdrop, a text column (genre, title, meta line, synopsis,
 * credits, action pills, optional progress bar) and a row of same-category films. The pills and
 * the similar row are two focus zones built with tvZone, each with its own latch, key handler and
 * confirm action. Both share focusedZone and each keeps its own index, all held by the caller, so
 * highlights follow whichever zone last reported focus.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.ui.main.TvC
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/* ------------------------- DETAIL BODY ------------------------- */

@Composable
internal fun MovieDetailBody(
    info: MovieInfo?,
    loadFailed: Boolean,
    defaultImage: String?,
    defaultGenre: String?,
    similarMovies: List<Movie>,
    actions: List<Triple<String, ImageVector, () -> Unit>>,
    onBack: () -> Unit,
    onMovieClick: (Movie) -> Unit,
    actionsFocus: FocusRequester,
    similarFocus: FocusRequester,
    heroLatch: ConfirmLatch,
    similarLatch: ConfirmLatch,
    progressMillis: Long?,
    progressFraction: Float?,
    focusedZoneState: MutableState<String>,
    focusedActionState: MutableIntState,
    focusedSimilarState: MutableIntState,
) {
    // These delegates read and write the caller's state objects, so the zone and both indices
    // belong to the caller, not to this composable.
    var focusedZone by focusedZoneState
    var focusedActionIndex by focusedActionState
    var focusedSimilarIndex by focusedSimilarState

    // Children of this Box are drawn in order, so the backdrop and the bottom fade sit under the
    // text column and the similar row.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvC.Background),
    ) {
        // Without info, a failure shows the message and anything else shows the spinner.
        // return@Box skips everything below, so no poster or text is drawn.
        if (info == null) {
            if (loadFailed) CinemaLoadFailed("Impossible de charger ce film.", Modifier.align(Alignment.Center))
            else CircularProgressIndicator(Modifier.align(Alignment.Center), color = TvC.Cyan)
            return@Box
        }
        // The title falls back to movieData's name when details are missing or unnamed; a null
        // title still goes to cinemaTitle.
        val details = info.info
        val title = details?.name ?: info.movieData?.name

        // Full-bleed poster
        val poster = details?.movieImage?.takeIf { it.isNotBlank() } ?: defaultImage
        // The detail image wins unless it is blank, then defaultImage is used. If both are blank,
        // no poster is drawn and only the background shows.
        CinemaBackdrop(poster)
        // Fades the lower 30% into the background, behind the similar-movies row.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.7f to Color.Transparent,
                    1f to TvC.Background,
                ),
            ),
        )

        // The fixed 640dp width, 48dp from the left, bounds every line below, so long text
        // ellipsizes instead of widening the column.
        Column(
            modifier = Modifier.padding(start = 48.dp, top = 40.dp).width(640.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Eyebrow
            val genre = details?.genre?.split(',', '/')?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultGenre
            // Produces "FILMS" alone when no genre is known, otherwise for example "FILMS ·
            // ACTION".
            Text(
                listOfNotNull("FILMS", genre?.uppercase()).joinToString(" · "),
                color = TvC.Muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Massive title
            Text(
                text = cinemaTitle(title),
                color = TvC.Text,
                fontSize = 44.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 46.sp,
            )

            // Meta line — year · duration · genre · cyan QUALITY · ★ rating
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A year found in the title wins. Otherwise the first four characters of
                // releaseDate are used only if all are digits, so "2014-05-01" gives "2014".
                val year = mediaYear(title) ?: details?.releaseDate?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
                // A null label drops out of the meta line, since listOfNotNull skips it.
                val duration = mediaDurationLabel(details?.duration)
                // At most two genres are kept, so "Action, Drame / Thriller" gives "Action,
                // Drame"; an empty result drops out of the meta line.
                val niceGenre = details?.genre?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() }
                    ?.take(2)?.joinToString(", ")?.takeIf { it.isNotEmpty() }
                // The quality tag is read from the title, not from the details; only a non-null
                // result draws a tag.
                val quality = mediaQualityTag(title)
                // Falls back to the list entry's rating when the details carry none.
                val rating = mediaRatingLabel(details?.rating ?: info.movieData?.rating)
                // Weight with fill = false lets the text shrink to what the tags leave, so a long
                // meta line ellipsizes while the quality and rating tags stay visible. If all
                // three parts are null, it shows an empty string.
                Text(
                    listOfNotNull(year, duration, niceGenre).joinToString("  ·  "),
                    color = TvC.Soft, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Tags follow the text in the order quality, then rating, and each is skipped when
                // null.
                quality?.let { Tag(it, TvC.Chip, TvC.Cyan) }
                rating?.let { Tag("★ $it", TvC.Star, TvC.Ink) }
            }

            // Synopsis
            Text(
                text = details?.plot?.takeIf { it.isNotBlank() } ?: "Aucun synopsis disponible.",
                color = TvC.Soft, fontSize = 16.sp, lineHeight = 25.sp, maxLines = 4, overflow = TextOverflow.Ellipsis,
            )

            // Credits
            details?.director?.takeIf { it.isNotBlank() }?.let { CreditLine("Réalisation : ", it) }
            // Each credit line appears only when its text is not blank, director first.
            details?.cast?.takeIf { it.isNotBlank() }?.let { CreditLine("Avec : ", it) }

            // Adds to the 14dp column spacing on each side, giving 30dp between credits and the
            // action pills.
            Spacer(Modifier.height(2.dp))

            // Action pills
            Row(
                modifier = Modifier.tvZone(
                    actionsFocus,
                    heroLatch,
                    { focused -> if (focused) focusedZone = "actions" },
                    null,
                    { actions.getOrNull(focusedActionIndex)?.third?.invoke() },
                ) { key, _ ->
                    when (key) {
                        Key.DirectionLeft -> {
                            // Clamps at the first action; Left never wraps to the end.
                            focusedActionIndex = (focusedActionIndex - 1).coerceAtLeast(0)
                            true
                        }
                        Key.DirectionRight -> {
                            // Clamps at the last action with no wrap-around. Confirm reads the
                            // action with getOrNull, so an index outside the list runs nothing.
                            focusedActionIndex = (focusedActionIndex + 1).coerceAtMost(actions.lastIndex)
                            true
                        }
                        Key.DirectionDown -> {
                            if (similarMovies.isNotEmpty()) similarFocus.requestFocus()
                            // The key is consumed only when the similar row exists. That row is
                            // composed only for a non-empty list, so otherwise there is no target
                            // to focus and Down passes on.
                            similarMovies.isNotEmpty()
                        }
                        // Back is always consumed and routed to onBack.
                        Key.Back -> {
                            onBack()
                            true
                        }
                        else -> false
                    }
                },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first action is always styled as primary.
                actions.forEachIndexed { index, (label, icon, handler) ->
                    val focused = focusedZone == "actions" && index == focusedActionIndex
                    // A pill highlights only while its zone has focus. focusedActionIndex is kept
                    // while focus is in the similar row, so Up lands back on the same pill. A tap
                    // runs the pill's own handler whatever index is focused.
                    ActionPill(
                        label = label, icon = icon, focused = focused, highlighted = index == 0,
                        modifier = Modifier.onTap(handler),
                    )
                }
            }
            // Progress bar, shown only when progress is known.
            if (progressMillis != null && progressFraction != null) {
                // The track is 260dp by 6dp, and a fraction of 0.25 fills 65dp of it. Both values
                // must be non-null, so a known position with an unknown fraction draws nothing.
                Box(
                    modifier = Modifier
                        .width(260.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(TvC.Chip),
                ) {
                    // Clamped so a fraction outside 0..1 never overflows or inverts the 260dp
                    // track.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressFraction.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(TvC.Cyan),
                    )
                }
            }
        }

        // Similar movies
        if (similarMovies.isNotEmpty()) {
            // Aligned to the outer Box's bottom start, apart from the text column, over the area
            // the vertical fade darkens.
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 48.dp, end = 48.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text("Dans la même catégorie", color = TvC.Text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
                // Confirm opens the film at focusedSimilarIndex. Down, Back and other keys return
                // false and are left to handlers outside this row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvZone(
                            similarFocus,
                            similarLatch,
                            { focused -> if (focused) focusedZone = "row" },
                            onConfirm = { onMovieClick(similarMovies[focusedSimilarIndex]) },
                        ) { key, _ ->
                            when (key) {
                                Key.DirectionLeft -> {
                                    focusedSimilarIndex = (focusedSimilarIndex - 1).coerceAtLeast(0)
                                    true
                                }
                                Key.DirectionRight -> {
                                    // Clamps at the last film: with five films, Right stops at
                                    // index 4, and the window below still starts at 0.
                                    focusedSimilarIndex = (focusedSimilarIndex + 1).coerceAtMost(similarMovies.lastIndex)
                                    true
                                }
                                Key.DirectionUp -> {
                                    // Up is always consumed and returns focus to the action pills.
                                    actionsFocus.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Window of 8 cards that keeps the focused card visible.
                    val window = 8
                    // Keeps the focused card in the last of the eight slots once the index passes
                    // 7. For example, focusedSimilarIndex 10 gives start 3, so cards 3 to 10 show;
                    // any index up to 7 gives start 0.
                    val start = (focusedSimilarIndex - (window - 1)).coerceAtLeast(0)
                    // There are always eight slots, filled by cards or Spacers.
                    repeat(window) { i ->
                        val index = start + i
                        // getOrNull turns any index past the list's end into null, which the next
                        // check handles.
                        val movie = similarMovies.getOrNull(index)
                        // Past the end of the list, an equally weighted Spacer fills the slot so
                        // cards stay one eighth of the row wide. For example, 3 movies leave 5
                        // empty slots.
                        if (movie == null) {
                            Spacer(Modifier.weight(1f))
                            // return@repeat leaves only this slot. Every later index is also past
                            // the end, so those slots become Spacers too.
                            return@repeat
                        }
                        // Highlights only while the row zone has focus, with a 3dp white border in
                        // place of the 1dp panel border.
                        val focused = focusedZone == "row" && index == focusedSimilarIndex
                        // A tap opens this card's film directly, whatever index holds focus; only
                        // the D-pad path uses focusedSimilarIndex.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(150.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(TvC.Panel)
                                .border(
                                    if (focused) 3.dp else 1.dp,
                                    if (focused) Color.White else TvC.PanelBorder,
                                    RoundedCornerShape(12.dp),
                                )
                                .onTap { onMovieClick(movie) },
                        ) {
                            val icon = movie.streamIcon
                            // Without an icon, the card shows the title text instead of an image.
                            if (!icon.isNullOrBlank()) {
                                // Crop fills the whole 150dp card, trimming the image instead of
                                // letterboxing it.
                                GlideImage(
                                    imageModel = { movie.streamIcon },
                                    modifier = Modifier.fillMaxSize(),
                                    imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                                )
                            } else {
                                // Null or blank icons fall through here, so the card shows
                                // cinemaTitle of the name, cut at three lines.
                                Text(
                                    cinemaTitle(movie.name),
                                    color = TvC.Soft,
                                    fontSize = 12.sp,
                                    maxLines = 3,
                                    modifier = Modifier.align(Alignment.Center).padding(8.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The detail pages' full-bleed image on the right, under a gradient that keeps the text column on the left readable. */
@Composable
internal fun BoxScope.CinemaBackdrop(poster: String?) {
    // A null or blank poster skips the image, but the gradient below is still drawn over the plain
    // background.
    if (!poster.isNullOrBlank()) {
        // 820dp wide and full height from the top-right corner. Cropping keeps the image's top
        // centre, so the top of the poster stays in view.
        GlideImage(
            imageModel = { poster },
            modifier = Modifier.align(Alignment.TopEnd).width(820.dp).fillMaxHeight(),
            imageOptions = ImageOptions(alignment = Alignment.TopCenter, contentScale = ContentScale.Crop),
        )
    }
    // Drawn after the poster so it sits on top. It stays fully opaque up to 34% of the width,
    // which keeps the 640dp text column readable over the image.
    Box(
        Modifier.matchParentSize().background(
            Brush.horizontalGradient(
                0f to TvC.Background,
                0.34f to TvC.Background,
                0.52f to TvC.Background.copy(alpha = 0.85f),
                0.80f to TvC.Background.copy(alpha = 0.10f),
            ),
        ),
    )
}
