/*
 * Logs in a managed playlist whose relay base comes from RelayStandIn, which sits in front of
 * XtreamStandIn. It then checks that live URLs go through the relay, that the relay hands back the
 * provider's MPEG-TS stream, and that RelayAccess mode "off" turns URLs back to the provider's
 * own. JUnit builds a new instance for each test, so each test gets freshly started servers, which
 * tearDown closes.
 */
package app.zaldebex.player.utils

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.MainViewModel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.relay.RelayStandIn
import stubs.xtream.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class RelayModeTest {
    private val app = ApplicationProvider.getApplicationContext<ZaldebexApplication>()
    private val provider = XtreamStandIn().start()
    private val relay = RelayStandIn(provider.baseUrl).start()

    @After
    fun tearDown() {
        relay.close()
        provider.close()
    }

    @Test
    fun relayModePlaysALiveChannelThroughThePlaylistsRelay() {
        val viewModel = MainViewModel(app, AppSettings(app), null)
        var done = false
        viewModel.login("Managed", provider.baseUrl, "demo", "demo", relay.proxyBaseUrl("demo", "demo"), "7") { _, _ -> done = true }
        val end = System.currentTimeMillis() + 15_000
        // Robolectric runs posted main-looper work only when the looper is idled, so the loop
        // idles it until the login callback sets done or 15 seconds pass.
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(listOf("relay", "off"), RelayAccess.modes.value)
        val url = viewModel.liveStreamUrl(101)!!
        assertTrue(url.startsWith(relay.baseUrl + "/live/demo/"))
        assertEquals("relay:127.0.0.1", ProviderLine.currentExit(app, url))
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            assertEquals(200, response.code)
            assertEquals("video/mp2t", response.header("Content-Type"))
        }
        // No new login is needed: the next URL the view model builds already uses the provider's
        // /live/user/pass/ form.
        RelayAccess.setMode(app, "off")
        assertTrue(viewModel.liveStreamUrl(101)!!.startsWith(provider.baseUrl + "/live/demo/demo/"))
    }
}
