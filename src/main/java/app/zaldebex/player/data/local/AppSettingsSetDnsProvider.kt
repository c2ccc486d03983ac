/*
 * Writes the chosen DNS provider string into a pending preferences edit.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettings.setDnsProvider(preferences: MutablePreferences, provider: String) {
    preferences[AppSettings.DNS_KEY] = provider
}
