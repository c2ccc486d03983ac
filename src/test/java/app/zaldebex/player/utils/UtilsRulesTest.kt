/*
 * Robolectric checks of small rules in the utils package: the activation device id and
 * 12-character device key, and live-quality ranking. It also covers which HTTP codes count as a
 * refused or busy stream, per-account line blocking and the sleep timer. The last checks are trial
 * access read from a stored server expiry and stopping the secure-connection service. The tests
 * touch singletons such as ProviderLine and SleepTimer, so each one sets the state it relies on
 * first.
 */
package app.zaldebex.player.utils

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.zaldebex.player.legacy5.SecureConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsRulesTest {
    private val app = ApplicationProvider.getApplicationContext<ZaldebexApplication>()

    @Test
    fun deviceIdIsA64HexDigestStableForTheDevice() {
        val id = readActivationDeviceId(app)
        assertTrue(id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, readActivationDeviceId(app))
        assertEquals(12, readDeviceIdentity(app).deviceKey.length)
    }

    @Test
    fun liveQualitySortsBestFirstAndSectionLinesLast() {
        val names = listOf("### SPORT ###", "Canal SD", "Canal", "Canal [HD]", "Canal H.265", "Canal 4K")
        // The expected order puts 4K before H.265, H.265 before [HD] and [HD] before SD, then a
        // name with no mark, and the ### section line last. HDTV ranks UNKNOWN, so HD inside a
        // longer word is not read as a quality mark.
        assertEquals(listOf("Canal 4K", "Canal H.265", "Canal [HD]", "Canal SD", "Canal", "### SPORT ###"),
            LiveQuality.sorted(names) { it })
        assertEquals(LiveQuality.UNKNOWN, LiveQuality.rank("HDTV"))
    }

    @Test
    fun streamGateSortsRefusedAndBusyCodes() {
        assertTrue(ProviderStreamGate.isRefused(403) && ProviderStreamGate.isRefused(451))
        assertFalse(ProviderStreamGate.isRefused(503))
        assertTrue(ProviderStreamGate.isBusy(503) && !ProviderStreamGate.isBusy(404))
    }

    @Test
    fun aRefusedLineIsBlockedForItsAccountOnly() {
        // activeAccount is cleared so that the block is keyed by the account in the URL. The same
        // user and password on a movie URL share the block; another user on the same host does
        // not.
        ProviderLine.activeAccount = null
        val url = "http://provider.test:8080/live/alice/secret/1.ts"
        assertNull(ProviderLine.blockedUntilForUrl(url))
        ProviderLine.markBlockedForUrl(url)
        val until = ProviderLine.blockedUntilForUrl("http://provider.test:8080/movie/alice/secret/9.mp4")!!
        // The block is expected to last BLOCK_MS from now, and the minute of slack keeps a slow
        // run from failing the check.
        assertTrue(until > System.currentTimeMillis() + ProviderLine.BLOCK_MS - 60_000)
        assertNull(ProviderLine.blockedUntilForUrl("http://provider.test:8080/live/bob/secret/1.ts"))
        assertTrue(ProviderLine.blockedMessage(until).startsWith("Le fournisseur a bloqué cette ligne"))
    }

    @Test
    fun sleepTimerCountsMinutesUpAndZeroTurnsItOff() {
        SleepTimer.set(30)
        assertEquals(30L, SleepTimer.remainingMinutes())
        assertEquals(30, SleepTimer.minutes)
        SleepTimer.set(0)
        assertNull(SleepTimer.remainingMinutes())
        assertEquals(listOf(0, 30, 60, 90), SleepTimer.CHOICES)
    }

    @Test
    fun noTrialWithoutTheServersAnswer() {
        assertFalse(readTrialAccess(app).isActive)
        app.getSharedPreferences("zaldebex_identity", 0).edit()
            .putLong("server_trial_expiration", System.currentTimeMillis() + 36 * 3_600_000L).commit()
        assertEquals(2, readTrialAccess(app).remainingDays)
    }

    @Test
    fun turningTheSecureConnectionOffStopsTheTunnelService() {
        val service = Robolectric.buildService(SecureConnectionService::class.java).create().startCommand(0, 1)
        assertTrue(SecureConnectionService.running)
        SecureConnection.turnOff(app)
        assertFalse(SecureConnection.isOn(app))
        // turnOff is expected to start the service with ACTION_STOP rather than stop it directly,
        // so the test feeds that intent back to the service by hand.
        val stop = shadowOf(app).nextStartedService
        assertEquals(SecureConnectionService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(SecureConnectionService.running)
    }
}
