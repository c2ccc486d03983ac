/*
 * Converts each incoming callback value and writes the result into one MutableState. classId picks
 * the rule used. Focus events store isFocused, or hasFocus for one id. Text input is kept only
 * when it is all digits within a length limit, or it is cleaned and uppercased. Some Boolean
 * events write a fixed section name, but only when the value is true. Every branch casts newValue
 * first, so a value of the wrong type throws ClassCastException before the state is touched.
 */
package app.zaldebex.player.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import app.zaldebex.player.data.local.Playlist

// One class serves several state-updating callbacks; classId selects which one runs.
class StateUpdater(val state: MutableState<Any?>, val classId: Int) : Function1<Any?, Unit> {
    override fun invoke(newValue: Any?) {
        when (classId) {
            // Focus branches store only the isFocused flag, so the state holds a Boolean rather
            // than the FocusState itself.
            0 -> state.value = (newValue as FocusState).isFocused
            1 -> state.value = (newValue as FocusState).isFocused
            2 -> state.value = (newValue as FocusState).isFocused
            3 -> state.value = (newValue as FocusState).isFocused
            4 -> state.value = (newValue as FocusState).isFocused
            5 -> state.value = newValue as Playlist
            6 -> state.value = newValue as Playlist
            7 -> {
                val it = newValue as String
                // Input longer than 6 characters or containing a non-digit is dropped, and the
                // previous value stays. For example, "12345" is stored, but "1234567" and "12a"
                // are not. An empty string passes, because all() is true when there are no
                // characters.
                if (it.length <= 6 && it.all { it.isDigit() }) state.value = it
            }
            8 -> {
                val it = newValue as Boolean
                // Whatever Boolean arrives, the state is reset to null; a non-Boolean still fails
                // at the cast.
                state.value = null
            }
            // Removes punctuation and symbols, keeps letters, digits and whitespace, then
            // uppercases the result. For example, "ab-c 1!" becomes "ABC 1".
            9 -> state.value = (newValue as String).filter { it.isLetterOrDigit() || it.isWhitespace() }.uppercase()
            10 -> state.value = newValue as String
            11 -> state.value = newValue as String
            12 -> state.value = (newValue as FocusState).isFocused
            // hasFocus is also true when a child holds focus, unlike isFocused in the neighbouring
            // branches.
            13 -> state.value = (newValue as FocusState).hasFocus
            14 -> state.value = (newValue as FocusState).isFocused
            15 -> state.value = (newValue as FocusState).isFocused
            16 -> {
                // Only true writes; false leaves the current section name in place, so losing
                // focus never resets it.
                if (newValue as Boolean) state.value = "episodes"
            }
            17 -> {
                if (newValue as Boolean) state.value = "actions"
            }
            18 -> {
                if (newValue as Boolean) state.value = "seasons"
            }
            19 -> {
                val it = newValue as String
                if (it.length <= 6 && it.all { it.isDigit() }) state.value = it
            }
            20 -> state.value = (newValue as FocusState).isFocused
            21 -> state.value = (newValue as FocusState).isFocused
            22 -> {
                val it = newValue as String
                // Same digit filter as above, but capped at 4 characters, so "2024" is stored and
                // "20245" is not.
                if (it.length <= 4 && it.all { it.isDigit() }) state.value = it
            }
            23 -> {
                val it = newValue as String
                if (it.length <= 4 && it.all { it.isDigit() }) state.value = it
            }
            24 -> {
                val it = newValue as Boolean
                state.value = it
            }
            25 -> {
                val it = newValue as List<*>
                state.value = it
            }
            26 -> {
                val it = newValue as Boolean
                state.value = it
            }
            27 -> state.value = (newValue as FocusState).isFocused
            28 -> {
                if (newValue as Boolean) state.value = "actions"
            }
            else -> {
                // Reached by any classId outside 0 to 28, including negative ones.
                if (newValue as Boolean) state.value = "row"
            }
        }
    }
}
