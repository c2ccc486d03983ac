/*
 * Shows AppUpdateHost on a bare activity with an update set directly on the view model, then walks
 * the dialog from the offer through a failed download to dismissal. The test checks that the error
 * text and the retry button appear, and that "Plus tard" clears availableUpdate and with it the
 * dialog.
 */
package app.zaldebex.player.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.zaldebex.player.utils.ZaldebexRelease
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app-wide update dialog on a release the test gives; the package host cannot be reached here. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class UpdateDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun theDialogShowsTheReleaseAndItsDownloadEndsInTheErrorItShows() {
        val model = MainViewModel(RuntimeEnvironment.getApplication(), null, null)
        // Setting the field is all AppUpdateHost needs to show the dialog; the title takes the
        // version name from the release.
        model.availableUpdate = ZaldebexRelease(50100, "5.1.0", "00")
        rule.setContent { AppUpdateHost(model) }
        rule.onNodeWithText("Version 5.1.0 disponible").assertExists()
        rule.onNodeWithText("Télécharger et installer").performClick()
        // The failure arrives asynchronously, so the retry button is awaited for up to 15 s before
        // the message is checked.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Réessayer").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Téléchargement impossible : Connexion Internet ou DNS indisponible. Essayez un autre réseau.").assertExists()
        rule.onNodeWithText("Plus tard").performClick()
        // "Later" clears the release itself, not just the dialog, so nothing is left for the host
        // to show.
        assertNull(model.availableUpdate)
        rule.onNodeWithText("Version 5.1.0 disponible").assertDoesNotExist()
    }
}
