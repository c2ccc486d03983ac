/*
 * Saves the last live channel under a key built from the playlist ID.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun AppSettings.recordLastLiveChannel(
    preferences: MutablePreferences,
    playlistId: Int,
    streamId: Int,
    categoryId: String?,
) {
    val key = stringPreferencesKey("last_live_channel_$playlistId")
    // Stream 42 with category "7" gives "42|7"; a null category gives "42|".
    preferences[key] = "$streamId|${categoryId ?: ""}"
}
