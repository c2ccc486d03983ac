/*
 * Draws the video-on-demand bottom bar as one Compose column of three rows: a title line with an
 * optional upper-cased chip and a wall clock, a progress line with elapsed time, a seek slider and
 * the duration plus projected end time, and a row of control pills. Playback state arrives only
 * through constructor values, and every user action leaves through the supplied callbacks, so the
 * class holds no playback state of its own. Calling an instance from a composable runs invoke(),
 * which also starts a clock refresh loop tied to the composition. The rewind and forward icons are
 * built on first use and kept in file-level variables for reuse.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.utils.NetworkClock
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Icons built once and then reused.
private var replay10Icon: ImageVector? = null
/**
 * Null until forwardIcon() first runs. Being top-level rather than a member, it outlives any
 * single VodBarContent, so later bars skip rebuilding the vector.
 */
private var forward10Icon: ImageVector? = null

// Content of the VOD bottom bar.
internal class VodBarContent(
    private val modifier: Modifier,
    private val title: String,
    private val subtitle: String,
    private val positionMs: Long,
    private val durationMs: Long,
    private val onSeekChange: (Long) -> Unit,
    private val onSeekStart: () -> Unit,
    private val progress: Float,
    private val onProgress: (Long) -> Unit,
    private val seekTarget: Long?,
    private val onSeekTarget: (Long) -> Unit,
    private val rewindFocus: FocusRequester,
    private val onRewind: () -> Unit,
    private val onPillFocus: () -> Unit,
    private val isPlaying: Boolean,
    private val playPauseFocus: FocusRequester,
    private val onPlayPause: () -> Unit,
    private val forwardFocus: FocusRequester,
    private val onForward: () -> Unit,
    private val hasTracks: Boolean,
    private val audioFocus: FocusRequester,
    private val onAudio: () -> Unit,
    private val subtitlesFocus: FocusRequester,
    private val onSubtitles: () -> Unit,
    private val hasFormat: Boolean,
    private val formatFocus: FocusRequester,
    private val onFormat: () -> Unit,
    private val infoFocus: FocusRequester,
    private val onInfo: () -> Unit,
) {
    /**
     * Lets the host call the instance like a composable function. Every value is a constructor
     * val, so showing a new position, title or play state needs a new instance.
     */
    @Composable
    operator fun invoke() {
        // Keeps the clock and the end time current
        val now = remember { mutableLongStateOf(NetworkClock.nowMillis()) }
        // Keyed on Unit, the loop starts once when the bar enters the composition and is cancelled
        // when it leaves; new constructor values never restart it. With a 30-second period, the
        // shown minute can trail the real one by up to 30 seconds.
        LaunchedEffect(Unit) {
            while (true) { now.longValue = NetworkClock.nowMillis(); delay(30_000) }
        }
        // The clip comes before the background so that the gradient takes the rounded corners. The
        // gradient runs from 60% to 95% opacity of the same colour, top to bottom.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.0f.dp))
                .background(Brush.verticalGradient(listOf(
                    TvC.Background.copy(alpha = 0.6f),
                    TvC.Background.copy(alpha = 0.95f),
                )))
                .padding(start = 28.0f.dp, top = 18.0f.dp, end = 28.0f.dp, bottom = 14.0f.dp),
            verticalArrangement = Arrangement.spacedBy(12.0f.dp),
        ) {
            // Metadata + clock
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long title take only the width it needs and
                // ellipsize on one line, while the weighted Spacer further on still pushes the
                // clock to the right edge.
                Text(title, color = TvC.Text, fontSize = 28.0f.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1.0f, fill = false), overflow = TextOverflow.Ellipsis, maxLines = 1)
                // A blank subtitle, including one of only whitespace, shows neither the chip nor
                // the gap before it.
                if (subtitle.isNotBlank()) {
                    Spacer(modifier = Modifier.width(14.0f.dp))
                    Text(
                        text = subtitle.uppercase(Locale.ROOT),
                        color = TvC.Cyan, fontSize = 11.0f.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.0f.dp))
                            .background(TvC.Chip)
                            .padding(horizontal = 8.0f.dp, vertical = 3.0f.dp),
                    )
                }
                Spacer(modifier = Modifier.weight(1.0f))
                // HH:mm gives a 24-hour clock such as 21:05 in the device's default locale. The
                // formatter is created again on each recomposition.
                val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                Text(fmt.format(Date(now.longValue)), color = TvC.Text, fontSize = 20.0f.sp, fontWeight = FontWeight.Bold)
            }
            // Progress row: elapsed time, seek slider, duration + end time
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Elapsed time is taken from positionMs, not from the slider's progress, so the
                // two can differ while a seek is pending.
                Text(text = formatTime(positionMs), color = TvC.Text, fontSize = 14.0f.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.width(14.0f.dp))
                // Seek slider; D-pad left/right is handled before the slider sees it
                Slider(
                    value = progress,
                    onValueChange = { fraction -> onProgress((fraction * durationMs).toLong()) },
                    valueRange = 0.0f..1.0f,
                    enabled = durationMs > 0L,
                    onValueChangeFinished = { seekTarget?.let { onSeekTarget(it) } },
                    colors = SliderDefaults.colors(
                        activeTrackColor = TvC.Cyan,
                        inactiveTrackColor = TvC.Chip,
                        thumbColor = Color.White,
                    ),
                    modifier = Modifier
                        .weight(1.0f)
                        .heightIn(min = 30.0f.dp)
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // With no known duration the key is not consumed, so focus can still
                            // leave the slider in that direction.
                            if (durationMs <= 0L) return@onPreviewKeyEvent false
                            // Only left and right are taken; up, down and any other key return
                            // false and keep their normal focus behaviour.
                            val dir = when (ev.key) {
                                Key.DirectionLeft -> -1L
                                Key.DirectionRight -> 1L
                                else -> return@onPreviewKeyEvent false
                            }
                            // onSeekStart always runs before the one-step change, so the caller is
                            // in seeking mode before the step arrives. Returning true consumes the
                            // event, so the Slider never applies its own key step. Each KeyDown,
                            // including repeats from a held key, sends one step of -1 or +1.
                            onSeekStart()
                            onSeekChange(dir)
                            true
                        },
                )
                Spacer(modifier = Modifier.width(14.0f.dp))
                val durFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                // The end time is the clock value plus the remaining time, clamped at zero. For
                // example, at 20:15 with 90 minutes total and 30 played, 3,600,000 ms remain,
                // giving "fin à 21:15". A position past the end gives the current time, and an
                // unknown duration drops the suffix.
                val endText = if (durationMs > 0L) " · fin à ${durFmt.format(Date(now.longValue + kotlin.math.max(0L, durationMs - positionMs)))}" else ""
                Text(text = formatTime(durationMs) + endText, color = TvC.Muted, fontSize = 14.0f.sp)
            }
            // Controls: ⟲10 · play/pause · 10⟳ · [languages] · [aspect-ratio] · [infos]
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.0f.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // Each pill gets the same onPillFocus callback, which takes no argument. Going by
                // the calls here, the arguments are icon, optional label, focus requester, click
                // action and focus callback.
                ControlPill(replayIcon(), "−10 s", rewindFocus, onRewind, onPillFocus)
                // Play/pause is the only pill with no label and the only one passing the extra
                // true. Its icon flips between Pause and PlayArrow with isPlaying.
                ControlPill(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, playPauseFocus, onPlayPause, onPillFocus, true)
                ControlPill(forwardIcon(), "+10 s", forwardFocus, onForward, onPillFocus)
                Spacer(modifier = Modifier.width(24.0f.dp))
                // hasTracks shows or hides Audio and Sous-titres as a pair. Likewise hasFormat
                // controls both Format and Infos, so Infos is hidden whenever hasFormat is false.
                if (hasTracks) {
                    ControlPill(Icons.Filled.Audiotrack, "Audio", audioFocus, onAudio, onPillFocus)
                    ControlPill(Icons.Filled.Subtitles, "Sous-titres", subtitlesFocus, onSubtitles, onPillFocus)
                }
                if (hasFormat) {
                    ControlPill(Icons.Filled.AspectRatio, "Format", formatFocus, onFormat, onPillFocus)
                    ControlPill(Icons.Filled.Info, "Infos", infoFocus, onInfo, onPillFocus)
                }
            }
        }
    }

    /**
     * Returns the cached vector when present. Otherwise it builds three black-filled paths named
     * arrow, one and zero in a 24 by 24 viewport, stores the result and returns it. Because the
     * cache is top-level, the build happens once per process rather than on every recomposition.
     */
    private fun replayIcon(): ImageVector {
        replay10Icon?.let { return it }
        val builder = ImageVector.Builder(
            name = "Filled.Replay10",
            defaultWidth = 24.0f.dp,
            defaultHeight = 24.0f.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
            autoMirror = false,
        )
        // Each PathBuilder collects its own node list. Each list is added as a separate path, and
        // the paths are drawn in the order added.
        val arrow = PathBuilder()
        arrow.moveTo(11.99f, 5.0f)
        arrow.verticalLineTo(1.0f)
        arrow.lineToRelative(-5.0f, 5.0f)
        arrow.lineToRelative(5.0f, 5.0f)
        arrow.verticalLineTo(7.0f)
        arrow.curveToRelative(3.31f, 0.0f, 6.0f, 2.69f, 6.0f, 6.0f)
        arrow.reflectiveCurveToRelative(-2.69f, 6.0f, -6.0f, 6.0f)
        arrow.reflectiveCurveToRelative(-6.0f, -2.69f, -6.0f, -6.0f)
        arrow.horizontalLineToRelative(-2.0f)
        arrow.curveToRelative(0.0f, 4.42f, 3.58f, 8.0f, 8.0f, 8.0f)
        arrow.reflectiveCurveToRelative(8.0f, -3.58f, 8.0f, -8.0f)
        arrow.reflectiveCurveTo(16.41f, 5.0f, 11.99f, 5.0f)
        arrow.close()
        builder.addPath(pathData = arrow.nodes, fill = SolidColor(Color.Black))

        val one = PathBuilder()
        one.moveTo(10.89f, 16.0f)
        one.horizontalLineToRelative(-0.85f)
        one.verticalLineToRelative(-3.26f)
        one.lineToRelative(-1.01f, 0.31f)
        one.verticalLineToRelative(-0.69f)
        one.lineToRelative(1.77f, -0.63f)
        one.horizontalLineToRelative(0.09f)
        one.verticalLineTo(16.0f)
        one.close()
        builder.addPath(pathData = one.nodes, fill = SolidColor(Color.Black))

        val zero = PathBuilder()
        zero.moveTo(15.17f, 14.24f)
        zero.curveToRelative(0.0f, 0.32f, -0.03f, 0.6f, -0.1f, 0.82f)
        zero.reflectiveCurveToRelative(-0.17f, 0.42f, -0.29f, 0.57f)
        zero.reflectiveCurveToRelative(-0.28f, 0.26f, -0.45f, 0.33f)
        zero.reflectiveCurveToRelative(-0.37f, 0.1f, -0.59f, 0.1f)
        zero.reflectiveCurveToRelative(-0.41f, -0.03f, -0.59f, -0.1f)
        zero.reflectiveCurveToRelative(-0.33f, -0.18f, -0.46f, -0.33f)
        zero.reflectiveCurveToRelative(-0.23f, -0.34f, -0.3f, -0.57f)
        zero.reflectiveCurveToRelative(-0.11f, -0.5f, -0.11f, -0.82f)
        zero.verticalLineTo(13.5f)
        zero.curveToRelative(0.0f, -0.32f, 0.03f, -0.6f, 0.1f, -0.82f)
        zero.reflectiveCurveToRelative(0.17f, -0.42f, 0.29f, -0.57f)
        zero.reflectiveCurveToRelative(0.28f, -0.26f, 0.45f, -0.33f)
        zero.reflectiveCurveToRelative(0.37f, -0.1f, 0.59f, -0.1f)
        zero.reflectiveCurveToRelative(0.41f, 0.03f, 0.59f, 0.1f)
        zero.curveToRelative(0.18f, 0.07f, 0.33f, 0.18f, 0.46f, 0.33f)
        zero.reflectiveCurveToRelative(0.23f, 0.34f, 0.3f, 0.57f)
        zero.reflectiveCurveToRelative(0.11f, 0.5f, 0.11f, 0.82f)
        zero.verticalLineTo(14.24f)
        zero.close()
        // A second moveTo in the same builder starts another subpath inside the one path added
        // below, rather than a new path.
        zero.moveTo(14.32f, 13.38f)
        zero.curveToRelative(0.0f, -0.19f, -0.01f, -0.35f, -0.04f, -0.48f)
        zero.reflectiveCurveToRelative(-0.07f, -0.23f, -0.12f, -0.31f)
        zero.reflectiveCurveToRelative(-0.11f, -0.14f, -0.19f, -0.17f)
        zero.reflectiveCurveToRelative(-0.16f, -0.05f, -0.25f, -0.05f)
        zero.reflectiveCurveToRelative(-0.18f, 0.02f, -0.25f, 0.05f)
        zero.reflectiveCurveToRelative(-0.14f, 0.09f, -0.19f, 0.17f)
        zero.reflectiveCurveToRelative(-0.09f, 0.18f, -0.12f, 0.31f)
        zero.reflectiveCurveToRelative(-0.04f, 0.29f, -0.04f, 0.48f)
        zero.verticalLineToRelative(0.97f)
        zero.curveToRelative(0.0f, 0.19f, 0.01f, 0.35f, 0.04f, 0.48f)
        zero.reflectiveCurveToRelative(0.07f, 0.24f, 0.12f, 0.32f)
        zero.reflectiveCurveToRelative(0.11f, 0.14f, 0.19f, 0.17f)
        zero.reflectiveCurveToRelative(0.16f, 0.05f, 0.25f, 0.05f)
        zero.reflectiveCurveToRelative(0.18f, -0.02f, 0.25f, -0.05f)
        zero.reflectiveCurveToRelative(0.14f, -0.09f, 0.19f, -0.17f)
        zero.reflectiveCurveToRelative(0.09f, -0.19f, 0.11f, -0.32f)
        zero.reflectiveCurveToRelative(0.04f, -0.29f, 0.04f, -0.48f)
        zero.verticalLineTo(13.38f)
        zero.close()
        builder.addPath(pathData = zero.nodes, fill = SolidColor(Color.Black))

        // Storing the built vector before returning makes every later call take the early return.
        val icon = builder.build()
        replay10Icon = icon
        return icon
    }

    /**
     * Uses the same cache-or-build pattern as replayIcon, with its own cache variable. The two
     * icons share no state.
     */
    private fun forwardIcon(): ImageVector {
        forward10Icon?.let { return it }
        val builder = ImageVector.Builder(
            name = "Filled.Forward10",
            defaultWidth = 24.0f.dp,
            defaultHeight = 24.0f.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
            autoMirror = false,
        )
        val arrow = PathBuilder()
        arrow.moveTo(18.0f, 13.0f)
        arrow.curveToRelative(0.0f, 3.31f, -2.69f, 6.0f, -6.0f, 6.0f)
        arrow.reflectiveCurveToRelative(-6.0f, -2.69f, -6.0f, -6.0f)
        arrow.reflectiveCurveToRelative(2.69f, -6.0f, 6.0f, -6.0f)
        arrow.verticalLineToRelative(4.0f)
        arrow.lineToRelative(5.0f, -5.0f)
        arrow.lineToRelative(-5.0f, -5.0f)
        arrow.verticalLineToRelative(4.0f)
        arrow.curveToRelative(-4.42f, 0.0f, -8.0f, 3.58f, -8.0f, 8.0f)
        arrow.curveToRelative(0.0f, 4.42f, 3.58f, 8.0f, 8.0f, 8.0f)
        arrow.reflectiveCurveToRelative(8.0f, -3.58f, 8.0f, -8.0f)
        arrow.horizontalLineTo(18.0f)
        arrow.close()
        builder.addPath(pathData = arrow.nodes, fill = SolidColor(Color.Black))

        // Unlike the other paths, this one is written as a literal PathNode list, which addPath
        // accepts just as it accepts PathBuilder.nodes.
        val one = listOf(
            PathNode.MoveTo(10.86f, 15.94f),
            PathNode.RelativeLineTo(0.0f, -4.27f),
            PathNode.RelativeLineTo(-0.09f, 0.0f),
            PathNode.RelativeLineTo(-1.77f, 0.63f),
            PathNode.RelativeLineTo(0.0f, 0.69f),
            PathNode.RelativeLineTo(1.01f, -0.31f),
            PathNode.RelativeLineTo(0.0f, 3.26f),
            PathNode.Close,
        )
        builder.addPath(pathData = one, fill = SolidColor(Color.Black))

        val zero = PathBuilder()
        zero.moveTo(12.25f, 13.44f)
        zero.verticalLineToRelative(0.74f)
        zero.curveToRelative(0.0f, 1.9f, 1.31f, 1.82f, 1.44f, 1.82f)
        zero.curveToRelative(0.14f, 0.0f, 1.44f, 0.09f, 1.44f, -1.82f)
        zero.verticalLineToRelative(-0.74f)
        zero.curveToRelative(0.0f, -1.9f, -1.31f, -1.82f, -1.44f, -1.82f)
        // curveTo here uses absolute viewport coordinates, unlike the relative curves around it.
        zero.curveTo(13.55f, 11.62f, 12.25f, 11.53f, 12.25f, 13.44f)
        zero.close()
        zero.moveTo(14.29f, 13.32f)
        zero.verticalLineToRelative(0.97f)
        zero.curveToRelative(0.0f, 0.77f, -0.21f, 1.03f, -0.59f, 1.03f)
        zero.curveToRelative(-0.38f, 0.0f, -0.6f, -0.26f, -0.6f, -1.03f)
        zero.verticalLineToRelative(-0.97f)
        zero.curveToRelative(0.0f, -0.75f, 0.22f, -1.01f, 0.59f, -1.01f)
        zero.curveTo(14.07f, 12.3f, 14.29f, 12.57f, 14.29f, 13.32f)
        zero.close()
        builder.addPath(pathData = zero.nodes, fill = SolidColor(Color.Black))

        // After this assignment, calls on any instance return this same vector.
        val icon = builder.build()
        forward10Icon = icon
        return icon
    }
}
