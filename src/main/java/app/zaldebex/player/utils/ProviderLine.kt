package app.zaldebex.player.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import app.zaldebex.player.legacy5.SecureConnectionService
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ProviderLine {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. A block set now lasts until now plus this value.
     */
    const val BLOCK_MS = 24 * 60 * 60 * 1000L

    /** Fenêtre pendant laquelle une sortie enregistrée pour un compte compte comme récente. */
    const val EXIT_MEMORY_MS = 24 * 60 * 60 * 1000L

    /**
     * Null until init runs. Until then reads give null or false, and writes are silently dropped
     * through the safe calls.
     */
    @Volatile private var preferences: SharedPreferences? = null

    /** Compte actif, aussi consulté pour le blocage des URLs de flux. */
    @Volatile var activeAccount: String? = null

    /**
     * Incremented on every markBlocked call. Writing to the preferences alone does not invalidate
     * any Compose state.
     */
    private val blockedVersion = mutableIntStateOf(0)

    @JvmStatic
    fun init(application: ZaldebexApplication) {
        preferences = application.applicationContext.getSharedPreferences("zaldebex_provider_line", Context.MODE_PRIVATE)
    }

    /**
     * Clé de compte pour un flux **construit** : `scheme://host:port` + username, hachée.
     * Retourne null si l'URL est invalide ou le username vide.
     */
    fun accountKey(baseUrl: String, username: String): String? {
        val base = baseUrl.trim().toHttpUrlOrNull() ?: return null
        if (username.isBlank()) return null
        return digest("${base.scheme}://${base.host}:${base.port}|$username")
    }

    /**
     * Clé de compte extraite d'une **URL de stream formée** : host + `username` si présent en query,
     * sinon, pour une URL relais `/live/<a>/<jeton>/<b>/...`, host + a + b, sinon host + 1er segment
     * après `live`, `movie`, `series` ou `timeshift`. Retourne null dans les autres cas.
     */
    fun accountKeyOf(streamUrl: String): String? {
        val url = streamUrl.toHttpUrlOrNull() ?: return null
        val hostPort = "${url.scheme}://${url.host}:${url.port}"
        val username: String? = url.queryParameter("username")
        if (!username.isNullOrBlank()) return digest("$hostPort|$username")
        val segments = url.pathSegments
        // URL relais : le 3e segment est un jeton de 64 caractères, la clé se forme sur les segments 2 et 4.
        if (
            segments.size == 5 &&
            segments[0] == "live" &&
            segments[2].length == 64
        ) {
            // The "relay" marker keeps relay keys out of the plain-username key space. This check
            // must come before the generic one below, which would also match a five-segment live
            // URL.
            return digest("$hostPort|relay|${segments[1]}|${segments[3]}")
        }
        // Autres URLs média : le segment qui suit le type identifie le compte.
        if (segments.size >= 3 && segments[0] in setOf("live", "movie", "series", "timeshift")) {
            // For example, /live/u/p/1.ts has 4 segments and is keyed on "u".
            return digest("$hostPort|${segments[1]}")
        }
        return null
    }

    /**
     * Only the first 12 bytes of SHA-256 are kept, giving 24 hex characters. The result is
     * embedded in the preference names "exit_…" and "blocked_…".
     */
    fun digest(raw: String) = MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray())
        .take(12)
        .joinToString("") { "%02x".format(it) }

    /**
     * Sortie réseau du flux : `relay:<host>` pour une URL relais, `tunnel:vps` quand le VPN géré
     * tourne, sinon `direct`.
     */
    fun currentExit(context: Context, streamUrl: String): String {
        val segments = streamUrl.toHttpUrlOrNull()?.pathSegments ?: emptyList()
        // Must match the relay test in accountKeyOf, so an exit labelled relay lines up with a
        // relay account key.
        if (segments.size == 5 && segments[0] == "live" && segments[2].length == 64) {
            return "relay:${streamUrl.toHttpUrlOrNull()?.host}"
        }
        SecureConnection.available
        return if (SecureConnectionService.running) "tunnel:vps" else "direct"
    }

    /** Mémorise la sortie utilisée par ce compte et l'instant de l'enregistrement. */
    fun recordExit(account: String?, exit: String?) {
        if (account == null) return
        preferences?.edit()?.putString("exit_$account", exit)?.putLong("exit_at_$account", System.currentTimeMillis())?.apply()
    }

    /** Une sortie a été enregistrée pour ce compte dans la fenêtre de 24 h. */
    fun usedRecently(account: String?): Boolean {
        if (account == null) return false
        val at = preferences?.getLong("exit_at_$account", 0L) ?: 0L
        // at > 0 excludes the default 0 returned for an account with no recorded exit. The window
        // uses wall-clock time, so changing the device clock moves it.
        return at > 0L && System.currentTimeMillis() - at < EXIT_MEMORY_MS
    }

    fun blockedUntil(account: String?): Long? = account?.let {
        // Expired or absent entries yield null. A stored value of 0 counts as not blocked.
        preferences?.getLong("blocked_$it", 0L)?.takeIf { until -> until > System.currentTimeMillis() }
    }

    /** Fin de blocage la plus tardive entre le compte de l'URL et le compte actif. */
    fun blockedUntilForUrl(streamUrl: String): Long? =
        listOfNotNull(blockedUntil(accountKeyOf(streamUrl)), blockedUntil(activeAccount)).maxOrNull()

    fun markBlocked(account: String?) {
        if (account == null) return
        preferences?.edit()?.putLong("blocked_$account", System.currentTimeMillis() + BLOCK_MS)?.apply()
        blockedVersion.intValue++
    }
    /**
     * A null key is skipped, so the version is bumped once or twice.
     */
    fun markBlockedForUrl(streamUrl: String) { markBlocked(accountKeyOf(streamUrl)); markBlocked(activeAccount) }

    fun blockedMessage(until: Long): String {
        val date = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date(until))
        return "Le fournisseur a bloqué cette ligne (partage de compte détecté). ZALDEBEX ne la contactera plus avant $date."
    }
}
