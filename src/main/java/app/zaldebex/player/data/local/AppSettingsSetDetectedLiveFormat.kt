/*
 * Stores or clears a detected live format under whichever key the caller passes.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun AppSettings.setDetectedLiveFormat(
    preferences: MutablePreferences,
    format: String?,
    key: Preferences.Key<String>,
) {
    // A null format removes the entry.
    if (format == null) preferences.remove(key) else preferences[key] = format
}
