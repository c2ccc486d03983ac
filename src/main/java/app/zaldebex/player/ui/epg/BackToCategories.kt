package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zaldebex.player.data.model.Category

/**
 * Back from a group's channels to the group list: the channels close, the cursor stays on its
 * group (the first one when it is past the end) and the list is asked to take the focus.
 */
fun backToCategories(
    categories: List<Category>,
    showChannels: MutableState<Boolean>,
    cursor: MutableIntState,
    requestListFocus: MutableState<Boolean>
) {
    if (cursor.intValue !in categories.indices) cursor.intValue = 0
    showChannels.value = false
    requestListFocus.value = true
}
