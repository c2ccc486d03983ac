/*
 * Writes whether update checks are enabled into a pending preferences edit.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettings.setCheckUpdates(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettings.CHECK_UPDATES_KEY] = enabled
}
