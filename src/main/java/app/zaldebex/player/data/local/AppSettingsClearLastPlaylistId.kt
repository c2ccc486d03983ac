/*
 * Forgets the last chosen playlist, yet marks that a playlist choice has been made.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettings.clearLastPlaylistId(preferences: MutablePreferences) {
    preferences.remove(AppSettings.LAST_PLAYLIST_ID)
    preferences[AppSettings.PLAYLIST_CHOICE_MADE_KEY] = true
}
