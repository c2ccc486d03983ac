/*
 * Checks that the application's Glide setup answers a GlideUrl with GlideOkHttp.Loader alone, and
 * that this loader's fetcher reads a PNG served by XtreamStandIn. The fetcher is driven by hand in
 * the order Glide uses: buildLoadData, then loadData with a callback, then cleanup. The first four
 * bytes are then compared with the PNG signature.
 */
package app.zaldebex.player.utils

import androidx.test.core.app.ApplicationProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class GlideOkHttpTest {
    @Test
    fun anImageFromTheStandInLoadsThroughTheAppsOkHttpClient() {
        val app = ApplicationProvider.getApplicationContext<ZaldebexApplication>()
        XtreamStandIn().start().use { server ->
            val url = GlideUrl("${server.baseUrl}/images/live/101.png")
            @Suppress("UNCHECKED_CAST")
            val loader = Glide.get(app).registry.getModelLoaders(url).single() as ModelLoader<GlideUrl, InputStream>
            assertTrue(loader is GlideOkHttp.Loader)
            val fetcher = loader.buildLoadData(url, 96, 96, Options())!!.fetcher
            var bytes: ByteArray? = null
            // bytes is read right after loadData returns, so the test expects the callback to run
            // before loadData returns.
            fetcher.loadData(Priority.NORMAL, object : DataFetcher.DataCallback<InputStream> {
                override fun onDataReady(data: InputStream?) { bytes = data!!.readBytes() }
                override fun onLoadFailed(e: Exception) = throw e
            })
            fetcher.cleanup()
            assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), bytes!!.copyOf(4))
        }
    }
}
