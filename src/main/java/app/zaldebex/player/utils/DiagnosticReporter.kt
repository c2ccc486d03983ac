/*
 * Records playback events, crash and ANR reports and playback-error reports as JSON files in a
 * no-backup directory, then posts them to a fixed endpoint. install must run first, because every
 * other method reads the context, directory and device id it sets. install also hooks the default
 * uncaught-exception handler and starts one thread that uploads at startup and then periodically.
 * event keeps a rolling trail in memory and mirrors it to events.json, so a later launch can
 * attach the trail left by a process that died. One lock guards the trail, the current engine and
 * report file writes and deletes.
 */
package app.zaldebex.player.utils

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.AtomicFile
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object DiagnosticReporter {
    enum class Engine { SYSTEM, EXO, NONE }
    enum class Event { OPENING, PREPARED, PLAYING, BUFFERING, ERROR, COMPLETED, CLOSED }

    /**
     * persist trims the existing reports to this count before adding one, so a persist leaves at
     * most eight report files.
     */
    private const val MAX_REPORTS = 7
    /**
     * Reports whose JSON is larger than this are never written, and uploadPending deletes unsent
     * files above it.
     */
    private const val MAX_REPORT_BYTES = 16 * 1024
    private const val ENDPOINT =
        "https://api.reports-host.example/v1/diagnostics"

    private val lock = Any()
    private val events = ArrayDeque<Map<String, Any>>()
    /**
     * A single thread runs uploads and events.json writes one at a time, so trail writes land in
     * the order they were queued.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "diagnostics")
    }
    private val gson = Gson()

    private lateinit var context: Context
    private lateinit var directory: File
    private lateinit var deviceId: String
    private var engine = Engine.NONE

    @Volatile
    private var installed = false

    /**
     * Built lazily on the first upload, after install has set context. With redirects off, a 3xx
     * response counts as undelivered.
     */
    private val client by lazy { OkHttpClient.Builder()
            .also { it.withLegacyZaldebexTrust(context) }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build() }

    @JvmStatic
    fun install(app: ZaldebexApplication) {
        synchronized(lock) {
            // A repeat call returns from install entirely, so neither the handler nor the upload
            // schedule is added twice.
            if (installed) return
            context = app.applicationContext
            directory = File(context.noBackupFilesDir, "diagnostics").also(File::mkdirs)
            deviceId = readActivationDeviceId(context)
            installed = true

            // The previous handler is captured before it is replaced, so a crash still reaches it
            // once the report is persisted.
            val fallback = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    // Any failure while writing the report is swallowed so that the handoff below
                    // still happens.
                    synchronized(lock) {
                        persist(report("java_crash", throwable = error))
                    }
                } catch (_: Throwable) {
                }

                if (fallback != null) fallback.uncaughtException(thread, error)
                else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }

        // Deliver pending reports once at startup, then periodically.
        executor.execute { runCatching { uploadPending() } }
        // The first run starts after 2 seconds and each next run 300 seconds after the last ends.
        // runCatching stops a thrown error from cancelling later runs.
        executor.scheduleWithFixedDelay(
            { runCatching { uploadPending() } },
            2,
            300,
            TimeUnit.SECONDS,
        )
    }

    @JvmStatic
    fun collectPreviousExit() {
        // Historical exit reasons need API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val preferences = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
        // On the first check it looks back 24 hours, and after that from the saved checkpoint.
        val since = preferences.getLong(
            "exit_checked_ms",
            System.currentTimeMillis() - 86_400_000L,
        )
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return
        // Only the newest record for the main process since the checkpoint is examined. An older
        // crash followed by a normal exit is not reported.
        val latest = manager.getHistoricalProcessExitReasons(context.packageName, 0, 5)
            .filter { it.timestamp > since && it.processName == context.packageName }
            .maxByOrNull { it.timestamp }

        if (latest != null && latest.reason in setOf(
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
            )
        ) {
            synchronized(lock) {
                val report = report(
                    kind = if (latest.reason == ApplicationExitInfo.REASON_ANR) {
                        "anr"
                    } else {
                        "native_crash"
                    },
                    code = latest.status,
                    atMs = latest.timestamp,
                )
                // Attach the event trail written by the process that exited.
                val trail = File(directory, "events.json")
                // A trail over 4096 bytes is skipped. A trail that is not an array of objects
                // throws before the checkpoint below is saved.
                if (trail.exists() && trail.length() <= 4096L) {
                    val previous = JsonParser.parseString(trail.readText())
                    if (previous !is JsonArray) {
                        throw IllegalStateException("Not a JSON Array: $previous")
                    }
                    // This replaces the current process's trail, which report() inserted, with the
                    // trail left by the exited process.
                    report["events"] = previous
                    val last = previous.lastOrNull()
                    val lastEngine = if (last != null) {
                        if (last !is JsonObject) {
                            throw IllegalStateException("Not a JSON Object: $last")
                        }
                        // The engine of the last trail entry is used, for example "exo" from
                        // {"engine":"exo",...}. An empty trail gives "none".
                        last.get("engine")?.asString ?: "none"
                    } else {
                        "none"
                    }
                    report["engine"] = lastEngine
                }
                persist(report)
            }
        }

        // The checkpoint moves forward so that the same exit is not reported on the next launch.
        preferences.edit {
            putLong("exit_checked_ms", System.currentTimeMillis())
        }
    }

    /**
     * The engine is updated even when the event is dropped as a duplicate of the previous entry.
     * For example, two EXO BUFFERING calls in a row keep one entry.
     */
    fun event(engine: Engine, event: Event) {
        if (!installed) return
        synchronized(lock) {
            this.engine = engine
            if (events.lastOrNull()?.let {
                    it["engine"] == engine.name.lowercase() && it["event"] == event.name.lowercase()
                } == true
            ) return
            // Capped at 16 entries, with the oldest dropped first.
            if (events.size == 16) events.removeFirst()
            events.addLast(
                mapOf(
                    "engine" to engine.name.lowercase(),
                    "event" to event.name.lowercase(),
                    "at_ms" to System.currentTimeMillis(),
                ),
            )
            // The snapshot is serialized under the lock, and the file is written later on the
            // executor.
            val json = gson.toJson(events.toList())
            executor.execute {
                runCatching { writeAtomic(json, File(directory, "events.json")) }
            }
        }
    }

    fun playbackError(engine: Engine, code: Int, extra: Int = 0, throwable: Throwable? = null) {
        if (!installed) return
        // ERROR is recorded first, so the report's events include it.
        event(engine, Event.ERROR)
        val report = synchronized(lock) { report("playback_error", code, extra, throwable) }
        executor.execute {
            runCatching {
                synchronized(lock) { persist(report) }
                uploadPending()
            }
        }
    }

    /** Reports written and not delivered yet, oldest first. */
    fun pendingReports(): List<File> =
        directory.listFiles { file -> file.name.endsWith(".report") }?.sortedBy(File::lastModified).orEmpty()

    /**
     * Reports are sent oldest first. The loop stops at the first failed delivery, which keeps the
     * order for the next run. Network calls run outside the lock, and errors propagate to the
     * caller.
     */
    @JvmStatic
    fun uploadPending() {
        val reports = directory.listFiles { file -> file.name.endsWith(".report") }
            ?.sortedBy(File::lastModified) ?: return

        for (report in reports) {
            // Files over the size limit or older than 14 days are deleted without being sent.
            if (report.length() > MAX_REPORT_BYTES ||
                System.currentTimeMillis() - report.lastModified() > 14L * 86_400_000L
            ) {
                synchronized(lock) { report.delete() }
                continue
            }

            val body = synchronized(lock) { report.readText() }
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val delivered = client.newCall(
                Request.Builder()
                    .url(ENDPOINT)
                    .method("POST", body)
                    .build(),
            ).execute().use { response ->
                response.isSuccessful || response.code == 400 || response.code == 413
            }

            if (!delivered) break
            synchronized(lock) { report.delete() }
        }
    }

    private fun report(
        kind: String,
        code: Int = 0,
        extra: Int = 0,
        throwable: Throwable? = null,
        atMs: Long = System.currentTimeMillis(),
    ): LinkedHashMap<String, Any> {
        // Class and method names must be 1–180 characters that start with a letter, _ or $. A
        // failing exception name becomes empty, and failing frames are dropped.
        val identifier = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]{0,179}")
        return linkedMapOf(
            "device_id" to deviceId,
            "report_id" to UUID.randomUUID().toString(),
            "package" to "app.zaldebex.legacy5",
            "version_code" to 50038,
            "sdk" to Build.VERSION.SDK_INT,
            "kind" to kind,
            "engine" to engine.name.lowercase(),
            "at_ms" to atMs,
            "code" to code,
            "extra" to extra,
            "exception" to throwable?.javaClass?.name
                ?.takeIf { identifier.matcher(it).matches() }.orEmpty(),
            "frames" to throwable?.stackTrace?.take(24)?.mapNotNull { frame ->
                if (!identifier.matcher(frame.className).matches() ||
                    !identifier.matcher(frame.methodName).matches()
                ) return@mapNotNull null
                // Only the first 24 frames are considered. Line numbers are clamped to
                // -2..1,000,000.
                mapOf(
                    "class" to frame.className,
                    "method" to frame.methodName,
                    "line" to frame.lineNumber.coerceIn(-2, 1_000_000),
                )
            }.orEmpty(),
            "events" to events.toList(),
        )
    }

    private fun persist(report: LinkedHashMap<String, Any>) {
        val json = gson.toJson(report)
        // An oversized report is dropped silently.
        if (json.toByteArray().size > MAX_REPORT_BYTES) return
        val existing = directory.listFiles { file -> file.name.endsWith(".report") }
            ?.sortedBy(File::lastModified) ?: emptyList()
        // With 7 existing reports, nothing is deleted. With 9, the 2 oldest are deleted.
        existing.take((existing.size - MAX_REPORTS).coerceAtLeast(0))
            .forEach(File::delete)
        writeAtomic(json, File(directory, "${report["report_id"]}.report"))
    }

    private fun writeAtomic(value: String, file: File) {
        // AtomicFile writes to a separate file and swaps it in on finishWrite. failWrite discards
        // that partial file, leaving the earlier contents in place, and the error is rethrown.
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(value.toByteArray())
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }
}
