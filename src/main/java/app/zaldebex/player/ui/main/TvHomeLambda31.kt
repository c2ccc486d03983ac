package app.zaldebex.player.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import app.zaldebex.player.data.local.Playlist

// One class serves several state-updating callbacks; classId selects which one runs.
class StateUpdater(val state: MutableState<Any?>, val classId: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> state.value = (p1 as FocusState).isFocused
            1 -> state.value = (p1 as FocusState).isFocused
            2 -> state.value = (p1 as FocusState).isFocused
            3 -> state.value = (p1 as FocusState).isFocused
            4 -> state.value = (p1 as FocusState).isFocused
            5 -> state.value = p1 as Playlist
            6 -> state.value = p1 as Playlist
            7 -> {
                val it = p1 as String
                // Only an all-digit string of at most six characters replaces the value. A seventh
                // digit or any other character leaves the previous value in place. An empty string
                // passes, since all() holds when there are no characters.
                if (it.length <= 6 && it.all { it.isDigit() }) state.value = it
            }
            8 -> {
                val it = p1 as Boolean
                state.value = null
            }
            // Letters, digits and whitespace are kept and everything else is dropped before
            // uppercasing, so "ab-1 c" becomes "AB1 C".
            9 -> state.value = (p1 as String).filter { it.isLetterOrDigit() || it.isWhitespace() }.uppercase()
            10 -> state.value = p1 as String
            11 -> state.value = p1 as String
            12 -> state.value = (p1 as FocusState).isFocused
            13 -> state.value = (p1 as FocusState).hasFocus
            14 -> state.value = (p1 as FocusState).isFocused
            15 -> state.value = (p1 as FocusState).isFocused
            16 -> {
                // Only true writes, so a false leaves the last section name in place.
                if (p1 as Boolean) state.value = "episodes"
            }
            17 -> {
                if (p1 as Boolean) state.value = "actions"
            }
            18 -> {
                if (p1 as Boolean) state.value = "seasons"
            }
            19 -> {
                val it = p1 as String
                if (it.length <= 6 && it.all { it.isDigit() }) state.value = it
            }
            20 -> state.value = (p1 as FocusState).isFocused
            21 -> state.value = (p1 as FocusState).isFocused
            22 -> {
                val it = p1 as String
                // Same rule with a four-character limit, so "2024" is kept and "20245" is dropped.
                if (it.length <= 4 && it.all { it.isDigit() }) state.value = it
            }
            23 -> {
                val it = p1 as String
                if (it.length <= 4 && it.all { it.isDigit() }) state.value = it
            }
            24 -> {
                val it = p1 as Boolean
                state.value = it
            }
            25 -> {
                val it = p1 as List<*>
                state.value = it
            }
            26 -> {
                val it = p1 as Boolean
                state.value = it
            }
            27 -> state.value = (p1 as FocusState).isFocused
            28 -> {
                if (p1 as Boolean) state.value = "actions"
            }
            else -> {
                // Any classId above 28 or below 0 lands here.
                if (p1 as Boolean) state.value = "row"
            }
        }
    }
}
