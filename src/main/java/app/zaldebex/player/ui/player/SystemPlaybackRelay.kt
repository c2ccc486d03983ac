/*
 * Serves remote media to a local playback engine through a loopback HTTP server that accepts only
 * paths it has issued itself. start binds an ephemeral port and runs an accept loop that hands
 * each connection to a worker, at most eight at once. localUrl maps a remote URL to a
 * token-bearing path, and serve looks that path up, forwards the request through OkHttp, and
 * passes the response to relay. relay refuses redirects and metadata, rewrites HLS playlists so
 * their entries point back at localUrl, and streams any other body unchanged. start must run
 * before localUrl, because the port is only known after bind, and close cancels every call and
 * socket still tracked.
 */
package app.zaldebex.player.ui.player

import app.zaldebex.player.ui.player.PlaybackNetworkCleanup.playbackNetworkCleanup
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.math.min

/**
 * Loopback relay: the system playback engine gets a plain loopback HTTP/1.1 resource and never
 * sees the remote request. Requests go through the given [OkHttpClient], provider headers the
 * engine needs (Content-Range and the rest) are copied instead of rebuilt, and both directions are
 * torn down on disconnect or release. HLS playlists have their URLs rewritten back through the
 * loopback so the engine's later child requests stay here too.
 */
class SystemPlaybackRelay(
    private val client: OkHttpClient,
    private val onHlsBehindProgressive: () -> Unit,
) : Closeable {
    /**
     * Forty-eight hex characters from 24 random bytes, placed in every issued path, so only paths
     * handed out by localUrl resolve.
     */
    private val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    private val server = ServerSocket()
    private val workers = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    /**
     * Caps concurrent connections at eight; an accepted socket beyond that is closed at once.
     */
    private val slots = Semaphore(8)
    private val closed = AtomicBoolean(false)
    private val hlsReported = AtomicBoolean(false)
    /**
     * Live sockets and calls are tracked so close can tear down transfers that are still running.
     */
    private val sockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    private val calls = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())
    /**
     * Access-ordered (the true flag), so lookups refresh recency and the least recently used route
     * is evicted past 4096 entries; every access holds this map's lock because even a get reorders
     * it.
     */
    private val routes = object : LinkedHashMap<String, HttpUrl>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HttpUrl>?) = size > 4096
    }
    @Volatile private var startPath: String? = null
    /**
     * Guarded by the routes lock together with the map.
     */
    private var nextId = 0L
    /**
     * Keeps the latest upstream status of 400 or above; the shown code never resets it.
     */
    @Volatile var lastProviderStatus = 0
        private set

    /**
     * Reuses an existing key through a linear scan of the values, otherwise mints one, e.g. the
     * first playlist URL becomes "/<token>/1.m3u8" and a later media URL "/<token>/2.bin"; relay
     * uses the extension to detect HLS hidden behind a progressive start path.
     */
    fun localUrl(url: HttpUrl): String = synchronized(routes) {
        val key = routes.entries.firstOrNull { it.value == url }?.key ?: run {
            val extension = if (url.encodedPath.endsWith(".m3u8", ignoreCase = true)) "m3u8" else "bin"
            "/$token/${++nextId}.$extension".also { routes[it] = url }
        }
        "http://127.0.0.1:${server.localPort}$key"
    }
    /** Records the loopback path handed to the engine as the start URL. */
    fun markStarted(path: String) { startPath = path }

    /**
     * Port 0 lets the OS choose the port; the loop ends when accept throws, which close causes by
     * closing the server.
     */
    fun start() {
        server.reuseAddress = true
        server.bind(InetSocketAddress("127.0.0.1", 0))
        workers.execute {
            while (!closed.get()) {
                val socket = try { server.accept() } catch (_: Throwable) { return@execute }
                if (!slots.tryAcquire()) { socket.close(); continue }
                sockets += socket
                workers.execute {
                    try {
                        serve(socket)
                    } catch (_: Throwable) {
                    } finally {
                        // Releasing in finally frees the slot on every exit path, including
                        // failures inside serve.
                        slots.release()
                        sockets -= socket
                        socket.close()
                    }
                }
            }
        }
    }

    fun serve(socket: Socket) {
        // The ten-second timeout bounds only reading of the request head and is cleared before
        // proxying.
        socket.soTimeout = 10_000
        val input = socket.getInputStream().buffered(8192)
        val output = socket.getOutputStream().buffered(32_768)
        val first = input.readLine() ?: return
        val parts = first.split(' ')
        // Only a three-token GET or HEAD request line is accepted; anything else gets 405.
        if (parts.size != 3 || parts[0] !in setOf("GET", "HEAD")) {
            return reply(output, 405, "text/plain", 0)
        }
        // The path must match an issued route exactly, token included, or the reply is 404.
        val url = synchronized(routes) { routes[parts[1]] }
            ?: return reply(output, 404, "text/plain", 0)
        var actualBytes = first.length
        var range: String? = null
        while (true) {
            val line = input.readLine() ?: return
            // Adds two bytes per line for CRLF; a 100-character request line plus twenty
            // 1600-character headers totals 32,140 and passes, while a twenty-first such header
            // exceeds 32,768 and gets 431.
            actualBytes += line.length + 2
            if (actualBytes > 32_768)
                return reply(output, 431, "text/plain", 0)
            if (line.isEmpty()) break
            if (line.startsWith("Range:", ignoreCase = true)) {
                range = line.substringAfter(':').trim()
                // Accepts "bytes=0-", "bytes=100-199" and "bytes=-500"; a multi-range such as
                // "bytes=0-1,5-9" gets 416, and if Range repeats, only the last value is kept.
                if (!Pattern.compile("bytes=(\\d+-\\d*|-\\d+)").matcher(range).matches())
                    return reply(output, 416, "text/plain", 0)
            }
        }
        // No other engine header is forwarded; identity encoding keeps byte offsets and
        // Content-Length aligned with the raw body.
        val request = Request.Builder()
            .url(url)
            .method(parts[0], null)
            .header("User-Agent", "okhttp/4.12.0")
            .header("Accept-Encoding", "identity")
        range?.let { request.header("Range", it) }
        val call = client.newCall(request.build())
        calls += call
        // Once the response headers are out, a 502 can no longer be sent on this connection.
        var headersSent = false
        try {
            // Checked after the call is registered, so close either finds the call in the set or
            // this request stops here.
            if (closed.get()) return
            // Streaming may sit idle for long periods, and the watcher below must block on read
            // without timing out.
            socket.soTimeout = 0
            // Watches the engine side: when it sends EOF or the read fails, the upstream call is
            // cancelled so execute or the body copy aborts.
            workers.execute {
                try {
                    while (input.read() >= 0) Unit
                } catch (_: Throwable) {
                }
                call.cancel()
            }
            call.execute().use { relay(it, output, parts) { headersSent = true } }
        } catch (_: Exception) {
            if (!headersSent && !closed.get()) runCatching { reply(output, 502, "text/plain", 0) }
        } finally {
            calls -= call
            // Cancelling on every exit makes sure no upstream transfer outlives this connection.
            call.cancel()
        }
    }

    private fun relay(
        response: Response,
        output: BufferedOutputStream,
        parts: List<String>,
        onHeadersSent: () -> Unit,
    ) {
        if (response.code >= 400) lastProviderStatus = response.code
        // True when this request is for the path recorded by markStarted.
        val startedRequest = parts[1] == startPath
        val body = response.body
        val contentType = response.header("Content-Type")
        // Redirects (and a 304, which has no body to copy) are refused instead of relayed.
        if (response.code in 300..399)
            return reply(output, 502, "text/plain", 0)
        // JSON metadata and content steering lists are not media; refuse them.
        val metadataTypes = setOf("application/json", "application/vnd.apple.steering-list")
        if (response.isSuccessful && ((contentType ?: "").substringBefore(';').trim()
                .lowercase() in metadataTypes ||
                response.request.url.encodedPath.endsWith(".json", true)))
            return reply(output, 502, "text/plain", 0)
        val hlsPayloadTypes = setOf(
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "audio/mpegurl",
            "audio/x-mpegurl",
        )
        // Only successful responses count, identified by a .m3u8 path or a known playlist content
        // type.
        val hls = response.isSuccessful && (response.request.url.encodedPath.endsWith(".m3u8", true) ||
                (contentType ?: "").substringBefore(';').trim().lowercase() in hlsPayloadTypes)
        // A start URL issued as .bin that returns a playlist is refused, and compareAndSet fires
        // the callback at most once.
        if (hls && startedRequest && parts[1].endsWith(".bin"))
            return reply(output, 502, "text/plain", 0).also {
                if (hlsReported.compareAndSet(false, true)) onHlsBehindProgressive()
            }
        if (hls && parts[0] != "HEAD" && body != null) {
            val source = body.byteStream()
            val buffered = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            // Reads one byte past the 1 MiB limit, so a playlist of exactly 1,048,576 bytes passes
            // while a larger one is detected without reading the rest.
            while (buffered.size() < (1_048_577)) {
                val read = source.read(chunk, 0, min(chunk.size, 1_048_577 - buffered.size()))
                if (read < 0) break
                buffered.write(chunk, 0, read)
            }
            val data = buffered.toByteArray()
            if (data.size > 1_048_576)
                return reply(output, 502, "text/plain", 0)
            val uriAttribute = Regex("URI=\"([^\"]*)\"")
            val playlist = data
                .toString(Charsets.UTF_8)
                .lineSequence()
                .joinToString("\n") { line ->
                    // Blank lines stay as they are; URI="…" attributes of tags go through the
                    // relay like the URI lines.
                    if (line.isBlank()) line
                    else if (line.startsWith("#")) uriAttribute.replace(line) { uri ->
                        "URI=\"" + (response.request.url.resolve(uri.groupValues[1])?.let(::localUrl) ?: uri.groupValues[1]) + "\""
                    }
                    else response.request.url.resolve(line)?.let(::localUrl) ?: line
                }
            val bytes = playlist.toByteArray()
            // Content-Length comes from the rewritten bytes, because rewriting changes the size;
            // upstream Content-Range is not carried over.
            reply(output, response.code, "application/vnd.apple.mpegurl", bytes.size.toLong())
            onHeadersSent()
            output.write(bytes)
            output.flush()
            return
        }
        val type = contentType?.takeUnless { it.isBlank() } ?: "application/octet-stream"
        // An unknown length, reported as -1, is omitted, and the body then ends when the
        // connection closes.
        val length = when {
            parts[0] == "HEAD" -> response.header("Content-Length")?.toLongOrNull()?.takeIf { it >= 0 }
            else -> body?.contentLength()?.takeIf { it >= 0 }
        }
        reply(output, response.code, type, length, response.header("Content-Range"),
            response.header("Accept-Ranges"))
        onHeadersSent()
        if (parts[0] == "HEAD" || body == null) return output.flush()
        body.byteStream().use { input ->
            val buffer = ByteArray(32_768)
            // Checks closed on each chunk and flushes each one so the engine receives data without
            // delay.
            while (!closed.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                output.flush()
            }
        }
        output.flush()
    }

    override fun close() {
        // Only the first call proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        val activeCalls = calls.toList()
        // Cancels a snapshot of the calls on playbackNetworkCleanup rather than on the calling
        // thread.
        playbackNetworkCleanup.execute { activeCalls.forEach { it.cancel() } }
        // Closing the sockets unblocks reads in serve and in the watcher threads.
        sockets.forEach { runCatching { it.close() } }
        workers.shutdownNow()
        synchronized(routes) { routes.clear() }
    }

    private fun reply(
        output: BufferedOutputStream,
        status: Int,
        mimeType: String,
        length: Long?,
        contentRange: String? = null,
        acceptRanges: String? = null,
    ) {
        val value = buildString {
            // The reason phrase is always "Response"; only the status code varies.
            append("HTTP/1.1 $status Response\r\n")
            append("Connection: close\r\n")
            append("Cache-Control: no-store\r\n")
            append("Content-Type: $mimeType\r\n")
            length?.let { append("Content-Length: $it\r\n") }
            contentRange?.let { append("Content-Range: $it\r\n") }
            acceptRanges?.let { append("Accept-Ranges: $it\r\n") }
            append("\r\n")
        }
        output.write(value.toByteArray(Charsets.ISO_8859_1))
        output.flush()
    }
}
