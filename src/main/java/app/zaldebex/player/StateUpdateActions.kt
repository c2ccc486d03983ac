package app.zaldebex.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.TrialAccess
import java.util.Locale

/** Merged lambda: [classId] selects how the argument updates [state]. */
class StateUpdateActions(
    @JvmField val state: MutableState<Any?>,
    @JvmField val classId: Int
) : Function1<Any?, Any?> {

    /**
     * Every id returns Unit except 4, which returns a Boolean. Callers using id 4 must read the
     * result.
     */
    override fun invoke(needVisible: Any?): Any? {
        when (classId) {
            0 -> state.value = (needVisible as FocusState).isFocused
            1 -> state.value = needVisible as String
            2 -> state.value = needVisible as LicenseAccess
            3 -> state.value = needVisible as TrialAccess
            4 -> {
                // Whether the stream id is among the favorite channels.
                val streamId = needVisible as Int
                val favorites = state.value as List<*>
                // An empty favorites list yields false. An element that is not a FavoriteChannel
                // throws ClassCastException.
                return favorites.any { (it as FavoriteChannel).streamId == streamId }
            }
            5 -> state.value = (needVisible as FocusState).isFocused
            6 -> state.value = (needVisible as FocusState).isFocused
            7 -> state.value = (needVisible as FocusState).isFocused
            8 -> state.value = (needVisible as FocusState).isFocused
            9 -> state.value = (needVisible as FocusState).isFocused
            10 -> {
                val isVisible = needVisible as Boolean
                // A false argument leaves the state unchanged, so losing visibility never clears
                // the stored section name.
                if (isVisible) {
                    state.value = "cards"
                }
            }
            11 -> {
                val isVisible = needVisible as Boolean
                if (isVisible) {
                    state.value = "actions"
                }
            }
            12 -> state.value = (needVisible as FocusState).isFocused
            13 -> state.value = (needVisible as FocusState).isFocused
            14 -> state.value = needVisible as Boolean
            15 -> state.value = needVisible as Boolean
            16 -> state.value = needVisible as Boolean
            17 -> state.value = needVisible as Boolean
            18 -> state.value = needVisible as Boolean
            19 -> {
                val isVisible = needVisible as Boolean
                if (isVisible) {
                    state.value = "action"
                }
            }
            20 -> {
                val isVisible = needVisible as Boolean
                if (isVisible) {
                    state.value = "days"
                }
            }
            21 -> {
                val isVisible = needVisible as Boolean
                if (isVisible) {
                    state.value = "list"
                }
            }
            22 -> {
                // Keeps letters, digits and whitespace, upper-cased.
                val query = needVisible as String
                val sb = StringBuilder()
                for (c in query) {
                    // Character.isLetterOrDigit also accepts non-ASCII letters and digits. For
                    // example, "ab-c 1!" becomes "ABC 1".
                    if (Character.isLetterOrDigit(c) || c.isWhitespace()) {
                        sb.append(c)
                    }
                }
                // Locale.ROOT makes upper-casing independent of the device language, so i always
                // maps to I.
                state.value = sb.toString().uppercase(Locale.ROOT)
            }
            23 -> state.value = needVisible as String
            24 -> state.value = needVisible as String
            25 -> state.value = (needVisible as FocusState).isFocused
            26 -> state.value = (needVisible as FocusState).isFocused
            27 -> state.value = (needVisible as FocusState).isFocused
            // hasFocus is true while this node or any of its children holds focus, unlike
            // isFocused.
            28 -> state.value = (needVisible as FocusState).hasFocus
            else -> state.value = (needVisible as FocusState).isFocused
        }
        return Unit
    }
}
