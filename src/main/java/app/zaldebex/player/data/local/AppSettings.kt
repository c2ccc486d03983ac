/*
 * Keeps the app's settings in one Preferences DataStore and exposes each one as a Flow that maps
 * the stored value, or a default when the key is absent. Writes go through suspend setters, and
 * each setter is a single edit transaction; several of those edits hand the mutable preferences to
 * helper functions of the same name. Watch history and the live-category maps are stored as JSON
 * strings through Gson. They are parsed leniently, so malformed data reads as an empty collection.
 * The companion holds the key objects that readers and writers share, and some keys are built per
 * playlist id.
 */
package app.zaldebex.player.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Used as the licence's server URL when an expiry is stored but no URL is.
 */
const val DEFAULT_ACTIVATION_SERVER_URL = "https://server-one.example/"

// One DataStore per process. Lazy so it doesn't allocate at startup.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_settings"
)

/**
 * The getter returns false on every read; livePreviewEnabled falls back to it when
 * LIVE_PREVIEW_KEY is absent.
 */
val LIVE_PREVIEW_DEFAULT: Boolean
    get() = false

val LIVE_RECENT_GROUP_DEFAULT: Boolean
    get() = false

/**
 * The app's settings in [dataStore]. Each setter is one edit; the edit bodies that stand in their
 * own files (AppSettingsXxx.kt) are called from here.
 */
class AppSettings(private val context: Context) {
    /**
     * The string inside each key is the name it is stored under, so changing a string leaves
     * values saved under the old name unread.
     */
    companion object {
        val ACTIVATION_EXPIRES_AT_KEY = longPreferencesKey("activation_expires_at")
        val ACTIVATION_SERVER_URL_KEY = stringPreferencesKey("activation_server_url")
        /**
         * setLastPlaylistId writes this key together with PLAYLIST_CHOICE_MADE_KEY.
         */
        val LAST_PLAYLIST_ID = intPreferencesKey("last_playlist_id")
        val PLAYLIST_CHOICE_MADE_KEY = booleanPreferencesKey("playlist_choice_made")
        /**
         * Holds a JSON object whose keys are "playlistId:categoryId" and whose values are Longs,
         * while the usage map below is keyed by bare category id with Int values.
         */
        val LIVE_CATEGORY_RECENCY_KEY = stringPreferencesKey("live_category_recency")
        val LIVE_CATEGORY_USAGE_KEY = stringPreferencesKey("live_category_usage")
        val AUTO_LOGIN_KEY = booleanPreferencesKey("auto_login")
        val CHECK_UPDATES_KEY = booleanPreferencesKey("check_updates")
        val DNS_KEY = stringPreferencesKey("dns_provider")
        val NETWORK_BUFFER_KEY = stringPreferencesKey("network_buffer")
        val PREFERRED_SUBTITLE_LANG_KEY = stringPreferencesKey("preferred_subtitle_lang")
        val SHOW_HOME_BANNER_KEY = booleanPreferencesKey("show_home_banner")
        val SHOW_CONTINUE_WATCHING_KEY = booleanPreferencesKey("show_continue_watching")
        val SHOW_TOP_DOCUMENTARIES_KEY = booleanPreferencesKey("show_top_documentaries")
        val SHOW_RECENT_MOVIES_KEY = booleanPreferencesKey("show_recent_movies")
        val PARENTAL_CONTROL_KEY = booleanPreferencesKey("parental_control")
        val LIVE_OVERLAY_TEXT_SCALE_KEY = floatPreferencesKey("live_overlay_text_scale")
        val LIVE_RECENT_GROUP_KEY = booleanPreferencesKey("live_recent_group_enabled")
        val LIVE_PREVIEW_KEY = booleanPreferencesKey("live_preview_enabled")
        /**
         * Holds a JSON array of WatchHistoryItem, rewritten in full on every save or removal.
         */
        val WATCH_HISTORY_KEY = stringPreferencesKey("watch_history")

        /** Entries kept in the watch history, newest first. */
        const val WATCH_HISTORY_LIMIT = 50

        /**
         * The keys are built per playlist, so playlist 7 reads and writes "last_live_channel_7"
         * and each playlist keeps its own value.
         */
        fun lastLiveChannelKey(playlistId: Int) = stringPreferencesKey("last_live_channel_$playlistId")
        fun detectedLiveFormatKey(playlistId: Int) = stringPreferencesKey("detected_live_format_$playlistId")
    }

    /**
     * Re-reads context.dataStore.data on each access, and the preferencesDataStore delegate hands
     * back the same DataStore each time.
     */
    private val data: Flow<Preferences> get() = context.dataStore.data

    // Licence

    fun getActivationLicense(): Flow<ActivationLicense?> = data.map { p ->
        // Clearing removes only the expiry, so a licence exists while the expiry does.
        p[ACTIVATION_EXPIRES_AT_KEY]?.let {
            // A licence exists only while the expiry key is present, and a missing URL falls back
            // to the default.
            ActivationLicense(it, p[ACTIVATION_SERVER_URL_KEY] ?: DEFAULT_ACTIVATION_SERVER_URL)
        }
    }

    suspend fun saveActivationLicense(expiresAtMillis: Long, serverUrl: String) {
        context.dataStore.edit { saveActivationLicense(it, expiresAtMillis, serverUrl) }
    }

    suspend fun clearActivationLicense() {
        context.dataStore.edit { clearActivationLicense(it) }
    }

    // Playlist and session

    val lastPlaylistId: Flow<Int?> = data.map { it[LAST_PLAYLIST_ID] }
    /**
     * Stays false until setLastPlaylistId has run at least once.
     */
    val playlistChoiceMade: Flow<Boolean> = data.map { it[PLAYLIST_CHOICE_MADE_KEY] ?: false }

    /**
     * Both keys are written in one edit, so an observer never sees the new id without the flag.
     */
    suspend fun setLastPlaylistId(playlistId: Int) {
        context.dataStore.edit {
            it[LAST_PLAYLIST_ID] = playlistId
            it[PLAYLIST_CHOICE_MADE_KEY] = true
        }
    }

    suspend fun clearLastPlaylistId() {
        context.dataStore.edit { clearLastPlaylistId(it) }
    }

    /**
     * autoLogin and checkUpdates read as true until they are explicitly set to false.
     */
    val autoLogin: Flow<Boolean> = data.map { it[AUTO_LOGIN_KEY] ?: true }
    val checkUpdates: Flow<Boolean> = data.map { it[CHECK_UPDATES_KEY] ?: true }
    /**
     * Both flows read DNS_KEY, and when it is absent they fall back to the provider of a
     * default-constructed DnsSettings.
     */
    val dnsProvider: Flow<String> = data.map { it[DNS_KEY] ?: DnsSettings().provider }
    val dnsSettings: Flow<DnsSettings> = data.map { DnsSettings(provider = it[DNS_KEY] ?: DnsSettings().provider) }

    suspend fun setAutoLogin(enabled: Boolean) {
        context.dataStore.edit { setAutoLogin(it, enabled) }
    }

    suspend fun setCheckUpdates(enabled: Boolean) {
        context.dataStore.edit { setCheckUpdates(it, enabled) }
    }

    suspend fun setDnsProvider(provider: String) {
        context.dataStore.edit { setDnsProvider(it, provider) }
    }

    // Preferences with plain values

    val networkBuffer: Flow<String> = data.map { it[NETWORK_BUFFER_KEY] ?: "medium" }
    /**
     * Absent keys fall back to the defaults written inline here, for example "fra" for subtitles
     * and a 1.0f overlay text scale.
     */
    val preferredSubtitleLang: Flow<String> = data.map { it[PREFERRED_SUBTITLE_LANG_KEY] ?: "fra" }
    val showHomeBanner: Flow<Boolean> = data.map { it[SHOW_HOME_BANNER_KEY] ?: true }
    val showContinueWatching: Flow<Boolean> = data.map { it[SHOW_CONTINUE_WATCHING_KEY] ?: true }
    val showTopDocumentaries: Flow<Boolean> = data.map { it[SHOW_TOP_DOCUMENTARIES_KEY] ?: true }
    val showRecentMovies: Flow<Boolean> = data.map { it[SHOW_RECENT_MOVIES_KEY] ?: false }
    val parentalControl: Flow<Boolean> = data.map { it[PARENTAL_CONTROL_KEY] ?: false }
    val liveOverlayTextScale: Flow<Float> = data.map { it[LIVE_OVERLAY_TEXT_SCALE_KEY] ?: 1.0f }
    val livePreviewEnabled: Flow<Boolean> = data.map { it[LIVE_PREVIEW_KEY] ?: LIVE_PREVIEW_DEFAULT }
    /**
     * Each preferences snapshot goes to LiveRecentGroupMapCollector, which is given this flow's
     * collector to emit into. That collector, not a map call, decides what is emitted.
     */
    val liveRecentGroupEnabled: Flow<Boolean> = flow {
        data.collect(LiveRecentGroupMapCollector<Preferences>(this))
    }

    suspend fun setNetworkBuffer(value: String) = set(NETWORK_BUFFER_KEY, value)
    suspend fun setPreferredSubtitleLang(value: String) = set(PREFERRED_SUBTITLE_LANG_KEY, value)
    suspend fun setShowHomeBanner(value: Boolean) = set(SHOW_HOME_BANNER_KEY, value)
    suspend fun setShowContinueWatching(value: Boolean) = set(SHOW_CONTINUE_WATCHING_KEY, value)
    suspend fun setShowTopDocumentaries(value: Boolean) = set(SHOW_TOP_DOCUMENTARIES_KEY, value)
    suspend fun setShowRecentMovies(value: Boolean) = set(SHOW_RECENT_MOVIES_KEY, value)
    suspend fun setParentalControl(value: Boolean) = set(PARENTAL_CONTROL_KEY, value)
    suspend fun setLiveOverlayTextScale(value: Float) = set(LIVE_OVERLAY_TEXT_SCALE_KEY, value)
    suspend fun setLivePreviewEnabled(value: Boolean) = set(LIVE_PREVIEW_KEY, value)
    suspend fun setLiveRecentGroupEnabled(value: Boolean) = set(LIVE_RECENT_GROUP_KEY, value)

    /**
     * The type parameter ties the key's type to the value's type, so a Boolean key can only be
     * given a Boolean. Each call is its own edit transaction.
     */
    private suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        context.dataStore.edit { it[key] = value }
    }

    // Live TV

    /** The last channel watched in a playlist: its stream id and category (null when none was stored). */
    fun lastLiveChannel(playlistId: Int): Flow<Pair<Int, String?>?> = data.map { p ->
        val value = p[lastLiveChannelKey(playlistId)] ?: return@map null
        // The stored value is "streamId|categoryId". "42|sports" gives (42, "sports") and "42"
        // gives (42, null), because substringAfter returns "" when there is no '|'. "abc|x" gives
        // null, since the id doesn't parse.
        val streamId = value.substringBefore('|').toIntOrNull() ?: return@map null
        streamId to value.substringAfter('|', "").ifEmpty { null }
    }

    /**
     * The edit body is delegated, keyed by playlist through lastLiveChannelKey.
     */
    suspend fun recordLastLiveChannel(playlistId: Int, streamId: Int, categoryId: String?) {
        context.dataStore.edit { recordLastLiveChannel(it, playlistId, streamId, categoryId) }
    }

    /** How often each live category was opened, by category id. */
    val liveCategoryUsage: Flow<Map<String, Int>> = data.map { p ->
        parseMap<Int>(p[LIVE_CATEGORY_USAGE_KEY], object : TypeToken<Map<String, Int>>() {}.type)
    }

    /**
     * When each live category of [playlistId] was last opened, by bare category id: the stored
     * keys are "playlistId:categoryId".
     */
    fun liveCategoryRecency(playlistId: Int): Flow<Map<String, Long>> = data.map { p ->
        val prefix = "$playlistId:"
        // The prefix ends with the colon, so for playlist 3 the key "3:news" becomes "news", while
        // "31:news" is left out.
        parseMap<Long>(p[LIVE_CATEGORY_RECENCY_KEY], object : TypeToken<Map<String, Long>>() {}.type)
            .filterKeys { it.startsWith(prefix) }
            .mapKeys { it.key.removePrefix(prefix) }
    }

    /**
     * Takes a nullable playlistId and passes it unchanged to the edit helper.
     */
    suspend fun recordLiveCategoryUsage(playlistId: Int?, categoryId: String) {
        context.dataStore.edit { recordLiveCategoryUsage(it, playlistId, categoryId) }
    }

    /** The live stream format found to work for a playlist ("ts" or "hls"), or null. */
    fun detectedLiveFormat(playlistId: Int): Flow<String?> = data.map { it[detectedLiveFormatKey(playlistId)] }

    /**
     * format may be null; the helper receives it with this playlist's key already built.
     */
    suspend fun setDetectedLiveFormat(playlistId: Int, format: String?) {
        context.dataStore.edit { setDetectedLiveFormat(it, format, detectedLiveFormatKey(playlistId)) }
    }

    // Watch progress

    /** Continue-watching entries, newest first. */
    val watchHistory: Flow<List<WatchHistoryItem>> = data.map { readHistory(it) }

    /**
     * Stores [item] in place of any entry with the same url. An item without updatedAt is stamped
     * with the current time.
     */
    suspend fun saveWatchProgress(item: WatchHistoryItem) {
        // Only an updatedAt greater than zero is kept. Zero or a negative value is replaced with
        // the current time before the edit starts.
        val stamped = if (item.updatedAt > 0L) item else item.copy(updatedAt = System.currentTimeMillis())
        context.dataStore.edit { p ->
            val items = readHistory(p).filter { it.url != stamped.url } + stamped
            // An older entry with the same url is dropped first, and the list is then sorted
            // newest first and cut to 50. If 51 distinct urls are saved, the oldest one falls off.
            p[WATCH_HISTORY_KEY] = Gson().toJson(
                items.sortedWith(WatchHistoryNewestFirst<WatchHistoryItem>()).take(WATCH_HISTORY_LIMIT)
            )
        }
    }

    /**
     * Rewrites the stored list even when no entry matches url. The order stays newest first
     * because readHistory returns it sorted.
     */
    suspend fun removeWatchProgress(url: String) {
        context.dataStore.edit { p ->
            p[WATCH_HISTORY_KEY] = Gson().toJson(readHistory(p).filter { it.url != url })
        }
    }

    /**
     * An absent key reads as "[]", and a JSON null becomes an empty list through orEmpty. Any
     * parse failure also yields an empty list, so the next save overwrites corrupt data. The
     * result is sorted on every read, whatever order is stored.
     */
    private fun readHistory(p: Preferences): List<WatchHistoryItem> = runCatching {
        Gson().fromJson<List<WatchHistoryItem>>(
            p[WATCH_HISTORY_KEY] ?: "[]", object : TypeToken<List<WatchHistoryItem>>() {}.type
        ).orEmpty().sortedWith(WatchHistoryNewestFirst<WatchHistoryItem>())
    }.getOrDefault(emptyList())

    /**
     * The full Type is passed in because V is erased at runtime, and the callers capture it with a
     * TypeToken. A null, absent or malformed string gives an empty map.
     */
    private fun <V> parseMap(json: String?, type: java.lang.reflect.Type): Map<String, V> = runCatching {
        Gson().fromJson<Map<String, V>>(json ?: "{}", type).orEmpty()
    }.getOrDefault(emptyMap())

    // Settings screen (uikit): the rows that have no value above. The defaults are the first
    // choice each row offers.
    val autoResume: Flow<String> = data.map { it[stringPreferencesKey("auto_resume")] ?: "ask" }
    /**
     * These keys are built inline, so each getter and its setter must spell the same string for
     * the value to round-trip.
     */
    val reconnect: Flow<String> = data.map { it[stringPreferencesKey("reconnect")] ?: "auto" }
    val audioTrackPreference: Flow<String> = data.map { it[stringPreferencesKey("audio_track_preference")] ?: "fra" }
    val interfaceSkin: Flow<String> = data.map { it[stringPreferencesKey("interface_skin")] ?: "zaldebex" }
    val settingsBlur: Flow<Boolean> = data.map { it[booleanPreferencesKey("settings_blur")] ?: true }
    val playerGlassTopbar: Flow<Boolean> = data.map { it[booleanPreferencesKey("player_glass_topbar")] ?: true }
    val homeGlow: Flow<Boolean> = data.map { it[booleanPreferencesKey("home_glow")] ?: true }
    val parentalPin: Flow<String> = data.map { it[stringPreferencesKey("parental_pin")] ?: "" }

    /**
     * Each setter writes the key with the same name that its getter above reads.
     */
    suspend fun setAutoResume(value: String) = set(stringPreferencesKey("auto_resume"), value)
    suspend fun setReconnect(value: String) = set(stringPreferencesKey("reconnect"), value)
    suspend fun setAudioTrackPreference(value: String) = set(stringPreferencesKey("audio_track_preference"), value)
    suspend fun setInterfaceSkin(value: String) = set(stringPreferencesKey("interface_skin"), value)
    suspend fun setSettingsBlur(value: Boolean) = set(booleanPreferencesKey("settings_blur"), value)
    suspend fun setPlayerGlassTopbar(value: Boolean) = set(booleanPreferencesKey("player_glass_topbar"), value)
    suspend fun setHomeGlow(value: Boolean) = set(booleanPreferencesKey("home_glow"), value)
    suspend fun setParentalPin(value: String) = set(stringPreferencesKey("parental_pin"), value)

    // The codes learned for the red, green, yellow and blue keys, in that order ("131,0,0,0");
    // 0 leaves a key on its standard code. None are learned by default.
    val colorKeyCodes: Flow<List<Int>> = data.map { p ->
        p[stringPreferencesKey("color_key_codes")]?.split(",")?.map { it.toIntOrNull() ?: 0 } ?: emptyList()
    }

    /**
     * Codes are stored joined with commas, as in "131,0,0,0". On reading, any part that doesn't
     * parse as an Int becomes 0.
     */
    suspend fun setColorKeyCodes(codes: List<Int>) = set(stringPreferencesKey("color_key_codes"), codes.joinToString(","))
}
