/*
 * Serves as one Function2 object that carries up to three captured values and picks its behaviour
 * by classId. Branch 0 logs in with a playlist's credentials, and branches 1, 2 and the default
 * run a composable for a continue-watching dialog, a group chip or a movie preview. Branch 3 moves
 * a selected index through a four-column grid on key presses and returns whether it handled the
 * key. The meaning of p1 and p2 changes with the branch, and each branch casts them itself.
 */
package app.zaldebex.player

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.main.ContinueWatchingDialog
import app.zaldebex.player.ui.main.GroupChip
import app.zaldebex.player.ui.vod.MoviePreviewContent
import com.skydoves.landscapist.ImageOptions
import app.zaldebex.player.ui.vod.requestFocusSafely
import kotlin.Function
import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Each branch casts first, second and third to its own types, so a classId paired with the wrong
 * values fails with a ClassCastException at call time.
 */
class PlaylistAndHomeCallbacks(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val classId: Int
) : Function2<Any?, Any?, Any> {

    /**
     * The Int after the function is dropped, and the function is stored as third.
     */
    constructor(first: Any?, second: Any?, function: Function<*>, unused: Int, classId: Int) :
        this(first, second, function, classId)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> {
                val model = first as MainViewModel
                val controller = second as NavHostController
                val context = third as Context
                val playlist = p1 as Playlist
                val function = p2 as Function1<String, Unit>
                // The login outcome is handed to a PlaylistLoginResult built from the callback,
                // controller and context with its own id 1.
                model.login(
                    playlist.name,
                    playlist.host,
                    playlist.user,
                    playlist.pass,
                    playlist.liveStreamProxyBaseUrl,
                    playlist.managedPlaylistId,
                    PlaylistLoginResult(function, controller, context, 1)
                )
                return Unit
            }
            1 -> {
                val list = first as List<Any?>
                val function = second as Function0<Unit>
                val onSelect = third as Function1<Any?, Unit>
                // The composer comes from p1 and the changed flags are fixed at 1, so p2 is
                // ignored here.
                val content: @Composable () -> Unit = {
                    ContinueWatchingDialog(
                        list as List<WatchHistoryItem>,
                        function,
                        onSelect,
                    )
                }
                (content as (Composer, Int) -> Unit)(p1 as Composer, 1)
                return Unit
            }
            2 -> {
                val label = first as String
                val modifier = second as Modifier
                val function = third as Function0<Unit>
                // This follows the same pattern as branch 1: it uses the composer from p1, a flag
                // of 1, and ignores p2.
                val content: @Composable () -> Unit = { GroupChip(label, modifier, function) }
                (content as (Composer, Int) -> Unit)(p1 as Composer, 1)
                return Unit
            }
            3 -> {
                val list = first as ArrayList<*>
                val requester = second as FocusRequester
                val state = third as MutableIntState
                // Here p1 is the key code and p2 the repeat count, and this branch returns a
                // Boolean instead of Unit.
                val keyCode = p1 as Int
                val repeatCount = p2 as Int
                val handled: Boolean
                // D-pad navigation through a grid of four columns (up, down, left, right)
                when (keyCode) {
                    19 -> {
                        val index = state
                        // Up moves back one row only from the second row on, so 5 becomes 1 and 2
                        // stays 2.
                        if (index.intValue >= 4) {
                            index.intValue = index.intValue - 4
                        }
                        handled = true
                    }
                    20 -> {
                        val index = state
                        // Down moves only if the target exists: with 10 items, 5 becomes 9. At 7
                        // the target 11 is out of range, so only a first press (repeatCount 0)
                        // moves focus to the requester, and a held key does nothing.
                        if (index.intValue + 4 <= list.size - 1) {
                            index.intValue += 4
                        } else if (repeatCount == 0) {
                            requestFocusSafely(requester)
                        }
                        handled = true
                    }
                    21 -> {
                        val index = state
                        // Left stops at column 0, so 4 stays 4 and 5 becomes 4.
                        if (index.intValue % 4 > 0) {
                            index.intValue -= 1
                        }
                        handled = true
                    }
                    22 -> {
                        val index = state
                        // Right stops at column 3 and at the last item, so 6 stays 6 in a list of
                        // 7.
                        if (index.intValue % 4 < 3) {
                            val current = index.intValue
                            val size = list.size
                            if (current < size - 1) {
                                index.intValue += 1
                            }
                        }
                        handled = true
                    }
                    else -> handled = false
                }
                // Keys other than the four return false, which leaves them to other handlers.
                return handled
            }
            else -> {
                // Every classId other than 0 to 3 ends here, and p2 is passed on as the changed
                // flags.
                val movie = first as Movie?
                var progress = second as Float?
                var synopsis = third as String?
                // The preview panel of a film; its body is MoviePreviewContent.
                val content: @Composable () -> Unit = { MoviePreviewContent(movie, progress, synopsis) }
                (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
                return Unit
            }
        }
    }
}
