/*
 * Checks SystemPlaybackRelay, which serves provider media through a loopback HTTP address. Each
 * test starts the relay, turns a provider url into a local one with localUrl, marks that local
 * path started, then fetches through a separate OkHttpClient and inspects the rewritten playlist
 * and relayed bodies. use blocks and a finally close both servers even when an assertion fails.
 */
package app.zaldebex.player.ui.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class SystemPlaybackRelayTest {
    @Test
    fun rewritesHlsPlaylistToLoopbackAndForwardsRange() {
        XtreamStandIn().start().use { standIn ->
            SystemPlaybackRelay(OkHttpClient()) {}.use { relay ->
                relay.start()
                val start = relay.localUrl("${standIn.baseUrl}/live/demo/demo/101.m3u8".toHttpUrl())
                // Both tests mark the local path started before the first fetch through it.
                relay.markStarted(start.toHttpUrl().encodedPath)
                val client = OkHttpClient()
                val playlist = client.newCall(Request.Builder().url(start).build()).execute().body!!.string()
                // In an HLS playlist the non-blank lines not starting with # are segment URIs.
                val segments = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") }
                assertTrue(segments.isNotEmpty() && segments.all { it.startsWith("http://127.0.0.1:") })

                // A Range of bytes=0-99 asks for 100 bytes: 99 − 0 + 1.
                val ranged = client.newCall(Request.Builder().url(segments[0]).header("Range", "bytes=0-99").build()).execute()
                assertEquals(206, ranged.code)
                // The total after the slash depends on the segment, so only the prefix is
                // compared.
                assertTrue(ranged.header("Content-Range")!!.startsWith("bytes 0-99/"))
                assertEquals(100, ranged.body!!.bytes().size)
            }
        }
    }

    @Test
    fun relaysTagUrisAndLeavesBlankLinesAlone() {
        // The key tag carries a relative URI, and the playlist ends with a newline, so splitting
        // it leaves an empty last line.
        val files = mapOf(
            "/hls/index.m3u8" to "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:2.0,\nseg.ts\n",
            "/hls/key.bin" to "0123456789abcdef",
        )
        // Port 0 lets the system pick a free port, read back through provider.address.port.
        val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = files.getValue(exchange.requestURI.path).toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            SystemPlaybackRelay(OkHttpClient()) {}.use { relay ->
                relay.start()
                val start = relay.localUrl("http://127.0.0.1:${provider.address.port}/hls/index.m3u8".toHttpUrl())
                relay.markStarted(start.toHttpUrl().encodedPath)
                val client = OkHttpClient()
                val lines = client.newCall(Request.Builder().url(start).build()).execute().body!!.string().lines()
                // The trailing newline must survive the rewrite: lines() then ends with an empty
                // string.
                assertEquals("", lines.last())
                // lines[1] is the EXT-X-KEY tag; the regex takes the value inside URI="...".
                val key = Regex("URI=\"([^\"]*)\"").find(lines[1])!!.groupValues[1]
                // The key URI must be rewritten to the relay's own port.
                assertEquals(start.toHttpUrl().port, key.toHttpUrl().port)
                // Through the relay the key comes back with the provider's bytes unchanged.
                assertEquals("0123456789abcdef", client.newCall(Request.Builder().url(key).build()).execute().body!!.string())
            }
        } finally {
            provider.stop(0)
        }
    }
}
