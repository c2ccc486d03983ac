/*
 * Checks the server for a release newer than this build, downloads its package while computing a
 * SHA-256 digest, and installs it through a PackageInstaller session. Callers are expected to run
 * latest, then download with the release it returned, then install with the file download
 * produced. errorMessage turns a failure from either network step into text for the dialog. Both
 * network steps build a fresh client with the shared trust setup and run on the IO dispatcher, so
 * they must be called from a coroutine; install runs on the caller's thread.
 */
package app.zaldebex.player.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * App update: the release check and the package download go to the licensing host the app's
 * other calls use; a download is kept only when its SHA-256 matches [ZaldebexRelease.sha256], then
 * handed to the package installer.
 */
object AppUpdate {
    /**
     * Sent with the check and used as the threshold: a release is returned only when its
     * versionCode is strictly greater than this.
     */
    const val VERSION_CODE = 50038L
    private const val SERVER = "https://licensing.example/"
    private const val STATUS_ACTION = "app.zaldebex.legacy5.action.UPDATE_STATUS"

    private val gson = Gson()

    private fun client(context: Context) = OkHttpClient.Builder()
        .withLegacyZaldebexTrust(context.applicationContext)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The release newer than this build, or null when there is none. */
    suspend fun latest(context: Context): ZaldebexRelease? = withContext(Dispatchers.IO) {
        val body = gson.toJson(
            mapOf(
                "device_id" to readActivationDeviceId(context),
                "application" to "zaldebex_5",
                "edition" to ZaldebexEdition.EDITION,
                "version_code" to VERSION_CODE
            )
        )
        val request = Request.Builder()
            .url(SERVER + "v1/app/release")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // use closes the response on every path. A non-2xx status throws IOException. An empty
        // body makes Gson return null, so latest yields null.
        client(context).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code)
            gson.fromJson(response.body?.string().orEmpty(), ZaldebexRelease::class.java)
                ?.takeIf { it.versionCode > VERSION_CODE }
        }
    }

    /** Downloads the release's package, reporting 0..100; the file is deleted unless its checksum matches. */
    suspend fun download(context: Context, release: ZaldebexRelease, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            // The name depends only on the version code, so a retried download of the same release
            // overwrites the earlier file instead of piling up copies.
            val file = File(File(context.cacheDir, "updates").also(File::mkdirs), "zaldebex-${release.versionCode}.apk")
            val request = Request.Builder().url(SERVER + "v1/app/release/${release.versionCode}/package").build()
            val digest = MessageDigest.getInstance("SHA-256")
            client(context).newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("HTTP " + response.code)
                // contentLength is -1 when the server sends no length; the check on the next lines
                // then suppresses progress reports entirely.
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            done += read
                            // The multiplication comes before the division so integer math keeps
                            // precision, e.g. 500000 of 2000000 bytes gives 50000000 / 2000000 =
                            // 25.
                            if (total > 0) onProgress((done * 100 / total).toInt())
                        }
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, giving the 64-character form the release
            // record is compared against.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // The expected value is trimmed and compared ignoring case, so an uppercase or padded
            // checksum from the server still matches.
            if (!sha256.equals(release.sha256.trim(), ignoreCase = true)) {
                file.delete()
                throw IOException("checksum")
            }
            file
        }

    /** Hands the package to the system installer, which asks the user to confirm. */
    fun install(context: Context, file: File) {
        val app = context.applicationContext
        // The installer answers that the user must confirm: its confirmation screen is started.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Every other status, including success or failure, is ignored here.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not an activity.
                app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }, IntentFilter(STATUS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("zaldebex.apk", 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                // Flushes the written bytes to the session's storage before commit, so the
                // installer reads the whole package.
                session.fsync(output)
            }
            // Using the session id as request code gives each session its own PendingIntent, and
            // setPackage keeps the status broadcast inside this app, where the non-exported
            // receiver gets it.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(STATUS_ACTION).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // Commit returns at once; the result arrives later as a broadcast to the receiver
            // registered above.
            session.commit(status.intentSender)
        }
    }

    /** The message shown in the update dialog for a failed check or download. */
    fun errorMessage(error: Exception): String =
        if (error.message == "checksum") "Le fichier téléchargé est corrompu. Réessayez."
        else "Téléchargement impossible : " + ActivationManager.connectionErrorMessage(error)
}
