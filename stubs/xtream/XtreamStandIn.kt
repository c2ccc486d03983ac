// Stand-in for an Xtream Codes IPTV provider (the account host a playlist points at); not a real
// provider. It serves the player API (player_api.php), the live, film, series and timeshift stream
// URLs and placeholder images, computed from the data files in stubs/xtream/data, the small media
// files in stubs/xtream/media and the request (credentials, category filters, the clock).
// Tests start it in process on a free port; README tells how to start it for a try.
package stubs.xtream

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class XtreamStandIn(private val dir: File = File("stubs/xtream")) : AutoCloseable {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val accounts = read("accounts.json")
    private val live = read("live.json")
    private val vod = read("vod.json")
    private val series = read("series.json")
    private val epg = read("epg.json")
    private val zone: ZoneId = ZoneId.of(accounts["server"].asJsonObject["timezone"].asString)
    private val wallFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val shiftFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
    private var server: HttpServer? = null

    /** Milliseconds of the server clock; EPG and "added" dates are computed from it. */
    var now: () -> Long = System::currentTimeMillis

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): XtreamStandIn {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { Thread(it, "xtream-stand-in").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun read(name: String): JsonObject =
        JsonParser.parseString(File(dir, "data/$name").readText()).asJsonObject

    /** Paths of the requests served, in order (what a player asked for). */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += path
        val query = parseQuery(exchange.requestURI.rawQuery)
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        when {
            path == "/player_api.php" -> api(exchange, query, base)
            parts.firstOrNull() == "images" && parts.size >= 3 -> image(exchange, parts[1], parts.last())
            parts.firstOrNull() in setOf("live", "movie", "series", "timeshift") && parts.size >= 4 -> stream(exchange, parts)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun account(user: String?, pass: String?): JsonObject? =
        accounts["accounts"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["username"].asString == user && it["password"].asString == pass }

    // ---- player_api.php ----

    private fun api(exchange: HttpExchange, q: Map<String, String>, base: String) {
        val action = q["action"]
        val account = account(q["username"], q["password"])
        if (account == null) {
            // Providers answer a refused login with auth 0; an action without a login is refused.
            val body = JsonObject().apply { add("user_info", JsonObject().apply { addProperty("auth", 0) }) }
            sendJson(exchange, if (action == null) 200 else 401, body)
            return
        }
        val nowSec = now() / 1000
        val answer: JsonElement = when (action) {
            null -> accountInfo(account, base, nowSec)
            "get_live_categories" -> categories(live)
            "get_vod_categories" -> categories(vod)
            "get_series_categories" -> categories(series)
            "get_live_streams" -> liveStreams(q["category_id"], base, nowSec)
            "get_vod_streams" -> films(q["category_id"], base, nowSec)
            "get_series" -> seriesList(q["category_id"], base, nowSec)
            "get_vod_info" -> vodInfo(q["vod_id"]?.toIntOrNull(), base, nowSec)
            "get_series_info" -> seriesInfo(q["series_id"]?.toIntOrNull(), base, nowSec)
            "get_short_epg" -> shortEpg(q["stream_id"]?.toIntOrNull(), q["limit"]?.toIntOrNull() ?: 4, nowSec)
            "get_simple_data_table" -> dataTable(q["stream_id"]?.toIntOrNull(), nowSec)
            else -> JsonArray()
        }
        sendJson(exchange, 200, answer)
    }

    private fun accountInfo(account: JsonObject, base: String, nowSec: Long): JsonObject {
        // The account always appears created 30 days before the server clock, unlike a real
        // provider, which reports the date the account was made.
        val created = nowSec - 30 * 86400L
        val user = JsonObject().apply {
            addProperty("username", account["username"].asString)
            addProperty("password", account["password"].asString)
            addProperty("message", account["message"].asString)
            addProperty("auth", 1)
            addProperty("status", account["status"].asString)
            addProperty("exp_date", (nowSec + account["validDays"].asLong * 86400).toString())
            addProperty("is_trial", if (account["trial"].asBoolean) "1" else "0")
            // active_cons is always "0" here, whereas a real provider reports the connections the
            // account has open at the time of the call.
            addProperty("active_cons", "0")
            addProperty("created_at", created.toString())
            addProperty("max_connections", account["maxConnections"].asString)
            add("allowed_output_formats", JsonArray().apply { add("m3u8"); add("ts") })
        }
        val serverInfo = JsonObject().apply {
            addProperty("url", base.substringAfter("://").substringBefore(':'))
            addProperty("port", base.substringAfterLast(':'))
            addProperty("https_port", "")
            addProperty("server_protocol", "http")
            addProperty("rtmp_port", "")
            addProperty("timezone", zone.id)
            addProperty("timestamp_now", nowSec)
            addProperty("time_now", wall(nowSec))
        }
        return JsonObject().apply { add("user_info", user); add("server_info", serverInfo) }
    }

    private fun categories(source: JsonObject) = JsonArray().apply {
        source["categories"].asJsonArray.forEach { c ->
            add(JsonObject().apply {
                addProperty("category_id", c.asJsonObject["id"].asString)
                addProperty("category_name", c.asJsonObject["name"].asString)
                addProperty("parent_id", 0)
            })
        }
    }

    private fun items(source: JsonObject, key: String, categoryId: String?): List<Pair<Int, JsonObject>> =
        source[key].asJsonArray.mapIndexed { i, e -> (i + 1) to e.asJsonObject }
            .filter { categoryId.isNullOrEmpty() || it.second["category"].asString == categoryId }

    private fun channel(id: Int?): JsonObject? =
        live["channels"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    private fun liveStreams(categoryId: String?, base: String, nowSec: Long) = JsonArray().apply {
        items(live, "channels", categoryId).forEach { (num, c) ->
            val id = c["id"].asInt
            val archive = c["archiveDays"].asInt
            add(JsonObject().apply {
                addProperty("num", num)
                addProperty("name", c["name"].asString)
                addProperty("stream_type", "live")
                addProperty("stream_id", id)
                addProperty("stream_icon", "$base/images/live/$id.png")
                addProperty("epg_channel_id", if (c["epg"].isJsonNull) null else "${c["epg"].asString}.$id")
                // Every channel shows as added 90 days before the clock, where a real provider
                // gives the date each channel entered its list.
                addProperty("added", (nowSec - 90 * 86400L).toString())
                addProperty("category_id", c["category"].asString)
                addProperty("custom_sid", "")
                addProperty("tv_archive", if (archive > 0) 1 else 0)
                addProperty("direct_source", "")
                addProperty("tv_archive_duration", archive)
            })
        }
    }

    private fun films(categoryId: String?, base: String, nowSec: Long) = JsonArray().apply {
        items(vod, "films", categoryId).forEach { (num, f) ->
            val id = f["id"].asInt
            add(JsonObject().apply {
                addProperty("num", num)
                addProperty("name", f["name"].asString)
                addProperty("stream_type", "movie")
                addProperty("stream_id", id)
                addProperty("stream_icon", "$base/images/poster/$id.png")
                addProperty("rating", f["rating"].asString)
                addProperty("rating_5based", f["rating"].asDouble / 2)
                addProperty("added", (nowSec - f["addedDaysAgo"].asLong * 86400).toString())
                addProperty("category_id", f["category"].asString)
                addProperty("container_extension", f["ext"].asString)
                addProperty("custom_sid", "")
                addProperty("direct_source", "")
            })
        }
    }

    private fun seriesFields(s: JsonObject, base: String, nowSec: Long) = JsonObject().apply {
        val id = s["id"].asInt
        addProperty("name", s["name"].asString)
        addProperty("series_id", id)
        addProperty("cover", "$base/images/poster/$id.png")
        addProperty("plot", s["plot"].asString)
        addProperty("cast", s["cast"].asString)
        addProperty("director", s["director"].asString)
        addProperty("genre", s["genre"].asString)
        // Release dates are the data file's year with a fixed day: September 1 for series here,
        // and May 15 for films in vodInfo. A real provider gives each title's own date.
        addProperty("releaseDate", s["year"].asString + "-09-01")
        addProperty("last_modified", (nowSec - s["addedDaysAgo"].asLong * 86400).toString())
        addProperty("rating", s["rating"].asString)
        addProperty("rating_5based", s["rating"].asDouble / 2)
        add("backdrop_path", JsonArray().apply { add("$base/images/backdrop/$id.png") })
        addProperty("youtube_trailer", "")
        addProperty("episode_run_time", s["minutes"].asString)
        addProperty("category_id", s["category"].asString)
    }

    private fun seriesList(categoryId: String?, base: String, nowSec: Long) = JsonArray().apply {
        items(series, "series", categoryId).forEach { (num, s) ->
            add(seriesFields(s, base, nowSec).apply { addProperty("num", num) })
        }
    }

    private fun duration(minutes: Int) = "%02d:%02d:00".format(minutes / 60, minutes % 60)

    private fun vodInfo(id: Int?, base: String, nowSec: Long): JsonObject {
        val f = vod["films"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }
            ?: return JsonObject()
        val minutes = f["minutes"].asInt
        val info = JsonObject().apply {
            addProperty("name", f["name"].asString)
            addProperty("movie_image", "$base/images/poster/$id.png")
            add("backdrop_path", JsonArray().apply { add("$base/images/backdrop/$id.png") })
            addProperty("youtube_trailer", "")
            addProperty("genre", f["genre"].asString)
            addProperty("plot", f["plot"].asString)
            addProperty("cast", f["cast"].asString)
            addProperty("director", f["director"].asString)
            addProperty("rating", f["rating"].asString)
            addProperty("releasedate", f["year"].asString + "-05-15")
            addProperty("duration_secs", minutes * 60)
            addProperty("duration", duration(minutes))
        }
        val data = JsonObject().apply {
            addProperty("stream_id", id)
            addProperty("name", f["name"].asString)
            addProperty("added", (nowSec - f["addedDaysAgo"].asLong * 86400).toString())
            addProperty("category_id", f["category"].asString)
            addProperty("container_extension", f["ext"].asString)
            addProperty("rating", f["rating"].asString)
            addProperty("custom_sid", "")
            addProperty("direct_source", "")
        }
        return JsonObject().apply { add("info", info); add("movie_data", data) }
    }

    private fun seriesInfo(id: Int?, base: String, nowSec: Long): JsonObject {
        val s = series["series"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }
            ?: return JsonObject()
        val seasons = JsonArray()
        val episodes = JsonObject()
        s["seasons"].asJsonArray.map { it.asJsonObject }.forEach { season ->
            val number = season["number"].asInt
            val titles = season["episodes"].asJsonArray.map { it.asString }
            seasons.add(JsonObject().apply {
                addProperty("season_number", number)
                addProperty("name", "Saison $number")
                addProperty("episode_count", titles.size)
                addProperty("air_date", s["year"].asString + "-09-01")
                addProperty("overview", "")
                addProperty("cover", "$base/images/poster/$id-$number.png")
            })
            episodes.add(number.toString(), JsonArray().apply {
                titles.forEachIndexed { i, title ->
                    val episodeId = id!! * 100 + number * 10 + i + 1
                    add(JsonObject().apply {
                        addProperty("id", episodeId.toString())
                        addProperty("episode_num", i + 1)
                        addProperty("title", "${s["name"].asString} - S%02dE%02d - $title".format(number, i + 1))
                        addProperty("container_extension", "mp4")
                        addProperty("season", number)
                        addProperty("added", (nowSec - s["addedDaysAgo"].asLong * 86400).toString())
                        addProperty("custom_sid", "")
                        addProperty("direct_source", "")
                        add("info", JsonObject().apply {
                            addProperty("movie_image", "$base/images/backdrop/$episodeId.png")
                            addProperty("plot", "$title : épisode ${i + 1} de la saison $number.")
                            addProperty("duration_secs", s["minutes"].asInt * 60)
                            addProperty("duration", duration(s["minutes"].asInt))
                            addProperty("rating", s["rating"].asString)
                        })
                    })
                }
            })
        }
        return JsonObject().apply {
            add("seasons", seasons)
            add("info", seriesFields(s, base, nowSec))
            add("episodes", episodes)
        }
    }

    // ---- EPG: programme sets laid end to end from midnight, seven days back to two ahead ----

    private class Slot(val title: String, val description: String, val start: Long, val stop: Long)

    private fun schedule(c: JsonObject, nowSec: Long): List<Slot> {
        if (c["epg"].isJsonNull) return emptyList()
        val set = epg["sets"].asJsonObject[c["epg"].asString].asJsonArray.map { it.asJsonObject }
        val midnight = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond()
        var start = midnight - 7 * 86400L
        var index = c["id"].asInt % set.size
        val out = ArrayList<Slot>()
        while (start < nowSec + 2 * 86400L) {
            val p = set[index % set.size]
            val stop = start + p["minutes"].asLong * 60
            out += Slot(p["title"].asString, p["description"].asString, start, stop)
            start = stop
            index++
        }
        return out
    }

    private fun listing(c: JsonObject, slot: Slot, nowSec: Long, table: Boolean) = JsonObject().apply {
        val b64 = Base64.getEncoder()
        addProperty("id", "${c["id"].asInt}${slot.start}")
        addProperty("epg_id", c["id"].asString)
        addProperty("title", b64.encodeToString(slot.title.toByteArray()))
        addProperty("lang", "fr")
        addProperty("start", wall(slot.start))
        addProperty("end", wall(slot.stop))
        addProperty("description", b64.encodeToString(slot.description.toByteArray()))
        addProperty("channel_id", "${c["epg"].asString}.${c["id"].asInt}")
        addProperty("start_timestamp", slot.start.toString())
        addProperty("stop_timestamp", slot.stop.toString())
        if (table) {
            addProperty("now_playing", if (slot.start <= nowSec && nowSec < slot.stop) 1 else 0)
            val archive = c["archiveDays"].asLong
            addProperty("has_archive", if (archive > 0 && slot.stop <= nowSec && slot.start >= nowSec - archive * 86400) 1 else 0)
        }
    }

    private fun shortEpg(streamId: Int?, limit: Int, nowSec: Long): JsonObject {
        val c = channel(streamId)
        val slots = c?.let { schedule(it, nowSec) }.orEmpty().filter { it.stop > nowSec }.take(limit)
        return JsonObject().apply {
            add("epg_listings", JsonArray().apply { slots.forEach { add(listing(c!!, it, nowSec, false)) } })
        }
    }

    private fun dataTable(streamId: Int?, nowSec: Long): JsonObject {
        val c = channel(streamId)
        val from = nowSec - maxOf(c?.get("archiveDays")?.asLong ?: 0, 1) * 86400
        val slots = c?.let { schedule(it, nowSec) }.orEmpty().filter { it.stop > from }
        return JsonObject().apply {
            add("epg_listings", JsonArray().apply { slots.forEach { add(listing(c!!, it, nowSec, true)) } })
        }
    }

    private fun wall(sec: Long) = LocalDateTime.ofInstant(Instant.ofEpochSecond(sec), zone).format(wallFormat)

    // ---- streams: /live|movie|series/user/pass/ID.ext and /timeshift/user/pass/MINUTES/START/ID.ts ----

    private fun stream(exchange: HttpExchange, parts: List<String>) {
        if (account(parts[1], parts[2]) == null) {
            send(exchange, 401, "text/plain", "bad credentials".toByteArray())
            return
        }
        val file = parts.last()
        val id = file.substringBefore('.').substringBefore('_').toIntOrNull()
        val ext = file.substringAfterLast('.', "")
        val known = when (parts[0]) {
            "live" -> channel(id) != null
            "movie" -> vod["films"].asJsonArray.any { it.asJsonObject["id"].asInt == id }
            "series" -> series["series"].asJsonArray.map { it.asJsonObject }.any { s ->
                s["seasons"].asJsonArray.any { season ->
                    val n = season.asJsonObject["number"].asInt
                    val count = season.asJsonObject["episodes"].asJsonArray.size()
                    id != null && id / 100 == s["id"].asInt && (id % 100) / 10 == n && id % 10 in 1..count
                }
            }
            else -> timeshiftAvailable(id, parts)
        }
        if (!known) {
            send(exchange, 404, "text/plain", "no such stream".toByteArray())
            return
        }
        // A channel with streamStatus answers its stream with that status (a blocked or busy line).
        val status = if (parts[0] == "live") channel(id)?.get("streamStatus")?.asInt else null
        if (status != null) {
            send(exchange, status, "text/plain", "provider status $status".toByteArray())
            return
        }
        if (ext == "m3u8") {
            // A live HLS playlist whose two-second segments move with the clock.
            val sequence = now() / 2000
            val playlist = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
                // Each segment name is the stream id, an underscore and the sequence number.
                // stream() cuts the name at the underscore, so every segment resolves to the same
                // sample.ts, whereas a real live playlist points each segment at new media.
                for (n in sequence until sequence + 3) append("#EXTINF:2.0,\n${id}_$n.ts\n")
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toByteArray())
            return
        }
        val mp4 = ext == "mp4" || ext == "mkv"
        // Every film, episode, live .ts and timeshift request gets one of two fixed sample files
        // whatever the id, where a real provider sends that stream's own media. A .mkv request
        // gets the MP4 sample with the video/mp4 type, not Matroska.
        val bytes = File(dir, if (mp4) "media/sample.mp4" else "media/sample.ts").readBytes()
        sendMedia(exchange, if (mp4) "video/mp4" else "video/mp2t", bytes)
    }

    private fun timeshiftAvailable(id: Int?, parts: List<String>): Boolean {
        if (parts.size < 6) return false
        val c = channel(id) ?: return false
        val minutes = parts[3].toLongOrNull() ?: return false
        val start = runCatching { LocalDateTime.parse(parts[4], shiftFormat).atZone(zone).toEpochSecond() }
            .getOrNull() ?: return false
        val nowSec = now() / 1000
        return minutes > 0 && start < nowSec && start >= nowSec - c["archiveDays"].asLong * 86400
    }

    private fun sendMedia(exchange: HttpExchange, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        val from = range?.getOrNull(0)?.toIntOrNull()
        if (from == null || from >= bytes.size) {
            send(exchange, 200, type, bytes)
            return
        }
        val to = range.getOrNull(1)?.toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(exchange, 206, type, bytes.copyOfRange(from, to + 1))
    }

    // ---- placeholder images: /images/KIND/NAME.png, a plain colour picked from the name ----

    private fun image(exchange: HttpExchange, kind: String, name: String) {
        val (w, h) = when (kind) {
            "poster" -> 60 to 90
            "backdrop" -> 160 to 90
            else -> 64 to 64
        }
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.45f, 0.55f)
        g.fillRect(0, 0, w, h)
        g.color = Color(255, 255, 255, 90)
        g.fillRect(w / 4, h / 4, w / 2, h / 2)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        send(exchange, 200, "image/png", out.toByteArray())
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonElement) =
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** For a try: starts the stand-in on the given port (default 8089) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("java.awt.headless", "true")
            val standIn = XtreamStandIn(File(args.getOrNull(1) ?: "stubs/xtream")).start(args.getOrNull(0)?.toInt() ?: 8089)
            println("Xtream stand-in on ${standIn.baseUrl} (accounts: demo/demo, essai/essai24); Ctrl-C stops it")
            Thread.currentThread().join()
        }
    }
}
