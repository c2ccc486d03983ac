/*
 * Turns one (classId, value, callback) triple into a no-argument action, so a single class can
 * serve as many click or select handlers. invoke casts value and callback to the pair its branch
 * expects and then calls, sets or toggles through them. Nothing is kept between calls. Every
 * effect lands in the objects passed in, such as view models, the navigation controller, the
 * player, preferences or Compose state.
 */
package app.zaldebex.player.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import app.zaldebex.player.Screen
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.player.SystemTrack
import app.zaldebex.player.ui.vod.requestFocusSafely
import app.zaldebex.player.ui.vod.MediaBrowserSpec
import app.zaldebex.player.utils.ZaldebexRelease
import kotlinx.coroutines.launch

/**
 * A single untyped no-argument callback. classId picks how value and callback are cast, so
 * callers must pass the pair their branch expects or invoke throws ClassCastException.
 */
internal class WindowActions(
    private val classId: Int,
    private val value: Any?,
    private val callback: Any?
) : () -> Unit {
    
    /**
     * Only swaps the positions of value and classId. The fields are filled the same way.
     */
    constructor(value: Any?, classId: Int, callback: Any?) : this(classId, value, callback)
    
    override fun invoke() {
        when (classId) {
            // A null history item is skipped. Otherwise the item is handed to the callback.
            0x0 -> {
                (value as WatchHistoryItem?)?.let {
                    (callback as (WatchHistoryItem) -> Unit)(it)
                }
            }
            // A null movie is skipped. Otherwise the view model toggles it as a favorite.
            0x1 -> {
                (value as Movie?)?.let {
                    (callback as MainViewModel).toggleFavorite(it)
                }
            }
            // playFromStart is set before the callback runs, so the callback already sees it as
            // true.
            0x2 -> {
                (value as MainViewModel).apply { playFromStart = true }
                (callback as () -> Unit)()
            }
            0x3 -> {
                val viewModel = value as MainViewModel
                val release = callback as ZaldebexRelease
                viewModel.clearUpdateError()
                // The old error is cleared synchronously, before the coroutine starts. The
                // download then runs in viewModelScope and ends with that scope.
                viewModel.viewModelScope.launch {
                    viewModel.downloadAndInstallUpdate(release)
                }
            }
            // Goes back one screen. If nothing can be popped, it navigates to the home route with
            // the given options instead.
            0x4 -> {
                val navController = value as NavHostController
                val options = callback as NavOptions?
                if (!navController.popBackStack()) {
                    navController.navigate(Screen.Home.route, options)
                }
            }
            0x5 -> {
                // The callback runs only for a null value. Any Int, including 0, does nothing.
                val integer = value as Int?
                if (integer == null) {
                    (callback as () -> Unit)()
                }
            }
            0x6 -> {
                (callback as MutableState<String?>).value = value as String?
            }
            0x7 -> {
                val items = value as MutableList<Triple<*, *, (() -> Unit)?>>
                val selected = callback as MutableIntState
                // An out-of-range index or an entry with a null action is ignored. For
                // example, index 5 on a 3-item list does nothing.
                items.getOrNull(selected.intValue)?.third?.invoke()
            }
            // The focused flag is cleared before focus is requested.
            0x8 -> {
                val focusRequester = value as FocusRequester
                (callback as MutableState<Boolean>).value = false
                focusRequester.requestFocusSafely()
            }
            // The setter gets true before value runs, so value sees the flag already set.
            0x9 -> {
                val setter = callback as (Boolean) -> Unit
                setter(true)
                (value as () -> Unit).invoke()
            }
            0xA -> {
                val player = value as () -> Unit
                val exoPlayer = callback as ExoPlayer
                // The callback runs before the toggle, so it sees the playing state from
                // before the flip.
                player()
                // isPlaying is read once to pick the direction: a playing player gets
                // playWhenReady false, otherwise playWhenReady true.
                if (exoPlayer.isPlaying) {
                    exoPlayer.playWhenReady = false
                } else {
                    exoPlayer.playWhenReady = true
                }
            }
            // Only the track's index is passed on, not the track itself.
            0xB -> {
                (callback as (Int) -> Unit)((value as SystemTrack).index)
            }
            0xC -> {
                val sharedPrefs = value as SharedPreferences
                val recallDirect = callback as MutableState<Boolean>
                // The flag is flipped first and then the new value is persisted. apply()
                // writes in the background.
                recallDirect.value = !recallDirect.value
                // The key written is recall_direct, holding the value just flipped to.
                sharedPrefs.edit().putBoolean("recall_direct", recallDirect.value).apply()
            }
            // Same lookup as 0x7, but over a read-only List.
            0xD -> {
                val items = value as List<Triple<*, *, (() -> Unit)?>>
                val selected = callback as MutableIntState
                items.getOrNull(selected.intValue)?.third?.invoke()
            }
            0xE -> {
                // A browser item's play action (MediaBrowserSpec.onPlay); a null item plays nothing.
                val spec = callback as MediaBrowserSpec<Any?>
                value?.let { spec.onPlay(it) }
            }
            else -> {
                // Any other classId treats callback as a one-argument function of value.
                val function = callback as (Any) -> Unit
                // A null value is never forwarded.
                value?.let { function(it) }
            }
        }
    }
}
