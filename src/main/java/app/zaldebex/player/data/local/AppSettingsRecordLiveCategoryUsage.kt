/*
 * Records one use of a live category in two JSON maps kept in preferences: a per-playlist
 * last-used time, written only when a playlist ID is given, and a global use count.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal fun AppSettings.recordLiveCategoryUsage(
    preferences: MutablePreferences,
    playlistId: Int?,
    categoryId: String,
) {
    if (playlistId != null) {
        // Track per-playlist recency
        val recency: MutableMap<String, Long> = runCatching {
            val json = preferences[AppSettings.LIVE_CATEGORY_RECENCY_KEY] ?: "{}"
            Gson().fromJson<Map<String, Long>>(json, object : TypeToken<Map<String, Long>>() {}.type)
                ?.toMutableMap() ?: mutableMapOf()
        }.getOrDefault(mutableMapOf())
        // Keys join playlist and category, so playlist 3 and category "news" give "3:news".
        recency["$playlistId:$categoryId"] = System.currentTimeMillis()
        // Only the 500 most recently used pairs are kept, and older ones are dropped.
        preferences[AppSettings.LIVE_CATEGORY_RECENCY_KEY] = Gson().toJson(
            recency.entries.sortedByDescending { it.value }.take(500).associate { it.key to it.value }
        )
    }

    // Track global category usage count
    val usage: MutableMap<String, Int> = runCatching {
        val json = preferences[AppSettings.LIVE_CATEGORY_USAGE_KEY] ?: "{}"
        Gson().fromJson<Map<String, Int>>(json, object : TypeToken<Map<String, Int>>() {}.type)
            ?.toMutableMap() ?: mutableMapOf()
    }.getOrDefault(mutableMapOf())
    // A category's first use counts as 1.
    usage[categoryId] = (usage[categoryId] ?: 0) + 1
    // Keep max 100 entries
    // The category just used always stays, so past 100 the least used other one goes.
    val trimmed = usage.entries.sortedByDescending { if (it.key == categoryId) Int.MAX_VALUE else it.value }.take(100).associate { it.key to it.value }
    preferences[AppSettings.LIVE_CATEGORY_USAGE_KEY] = Gson().toJson(trimmed)
}
