/*
 * Writes the auto-login on/off flag into a pending preferences edit.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettings.setAutoLogin(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettings.AUTO_LOGIN_KEY] = enabled
}
