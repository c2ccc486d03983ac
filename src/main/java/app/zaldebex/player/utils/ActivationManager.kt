/*
 * Talks to the licensing server for four things: licence status, trial status, the managed
 * playlist list, and a receipt for each newly stored managed playlist. Each request posts a JSON
 * body with the device id over one shared OkHttp client on the IO dispatcher. HTTP, parsing and
 * connection errors come back as a Failure with a French user message instead of being thrown.
 * start runs the licence check and then the trial check, publishes both states, and only when
 * either one is active syncs the managed playlists and asks the view model to check for updates.
 * The licence persists in AppSettings, and the trial expiry persists under
 * "server_trial_expiration" in the "zaldebex_identity" preferences.
 */
package app.zaldebex.player.utils

import android.content.Context
import app.zaldebex.player.data.local.ActivationLicense
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.ui.MainViewModel
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Checks activation, trial and managed playlists against the licensing server, and stores the
 * outcomes in settings and the "zaldebex_identity" preferences.
 */
class ActivationManager(context: Context) {
    /**
     * Only the application context is kept, so the settings, preferences and device id reads do
     * not depend on the lifetime of the caller's context.
     */
    private val appContext = context.applicationContext
    private val settings = AppSettings(appContext)
    private val gson = Gson()
    /**
     * Every request in this class uses this client, so the timeouts below apply to all of them.
     */
    private val httpClient = OkHttpClient.Builder().apply {
        withLegacyZaldebexTrust(appContext)
        // A connect over 15 s or a read stalled over 20 s throws SocketTimeoutException, which
        // connectionErrorMessage turns into the "ne répond pas à temps" message.
        connectTimeout(15, TimeUnit.SECONDS)
        readTimeout(20, TimeUnit.SECONDS)
    }.build()

    /**
     * Only a 2xx answer with a parseable, future expires_at saves the licence. A 403 with one of
     * three codes counts as a rejection and clears stored state. Every other outcome is a Failure
     * with licenseRejected false and leaves stored state untouched.
     */
    suspend fun checkActivation(): ActivationResult = withContext(Dispatchers.IO) {
        val rawServerUrl = "https://licensing.example/"
        val serverUrl = rawServerUrl.trim()
        // A base without an http or https scheme fails before any network call, and it is not
        // marked as a rejection.
        if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
            return@withContext ActivationResult.Failure(
                message = "Adresse du serveur d’activation invalide.",
                licenseRejected = false
            )
        }
        val baseUrl = serverUrl.trimEnd('/') + "/"

        return@withContext try {
            // The device id is read inside the try, so an exception from it also ends up as a
            // Failure.
            val deviceId = readActivationDeviceId(appContext)
            val body = gson.toJson(
                mapOf(
                    "device_id" to deviceId,
                    "application" to "zaldebex_5"
                )
            )
            val request = Request.Builder()
                .url(baseUrl + "v1/license/status")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // use closes the response on every path, including the early return@use results.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // Gson returns null for the empty string that a missing body becomes, which
                    // leads to the invalid-response Failure. Malformed JSON throws instead and
                    // reaches the outer catch.
                    val data = gson.fromJson(responseBody, ActivationResponse::class.java)
                        ?: return@use ActivationResult.Failure(
                            message = "Réponse d’activation invalide.",
                            licenseRejected = false
                        )
                    // Instant.parse accepts only an ISO-8601 instant such as one ending in "Z". A
                    // missing field arrives as null, throws inside runCatching and also gives this
                    // Failure.
                    val expiresAt = runCatching { Instant.parse(data.expiresAt).toEpochMilli() }.getOrNull()
                        ?: return@use ActivationResult.Failure(
                            message = "Date d’expiration invalide.",
                            licenseRejected = false
                        )
                    // An expiry equal to the current time already counts as expired. Nothing is
                    // saved here, so a previously stored licence stays in place.
                    if (expiresAt <= System.currentTimeMillis()) {
                        return@use ActivationResult.Failure(
                            message = "Cette licence est déjà expirée.",
                            licenseRejected = false
                        )
                    }
                    val license = ActivationLicense(
                        expiresAtMillis = expiresAt,
                        serverUrl = baseUrl
                    )
                    // The normalised base URL is stored with the expiry.
                    settings.saveActivationLicense(
                        expiresAtMillis = license.expiresAtMillis,
                        serverUrl = license.serverUrl
                    )
                    ActivationResult.Success(license)
                } else {
                    // A body that is not JSON throws inside runCatching and yields null. Like an
                    // unknown code, null maps to the generic refusal message.
                    val error = runCatching { gson.fromJson(responseBody, ActivationError::class.java)?.error }.getOrNull()
                    // Only status 403 with one of these codes counts as a rejection. A 403
                    // "rate_limited" or any 5xx keeps the stored licence and trial, so start can
                    // fall back to them.
                    val rejected = response.code == 403 && error in setOf(
                        "device_not_activated",
                        "device_revoked",
                        "license_expired"
                    )
                    if (rejected) {
                        settings.clearActivationLicense()
                        // Reset the cached server trial expiration so a rejected activation
                        // does not keep relying on a previously accepted trial.
                        appContext.getSharedPreferences("zaldebex_identity", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("server_trial_expiration", 0L)
                            .commit()
                        readTrialAccess(appContext)
                    }
                    // The message follows the error code whatever the status. For example, a 400
                    // with "device_not_activated" gets the not-activated text but rejected stays
                    // false.
                    val message = when (error) {
                        "device_not_activated" -> "Cet appareil n’est pas encore activé sur le site."
                        "device_revoked" -> "Cette licence a été désactivée par l’administrateur."
                        "license_expired" -> "La licence de cet appareil a expiré."
                        "rate_limited" -> "Trop de vérifications. Réessayez dans une minute."
                        else -> "Activation refusée par le serveur."
                    }
                    // The second argument tells the caller whether the stored licence and trial
                    // expiry were cleared.
                    ActivationResult.Failure(message, rejected)
                }
            }
        } catch (exception: Exception) {
            // Network errors, malformed JSON and preference failures all end here with
            // licenseRejected false.
            ActivationResult.Failure(connectionErrorMessage(exception), false)
        }
    }

    /**
     * On a 2xx answer, the expiry (or 0 when the trial is inactive) is written to preferences, and
     * the result comes from readTrialAccess afterwards. A non-2xx answer or an exception leaves
     * the stored value unchanged.
     */
    suspend fun checkTrialAccess(): TrialResult = withContext(Dispatchers.IO) {
        return@withContext try {
            val deviceId = readActivationDeviceId(appContext)
            val body = gson.toJson(
                mapOf(
                    "device_id" to deviceId,
                    "edition" to "tv"
                )
            )
            val request = Request.Builder()
                .url("https://licensing.example/v1/trial/status")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@use TrialResult.Failure("Impossible de vérifier la période d’essai.")
                }
                val data = gson.fromJson(responseBody, TrialResponse::class.java)
                    ?: return@use TrialResult.Failure("Réponse d’essai invalide.")
                // The date is parsed before active is looked at, so an inactive answer with an
                // unreadable date fails instead of storing 0.
                val expiresAt = runCatching { Instant.parse(data.expiresAt).toEpochMilli() }.getOrNull()
                    ?: return@use TrialResult.Failure("Date d’essai invalide.")
                // An inactive trial is stored with an expiration of zero.
                val trialExpiration = if (data.active) expiresAt else 0L
                // commit writes synchronously on this IO thread before readTrialAccess runs on the
                // next line.
                appContext.getSharedPreferences("zaldebex_identity", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("server_trial_expiration", trialExpiration)
                    .commit()
                TrialResult.Success(readTrialAccess(appContext))
            }
        } catch (exception: Exception) {
            TrialResult.Failure(connectionErrorMessage(exception))
        }
    }

    /**
     * The start's gate: asks the server for the licence and the trial, and falls back on what it
     * last granted when it cannot be reached (a rejection clears that). Both states are set once
     * the answers are in; with access, the managed playlists are synced and the update check runs.
     */
    suspend fun start(
        context: Context,
        viewModel: MainViewModel,
        licenseAccess: MutableState<LicenseAccess?>,
        trialAccess: MutableState<TrialAccess?>
    ) {
        // The licence and trial checks run one after the other. If the server cannot be reached, a
        // stored licence whose expiry is still ahead gives active access through currentAccess.
        // After a rejection the licence has been cleared, so currentAccess gives inactive.
        val activation = checkActivation()
        val license = if (activation is ActivationResult.Success) {
            LicenseAccess(true, activation.license.expiresAtMillis)
        } else {
            currentAccess(System.currentTimeMillis())
        }
        // Any trial Failure falls back to readTrialAccess with the caller's context.
        val trial = (checkTrialAccess() as? TrialResult.Success)?.access ?: readTrialAccess(context)
        // Both states are set before the access check, so the UI gets them even when access is
        // denied.
        trialAccess.value = trial
        licenseAccess.value = license
        if (!license.isActive && !trial.isActive) return
        // A null pin leaves the pin out of the request body.
        val managed = downloadManagedPlaylists(null)
        // A sync Failure is ignored, and the playlists already stored stay as they are.
        if (managed is ManagedPlaylistResult.Success) storeManagedPlaylists(viewModel, managed)
        viewModel.checkForUpdate()
    }

    /**
     * Writes the managed playlists into the playlist table: new ones are added (and their receipt
     * sent), known ones updated, and managed ones the server no longer lists (locked ones aside)
     * removed with their favourites. An auto-activated playlist is logged in when none is active.
     */
    suspend fun storeManagedPlaylists(viewModel: MainViewModel, result: ManagedPlaylistResult.Success) {
        // Without a DAO, nothing is written or deleted.
        val dao = viewModel.playlistDao ?: return
        for (managed in result.playlists) {
            // Rows are matched by server id. A known row keeps its local id so the update targets
            // it, and a new row gets id 0.
            val known = dao.getPlaylistByManagedId(managed.id)
            val row = Playlist(
                id = known?.id ?: 0,
                name = managed.name,
                host = managed.host,
                user = managed.username,
                pass = managed.password,
                managedPlaylistId = managed.id,
                liveStreamProxyBaseUrl = managed.liveStreamProxyBaseUrl,
                expiresAtMillis = managed.expiresAtMillis
            )
            if (known == null) {
                dao.insertPlaylist(row)
                // A receipt is sent only for newly inserted rows. expiryKnown is true only when
                // the server sent an expires_at that parsed.
                recordManagedPlaylistActivation(managed.id, managed.expiresAtMillis, managed.expiresAtMillis != null)
            } else if (known != row) {
                dao.updatePlaylist(row)
            }
            // Auto-activation happens only while no playlist is current, and the result of the
            // login callback is ignored.
            if (managed.autoActivate && viewModel.currentPlaylistId.value == null) {
                viewModel.login(
                    managed.name, managed.host, managed.username, managed.password,
                    managed.liveStreamProxyBaseUrl, managed.id
                ) { _, _ -> }
            }
        }
        // Locked ids count as listed. Example: the server lists A and locks B, and A, B and C are
        // stored, so only C is deleted.
        val listed = result.playlists.map { it.id }.toSet() + result.lockedPlaylistIds
        val gone = dao.getManagedPlaylistIds().filter { it !in listed }
        gone.forEach { dao.deletePlaylistByManagedId(it) }
        // Orphaned favourites are cleaned only when at least one playlist was removed.
        if (gone.isNotEmpty()) dao.deleteOrphanFavorites()
    }

    /**
     * The licence is active only when the stored expiry is strictly after nowMillis. With no
     * stored licence the result is inactive with a null expiry.
     */
    suspend fun currentAccess(nowMillis: Long): LicenseAccess {
        val license = settings.getActivationLicense().first()
        val active = license != null && license.expiresAtMillis > nowMillis
        return LicenseAccess(active, license?.expiresAtMillis)
    }

    suspend fun downloadManagedPlaylists(pin: String?): ManagedPlaylistResult = withContext(Dispatchers.IO) {
        // The pin must be null or exactly six ASCII digits. "12345" and "12a456" fail before any
        // request is made.
        if (pin != null && !Pattern.compile("[0-9]{6}").matcher(pin).matches()) {
            return@withContext ManagedPlaylistResult.Failure("Le code PIN doit contenir 6 chiffres.")
        }
        return@withContext try {
            val deviceId = readActivationDeviceId(appContext)
            val body = gson.toJson(
                buildMap {
                    put("device_id", deviceId)
                    put("edition", "tv")
                    // The pin key is added only when a pin is given.
                    if (pin != null) put("pin", pin)
                }
            )
            val request = Request.Builder()
                .url("https://licensing.example/v1/managed-playlists")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = when (runCatching {
                        gson.fromJson(responseBody, ActivationError::class.java)?.error
                    }.getOrNull()) {
                        "device_not_activated" -> "Cet appareil n’est pas activé."
                        "invalid_pin" -> "Code PIN incorrect."
                        "rate_limited" -> "Trop de tentatives. Réessayez dans une minute."
                        else -> "Impossible de synchroniser les playlists."
                    }
                    // Any non-2xx answer returns here, before the body is parsed as a playlist
                    // list.
                    return@use ManagedPlaylistResult.Failure(message)
                }
                val data = gson.fromJson(responseBody, ManagedPlaylistsResponse::class.java)
                    ?: return@use ManagedPlaylistResult.Failure("Réponse de playlists invalide.")
                // A missing playlists field gives an empty list, and storeManagedPlaylists then
                // deletes every stored managed row that is not locked.
                val playlists = data.playlists.orEmpty().map { playlist ->
                    ManagedPlaylistCredentials(
                        id = playlist.id,
                        name = playlist.name,
                        host = playlist.host,
                        username = playlist.username,
                        password = playlist.password,
                        autoActivate = playlist.autoActivate,
                        liveStreamProxyBaseUrl = playlist.liveStreamProxyBaseUrl,
                        expiresAtMillis = playlist.expiresAt?.let {
                            // An unreadable expiry becomes null instead of failing the whole sync.
                            // The receipt then reports the expiry as unknown.
                            runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                        }
                    )
                }
                // A missing locked list becomes empty, so no stored row is protected from
                // deletion.
                ManagedPlaylistResult.Success(playlists, data.lockedPlaylistIds.orEmpty())
            }
        } catch (exception: Exception) {
            ManagedPlaylistResult.Failure(connectionErrorMessage(exception))
        }
    }

    suspend fun recordManagedPlaylistActivation(
        playlistId: String,
        expiresAtMillis: Long?,
        expiryKnown: Boolean
    ) = withContext(Dispatchers.IO) {
        // Only playlists with a numeric server id are reported.
        if (playlistId.toLongOrNull() == null) return@withContext

        try {
            val body = gson.toJson(
                mapOf(
                    "device_id" to readActivationDeviceId(appContext),
                    "playlist_id" to playlistId,
                    "expires_at_ms" to expiresAtMillis,
                    "expiry_known" to expiryKnown
                )
            )
            val request = Request.Builder()
                .url("https://licensing.example/v1/managed-playlists/receipt")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // The response is closed right away, and its status is not checked.
            httpClient.newCall(request).execute().close()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The receipt is best effort; failures are ignored.
        }
    }

    /**
     * Gson fills these classes without their Kotlin constructors, so a missing field arrives as
     * null even where the type is non-null. That is why each date parse sits inside runCatching.
     */
    data class ActivationResponse(@SerializedName("expires_at") val expiresAt: String)
    data class ActivationError(val error: String?)

    data class ManagedPlaylistResponse(
        val id: String,
        val name: String,
        val host: String,
        val username: String,
        val password: String,
        @SerializedName("auto_activate") val autoActivate: Boolean,
        @SerializedName("live_stream_proxy_base_url") val liveStreamProxyBaseUrl: String?,
        @SerializedName("expires_at") val expiresAt: String?
    )

    data class ManagedPlaylistsResponse(
        val playlists: List<ManagedPlaylistResponse>?,
        @SerializedName("locked_playlist_ids") val lockedPlaylistIds: List<String>?
    )

    /**
     * A missing "active" field reads as false, so the trial is stored with expiration 0.
     */
    data class TrialResponse(val active: Boolean, @SerializedName("expires_at") val expiresAt: String)

    companion object {
        /**
         * JvmStatic makes this callable from Java as a static method of ActivationManager.
         */
        @JvmStatic
        fun connectionErrorMessage(exception: Exception): String {
            // The list holds the exception followed by each of its causes until a cause is null.
            val causes = generateSequence<Throwable>(exception) { it.cause }.toList()
            // The checks run in order and the first match wins. For example, an SSLException whose
            // cause is a SocketTimeoutException gets the secure-connection message.
            return when {
                causes.any { it is UnknownHostException } ->
                    "Connexion Internet ou DNS indisponible. Essayez un autre réseau."
                causes.any { it is SSLException } ->
                    "La connexion sécurisée est refusée. Vérifiez date, heure et réseau."
                causes.any { it is SocketTimeoutException } ->
                    "Le serveur ne répond pas à temps. Réessayez sur un autre réseau."
                causes.any { it is ConnectException } ->
                    "La connexion est bloquée par le réseau. Essayez le Wi-Fi ou les données mobiles."
                else -> "La vérification a échoué. Vérifiez votre connexion Internet."
            }
        }
    }
}
