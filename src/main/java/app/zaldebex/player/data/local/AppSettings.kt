package app.zaldebex.player.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

const val DEFAULT_ACTIVATION_SERVER_URL = "https://server-one.example/"

// One DataStore per process. Lazy so it doesn't allocate at startup.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_settings"
)

/**
 * Getter without backing field, so each read evaluates to false; unlike the server URL, not const.
 */
val LIVE_PREVIEW_DEFAULT: Boolean
    get() = false

val LIVE_RECENT_GROUP_DEFAULT: Boolean
    get() = false
