/*
 * Runs ActivationManager and the update path with no reachable licence or update host, so every
 * network check ends in its failure branch. The tests check the French error texts that
 * connectionErrorMessage picks from an exception chain, that a failed check keeps the stored
 * licence, and that access is granted only from what AppSettings holds. Licence state is saved or
 * cleared through AppSettings before each check that reads it.
 */
package app.zaldebex.player.utils

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.MainViewModel
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val manager = ActivationManager(app)

    @Test
    fun connectionErrorsNameTheFirstMatchingCauseInOrder() {
        // The SSLException itself is matched before its timeout cause, giving the
        // secure-connection text.
        assertEquals("La connexion sécurisée est refusée. Vérifiez date, heure et réseau.",
            ActivationManager.connectionErrorMessage(SSLException("tls", SocketTimeoutException())))
        // A RuntimeException with an UnknownHostException cause gives the DNS text, so causes are
        // searched, not only the top exception.
        assertEquals("Connexion Internet ou DNS indisponible. Essayez un autre réseau.",
            ActivationManager.connectionErrorMessage(RuntimeException(UnknownHostException())))
        // An exception with no known cause falls back to the general message.
        assertEquals("La vérification a échoué. Vérifiez votre connexion Internet.",
            ActivationManager.connectionErrorMessage(Exception()))
    }

    @Test
    fun anUnreachableLicenceHostGrantsNothingAndKeepsTheStoredLicence() = runBlocking {
        // 86 400 000 ms is 24 hours, so the licence is valid now.
        val expiry = System.currentTimeMillis() + 86_400_000L
        AppSettings(app).saveActivationLicense(expiry, "https://licensing.example/")
        // The cast throws if the check returns anything but Failure.
        val result = manager.checkActivation() as ActivationResult.Failure
        assertFalse(result.licenseRejected)
        assertTrue(result.message.isNotBlank())
        // A failed check keeps the stored licence: access stays active with the same expiry.
        assertEquals(LicenseAccess(true, expiry), manager.currentAccess(System.currentTimeMillis()))
        // Access at the expiry instant is already inactive, so expiry is exclusive.
        assertFalse(manager.currentAccess(expiry).isActive)
    }

    @Test
    fun anUnreachableTrialCheckEndsInItsFailure() = runBlocking {
        assertTrue(manager.checkTrialAccess() is TrialResult.Failure)
        // The failed trial check leaves no active trial stored.
        assertFalse(readTrialAccess(app).isActive)
    }

    @Test
    fun aPinOfFiveDigitsIsRefusedBeforeAnyRequest() = runBlocking {
        // Five digits are refused with the six-digit message before any request, and a null PIN
        // also fails.
        assertEquals(ManagedPlaylistResult.Failure("Le code PIN doit contenir 6 chiffres."), manager.downloadManagedPlaylists("12345"))
        assertTrue(manager.downloadManagedPlaylists(null) is ManagedPlaylistResult.Failure)
    }

    @Test
    fun theStartGrantsOnlyWhatTheServerLastGrantedAndTheUpdateCheckEndsInItsError() = runBlocking {
        // Cleared first so a licence saved by another test cannot grant access.
        AppSettings(app).clearActivationLicense()
        val viewModel = MainViewModel(app, AppSettings(app), null)
        val license = mutableStateOf<LicenseAccess?>(null)
        val trial = mutableStateOf<TrialAccess?>(null)
        manager.start(app, viewModel, license, trial)
        // With nothing stored and no reachable server, start leaves both licence and trial
        // inactive.
        assertFalse(license.value!!.isActive || trial.value!!.isActive)

        AppSettings(app).saveActivationLicense(System.currentTimeMillis() + 86_400_000L, "https://licensing.example/")
        manager.start(app, viewModel, license, trial)
        // A stored, unexpired licence is enough for start to grant access, though the server
        // cannot be reached.
        assertTrue(license.value!!.isActive)
        assertEquals(null, viewModel.availableUpdate)
        // The update check fails as well, leaving no available update and an error starting with
        // Téléchargement impossible.
        assertTrue(viewModel.updateError!!.startsWith("Téléchargement impossible"))
    }

    @Test
    fun anUpdateDownloadFromTheUnreachableHostEndsInTheDialogsError() = runBlocking {
        val viewModel = MainViewModel(app, AppSettings(app), null)
        // The release is set by hand, so the download starts without any update check.
        viewModel.availableUpdate = ZaldebexRelease(50100, "5.1.0", "00")
        viewModel.downloadAndInstallUpdate(viewModel.availableUpdate!!)
        assertEquals(null, viewModel.updateProgress)
        // The download failure clears progress and prefixes the same DNS text that
        // connectionErrorMessage gives for an UnknownHostException.
        assertEquals("Téléchargement impossible : Connexion Internet ou DNS indisponible. Essayez un autre réseau.", viewModel.updateError)
    }
}
