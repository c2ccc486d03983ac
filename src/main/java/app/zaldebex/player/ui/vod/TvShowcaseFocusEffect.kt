package app.zaldebex.player.ui.vod

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

/**
 * Makes at most one focus decision per call. When neither branch matches, focus and
 * waitingForTitles are left unchanged.
 */
internal suspend fun tvShowcaseFocusEffect(
    entries: List<ShowcaseEntry>,
    chipsFocusRequester: FocusRequester,
    rowFocus: FocusRequester,
    focusedZone: State<ShowZone?>,
    waitingForTitles: MutableState<Boolean>,
    chipMoved: State<Boolean>,
) {
    val titlesAvailable = entries.isNotEmpty()
    when {
        // Aucune zone focalisée (focusedZone == null) et plus aucun titre :
        // on bascule sur les chips et l'on attend les titres via waitingForTitles.
        !titlesAvailable && focusedZone.value == null -> {
            // The flag is set before focus moves, so a later call that finds titles knows the
            // chips took focus only while waiting.
            waitingForTitles.value = true
            requestFocusSafely(chipsFocusRequester)
        }

        // Les titres viennent d'arriver alors qu'on les attendait depuis les chips → on
        // remonte le focus sur la ligne titre, sauf si le chip a été déplacé entre-temps.
        titlesAvailable && waitingForTitles.value
                && focusedZone.value == ShowZone.CHIPS
                && !chipMoved.value -> {
            // Cleared first, so later calls don't pull focus back to the row on every
            // recomposition.
            waitingForTitles.value = false
            requestFocusSafely(rowFocus)
        }
    }
}
