package app.zaldebex.player.ui.player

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
                relay.markStarted(start.toHttpUrl().encodedPath)
                val client = OkHttpClient()
                val playlist = client.newCall(Request.Builder().url(start).build()).execute().body!!.string()
                val segments = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") }
                assertTrue(segments.isNotEmpty() && segments.all { it.startsWith("http://127.0.0.1:") })

                val ranged = client.newCall(Request.Builder().url(segments[0]).header("Range", "bytes=0-99").build()).execute()
                assertEquals(206, ranged.code)
                assertTrue(ranged.header("Content-Range")!!.startsWith("bytes 0-99/"))
                assertEquals(100, ranged.body!!.bytes().size)
            }
        }
    }
}
