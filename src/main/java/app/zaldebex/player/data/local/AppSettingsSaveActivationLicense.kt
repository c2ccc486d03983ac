/*
 * Stores the activation expiry time in milliseconds and the activation server URL in one
 * preferences edit.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettings.saveActivationLicense(
    preferences: MutablePreferences,
    expiresAtMillis: Long,
    serverUrl: String,
) {
    preferences[AppSettings.ACTIVATION_EXPIRES_AT_KEY] = expiresAtMillis
    preferences[AppSettings.ACTIVATION_SERVER_URL_KEY] = serverUrl
}
