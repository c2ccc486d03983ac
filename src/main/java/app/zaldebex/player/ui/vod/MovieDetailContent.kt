/*
 * Two composables for the films catalogue. MovieDetailContent adapts the detail screen's named
 * arguments into the positional call that MovieDetailBody expects. It inverts the loading flag,
 * prefers the poster over the backdrop, and turns back into a press on the activity's back
 * dispatcher. MoviePreviewContent draws the side panel for the grid's current selection from the
 * movie, its watch progress and a synopsis supplied by the caller. It keeps no state of its own
 * beyond labels remembered from the name and rating.
 */
package app.zaldebex.player.ui.vod

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.ui.theme.SurfaceDark
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * The film page as MovieDetailScreen lays it out, drawn by MovieDetailBody. Without info, a finished
 * load shows the failure and a running one the spinner. Back on the action pills goes back.
 */
@Composable
fun MovieDetailContent(
    info: MovieInfo?,
    isLoading: Boolean,
    posterUrl: String?,
    similar: List<Movie>,
    backdropUrl: String?,
    playRequester: FocusRequester,
    actionsLatch: ConfirmLatch,
    actions: List<Triple<String, ImageVector, () -> Unit>>,
    onToggleFavorite: () -> Unit,
    resumePositionMs: Long?,
    progress: Float?,
    focusArea: MutableState<String>,
    actionIndex: MutableIntState,
    similarRequester: FocusRequester,
    similarLatch: ConfirmLatch,
    onSimilarClick: (Movie) -> Unit,
    similarIndex: MutableIntState,
) {
    // The dispatcher comes from the composition local, so it is null when no owner is provided.
    // The back lambda below then does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Arguments are positional, so their order must match MovieDetailBody's parameters exactly.
    // !isLoading is passed as the finished flag, and a null posterUrl falls back to backdropUrl.
    // The fourth argument is always null here.
    MovieDetailBody(
        info,
        !isLoading,
        posterUrl ?: backdropUrl,
        null,
        similar,
        actions,
        { backDispatcher?.onBackPressed() },
        onSimilarClick,
        playRequester,
        similarRequester,
        actionsLatch,
        similarLatch,
        resumePositionMs,
        progress,
        focusArea,
        actionIndex,
        similarIndex,
    )
}

/**
 * The preview panel of the films grid: poster, title, year/quality/rating badges, progress once
 * started, and the synopsis. Without a film it invites to browse.
 */
@Composable
fun MoviePreviewContent(
    movie: Movie?,
    progress: Float?,
    synopsis: String?,
) {
    // A null movie short-circuits to the placeholder, so everything below may assume a movie is
    // present.
    if (movie == null) {
        // Placeholder shown while no movie is selected
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text(
                "Parcourez la grille pour voir le détail d'un film",
                Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Returning early means the remember calls below are skipped entirely while nothing is
        // selected.
        return
    }
    // Quality, year and rating labels are recomputed only when the name or
    // rating changes, not on every recomposition.
    val qualityTag = remember(movie.name) { mediaQualityTag(movie.name) }
    val year = remember(movie.name) { mediaYear(movie.name) }
    val ratingLabel = remember(movie.rating) { mediaRatingLabel(movie.rating) }
    // The poster comes first, then the text block, with children aligned to the start edge.
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        // Poster area with a 2:3 aspect ratio
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.6666667f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The image source is rebuilt only when the movie object changes, so an
            // unchanged movie keeps the same request.
            val imageModel = remember(movie) { { movie.streamIcon } }
            // Crop fills the 2:3 box, so a poster with a different ratio loses its edges rather
            // than being letterboxed.
            GlideImage(
                imageModel = imageModel,
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop),
            )
            // Gradient overlay fading the poster into the surface colour
            // The poster stays fully visible over its top 55%, then fades to the dark
            // surface colour by the bottom edge.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(0.55f to Color.Transparent, 1.0f to SurfaceDark)),
            )
        }
        // The details column keeps 8 dp between its children and is padded 14 dp
        // horizontally and 12 dp vertically.
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The shown title is derived from the raw name by mediaCleanTitle and is cut to two
            // lines with an ellipsis.
            Text(
                mediaCleanTitle(movie.name),
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // Badges row: year, quality, rating
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each badge is drawn only when its label is non-null, so a name without a year or
                // quality tag simply yields fewer badges.
                year?.let { MediaBadge(it, MaterialTheme.colorScheme.onSurface) }
                qualityTag?.let { MediaBadge(it, MaterialTheme.colorScheme.primary) }
                // The rating badge uses a fixed colour, not one from the colour
                // scheme, so it does not follow the theme.
                ratingLabel?.let { MediaBadge("★ " + it, Color(4294951465L)) }
            }
            // Watch progress is only shown once playback has really started
            if (progress != null && progress > 0.01f) {
                // The fraction is scaled and truncated toward zero, so 0.425 shows "42 %". Values
                // at or below 0.01 (1 %) never reach this text.
                Text(
                    "Commencé · " + (progress * 100.0f).toInt() + " %",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Null and blank synopses both show the loading text, so an empty string
            // never produces an empty text block.
            Text(
                synopsis?.takeIf { it.isNotBlank() } ?: "Synopsis en cours de chargement…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 8,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
