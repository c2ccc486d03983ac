package app.zaldebex.player.data.repository

import android.content.Context
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.utils.withLegacyZaldebexTrust
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The Xtream player API of one provider host: player_api.php with username, password and action,
 * and the /live/, /movie/, /series/ and /timeshift/ stream URLs.
 */
class XtreamRepository(
    host: String,
    private val dnsProvider: String,
    context: Context,
) {
    /** The host as `scheme://authority`, "http://" added when no scheme is given. */
    val baseUrl: String = host.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }

    private val appContext = context.applicationContext ?: context
    private val gson = Gson()

    // Only the system resolver is offered: "System" is the setting's default (DnsSettings).
    private val dns: Dns = when (dnsProvider) {
        "System" -> Dns.SYSTEM
        else -> Dns.SYSTEM
    }

    private val client = OkHttpClient.Builder()
        .dns(dns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .withLegacyZaldebexTrust(appContext)
        .build()

    /** The provider's clock zone (server_info.timezone of the last login); timeshift starts use it. */
    @Volatile var serverTimeZone: TimeZone = TimeZone.getDefault()
        private set

    /** What the account call answers: auth, status and expiry (epoch ms, null when unknown). */
    data class Account(
        val authorized: Boolean,
        val status: String?,
        val expiresAtMillis: Long?,
        val message: String?,
    )

    private fun apiUrl(username: String, password: String, action: String?, vararg params: Pair<String, String?>): HttpUrl =
        "$baseUrl/player_api.php".toHttpUrl().newBuilder().apply {
            addQueryParameter("username", username)
            addQueryParameter("password", password)
            if (action != null) addQueryParameter("action", action)
            params.forEach { (k, v) -> if (v != null) addQueryParameter(k, v) }
        }.build()

    private suspend fun fetch(url: HttpUrl): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
    }

    private suspend inline fun <reified T> getList(url: HttpUrl): List<T> {
        val body = fetch(url)
        val json = runCatching { JsonParser.parseString(body) }.getOrNull()
        // Panels answer an empty category with [] but sometimes with {} or nothing.
        if (json == null || !json.isJsonArray) return emptyList()
        return gson.fromJson(json, object : TypeToken<List<T>>() {}.type)
    }

    /** Logs in: the account call without an action. A refused login gives authorized = false. */
    suspend fun authenticate(username: String, password: String): Account {
        val root = JsonParser.parseString(fetch(apiUrl(username, password, null)))
            .takeIf { it.isJsonObject }?.asJsonObject ?: return Account(false, null, null, null)
        val user = root.getAsJsonObject("user_info") ?: JsonObject()
        val auth = user.get("auth")?.takeIf { it.isJsonPrimitive }?.asString
        root.getAsJsonObject("server_info")?.get("timezone")?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { serverTimeZone = TimeZone.getTimeZone(it) }
        return Account(
            authorized = auth == "1" || auth == "true",
            status = user.get("status")?.takeIf { it.isJsonPrimitive }?.asString,
            expiresAtMillis = user.get("exp_date")?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()?.times(1000),
            message = user.get("message")?.takeIf { it.isJsonPrimitive }?.asString,
        )
    }

    suspend fun getCategories(username: String, password: String): List<Category> =
        getList(apiUrl(username, password, "get_live_categories"))

    suspend fun getVodCategories(username: String, password: String): List<Category> =
        getList(apiUrl(username, password, "get_vod_categories"))

    suspend fun getSeriesCategories(username: String, password: String): List<Category> =
        getList(apiUrl(username, password, "get_series_categories"))

    /** "-1" (or null) asks for every category. */
    private fun category(categoryId: String?) = categoryId?.takeIf { it != "-1" && it.isNotEmpty() }

    suspend fun getStreams(username: String, password: String, categoryId: String?): List<LiveStream> =
        getList(apiUrl(username, password, "get_live_streams", "category_id" to category(categoryId)))

    suspend fun getVodStreams(username: String, password: String, categoryId: String?): List<Movie> =
        getList(apiUrl(username, password, "get_vod_streams", "category_id" to category(categoryId)))

    suspend fun getSeries(username: String, password: String, categoryId: String?): List<Series> =
        getList(apiUrl(username, password, "get_series", "category_id" to category(categoryId)))

    /** Null when the provider has no details for this film. */
    suspend fun getVodInfo(username: String, password: String, vodId: Int): MovieInfo? {
        val json = JsonParser.parseString(fetch(apiUrl(username, password, "get_vod_info", "vod_id" to vodId.toString())))
        if (!json.isJsonObject || json.asJsonObject.get("info")?.isJsonObject != true) return null
        return gson.fromJson(json, MovieInfo::class.java)
    }

    /** Null when the provider has no details for this series. */
    suspend fun getSeriesInfo(username: String, password: String, seriesId: Int): SeriesInfo? {
        val json = JsonParser.parseString(fetch(apiUrl(username, password, "get_series_info", "series_id" to seriesId.toString())))
        if (!json.isJsonObject || json.asJsonObject.get("info")?.isJsonObject != true) return null
        val obj = json.asJsonObject
        // Some panels send episodes as a list of seasons rather than an object keyed by season.
        if (obj.get("episodes")?.isJsonObject == false) obj.remove("episodes")
        return gson.fromJson(obj, SeriesInfo::class.java)
    }

    /** The current and next programmes of a channel (get_short_epg). */
    suspend fun getShortEpg(username: String, password: String, streamId: Int, limit: Int = 4): List<EpgProgram> =
        listings(apiUrl(username, password, "get_short_epg", "stream_id" to streamId.toString(), "limit" to limit.toString()))

    /** Every programme the provider keeps for a channel, archive included (get_simple_data_table). */
    suspend fun getFullEpg(username: String, password: String, streamId: Int): List<EpgProgram> =
        listings(apiUrl(username, password, "get_simple_data_table", "stream_id" to streamId.toString()))

    private suspend fun listings(url: HttpUrl): List<EpgProgram> {
        val json = runCatching { JsonParser.parseString(fetch(url)) }.getOrNull()
        val array = json?.takeIf { it.isJsonObject }?.asJsonObject?.get("epg_listings")
            ?.takeIf { it.isJsonArray } ?: return emptyList()
        val programs: List<EpgProgram> = gson.fromJson(array, object : TypeToken<List<EpgProgram>>() {}.type)
        // Xtream panels send guide titles and descriptions base64-encoded.
        return programs.map { it.copy(title = fromBase64(it.title).orEmpty(), description = fromBase64(it.description)) }
    }

    private fun fromBase64(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        return runCatching { String(Base64.getDecoder().decode(text.trim()), Charsets.UTF_8) }
            .getOrNull()?.takeIf { '\uFFFD' !in it } ?: text
    }

    /** A live channel; [proxyBaseUrl] (a playlist's relay base) replaces the provider's live path. */
    fun getLiveStreamUrl(username: String, password: String, streamId: Int, extension: String = "ts", proxyBaseUrl: String? = null): String =
        if (!proxyBaseUrl.isNullOrBlank()) "${proxyBaseUrl.trimEnd('/')}/$streamId.$extension"
        else "$baseUrl/live/$username/$password/$streamId.$extension"

    fun getVodUrl(username: String, password: String, streamId: Int, extension: String?): String =
        "$baseUrl/movie/$username/$password/$streamId.${extension?.takeIf { it.isNotBlank() } ?: "mp4"}"

    fun getSeriesUrl(username: String, password: String, episodeId: String, extension: String?): String =
        "$baseUrl/series/$username/$password/$episodeId.${extension?.takeIf { it.isNotBlank() } ?: "mp4"}"

    /**
     * A past programme: /timeshift/user/pass/MINUTES/yyyy-MM-dd:HH-mm/ID.ts, the start in the
     * provider's zone. Null when the programme has no valid times.
     */
    fun getCatchupUrl(username: String, password: String, streamId: Int, program: EpgProgram): String? {
        val start = program.startTimestamp?.toLongOrNull() ?: return null
        val stop = program.stopTimestamp?.toLongOrNull() ?: return null
        if (stop <= start) return null
        val minutes = (stop - start + 59) / 60
        val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = serverTimeZone }
        return "$baseUrl/timeshift/$username/$password/$minutes/${format.format(Date(start * 1000))}/$streamId.ts"
    }
}
