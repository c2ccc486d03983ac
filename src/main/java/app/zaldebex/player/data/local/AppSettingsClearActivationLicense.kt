/*
 * Removes the stored activation expiry, leaving the activation server URL untouched.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettings.clearActivationLicense(preferences: MutablePreferences) {
    preferences.remove(AppSettings.ACTIVATION_EXPIRES_AT_KEY)
}
