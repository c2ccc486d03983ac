package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored "live recent group" toggle, or the default when it was never set.
class LiveRecentGroupMapCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked; any upstream value that is not Preferences throws
        // ClassCastException here.
        val preferences = value as Preferences
        // An unset key falls back to the default, so downstream cannot tell it from a stored
        // default.
        val enabled = preferences[booleanPreferencesKey("live_recent_group_enabled")] ?: LIVE_RECENT_GROUP_DEFAULT
        collector.emit(enabled)
    }
}
