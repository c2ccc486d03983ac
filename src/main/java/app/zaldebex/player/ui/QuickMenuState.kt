/*
 * Keeps the quick menu's shared state in Compose state objects, so composables that read them
 * recompose when they change. MenuRow holds one row's pending choice next to its applied value.
 */
package app.zaldebex.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * State of the app-wide quick menu (QuickMenuHost): whether it is open, how often it was opened
 * and applied, whether a change is applying, and how many screens offer it.
 */
object QuickMenu {
    @JvmField
    val isOpen: MutableState<Boolean> = mutableStateOf(false)

    /** Incremented on every open, so the rows are rebuilt from the current settings. */
    @JvmField
    val openCount: MutableIntState = mutableIntStateOf(0)

    /** Incremented after each applied change. */
    @JvmField
    val appliedCount: MutableIntState = mutableIntStateOf(0)

    @JvmField
    val applying: MutableState<Boolean> = mutableStateOf(false)

    /** Screens now shown that offer the menu (QuickMenuScreen). */
    @JvmField
    val screens: MutableIntState = mutableIntStateOf(0)

    @JvmStatic
    fun open() {
        // Raised even when the menu is already open, so each call asks for the rows to be rebuilt.
        openCount.intValue += 1
        isOpen.value = true
    }

    @JvmStatic
    fun close(reason: String) {
        // Only the open flag changes; the counters, applying and screens keep their values.
        isOpen.value = false
    }
}

/**
 * One row of the quick menu: its [choices] (key to label), the [current] key and the [selected]
 * one, which Left/Right change; the row is [changed] until applied.
 */
class MenuRow(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val choices: List<Pair<String, String>>,
    val current: String,
    val shownWhen: () -> Boolean = { true },
) {
    // Starts equal to current, so a new row is not changed until step moves it.
    var selected by mutableStateOf(current)

    val changed: Boolean get() = selected != current

    // A selected key without a matching choice shows the key itself, so selected "x" among other
    // keys reads "x".
    val selectedLabel: String get() = choices.firstOrNull { it.first == selected }?.second ?: selected

    /** Moves the selection [delta] choices on, wrapping at either end. */
    fun step(delta: Int) {
        if (choices.isEmpty()) return
        // An unknown selected key counts as index 0, so stepping starts from the first choice.
        val index = maxOf(choices.indexOfFirst { it.first == selected }, 0)
        // floorMod keeps the index in range for negative sums: with 3 choices, index 0 and delta
        // -1, floorMod(-1, 3) gives 2, the last choice.
        selected = choices[Math.floorMod(index + delta, choices.size)].first
    }
}
