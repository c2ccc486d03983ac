/*
 * Drives the playlists screen end to end against a local XtreamStandIn server and an in-memory
 * Room database. It adds, activates, edits, deactivates, fetches from the portal and deletes a
 * playlist. Each step is checked through the UI, the DAO or AppNotice. The steps share one
 * playlist and must run in this order. The graph is composed behind the gate, so no licence check
 * interferes.
 */
package app.zaldebex.player

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import app.zaldebex.player.data.local.AppDatabase
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.AppNotice
import app.zaldebex.player.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.xtream.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp-land")
class PlaylistsRouteTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Finds the editable field whose semantics text matches the label, then replaces rather than
     * appends its content.
     */
    private fun input(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun addActivateEditDeactivateRefreshDelete() {
        XtreamStandIn().start().use { server ->
            val context = rule.activity
            val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().playlistDao()
            val viewModel = MainViewModel(context, AppSettings(context), dao)
            val nav = rule.activity.showGraphBehindTheGate(viewModel)
            // Waiting for Home first means the graph and its controller exist before navigate is
            // called.
            rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route }
            rule.runOnUiThread { nav()!!.navigate(Screen.Playlists.route) }

            // Add, then the playlist is listed.
            rule.onNodeWithText("Ajouter").performClick()
            input("Nom", "Stand-in")
            input("Adresse ou lien Xtream", server.baseUrl)
            input("Utilisateur", "demo")
            input("Mot de passe", "demo")
            // The first "Ajouter" opened the form. The last one is the form's own confirm button.
            rule.onAllNodesWithText("Ajouter").onLast().performClick()
            rule.waitFor { rule.onAllNodesWithText("Stand-in").fetchSemanticsNodes().isNotEmpty() }

            // Activate: login on the stand-in, then home with its categories.
            rule.onNodeWithText("Activer").performClick()
            // Activation logs in on the local server and returns to Home. The route back to
            // Playlists is then taken again.
            rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route && viewModel.categories.isNotEmpty() }
            rule.runOnUiThread { nav()!!.navigate(Screen.Playlists.route) }

            // Edit with an empty password keeps the stored one.
            rule.onNodeWithContentDescription("Modifier").performClick()
            input("Nom", "Renommée")
            rule.onNodeWithText("Enregistrer").performClick()
            // The DAO flow's first emission is polled until the rename has been written.
            rule.waitFor { runBlocking { dao.getAllPlaylists().first() }.single().name == "Renommée" }
            // The password field was left untouched during the edit, and the stored "demo" must
            // survive it.
            assertEquals("demo", runBlocking { dao.getAllPlaylists().first() }.single().pass)

            // Deactivate ends the session. (Frames held, so the notices stay up to be read.)
            rule.mainClock.autoAdvance = false
            rule.onNodeWithText("Désactiver").performClick()
            // Both the active playlist id and the username must clear, since deactivation ends the
            // whole session.
            rule.waitFor { viewModel.activePlaylistId.value == null && viewModel.username.isEmpty() }
            assertEquals("Playlist désactivée", AppNotice.current.value?.text)

            // The portal cannot be reached here: its failure message shows.
            rule.onNodeWithText("Récupérer du portail").performClick()
            // The portal fetch fails because no portal is reachable, and its network error
            // replaces the earlier notice.
            rule.waitFor { AppNotice.current.value?.text == "Connexion Internet ou DNS indisponible. Essayez un autre réseau." }

            // Frames run again so the delete dialog can animate in.
            rule.mainClock.autoAdvance = true

            // Delete asks first, then the playlist is gone.
            rule.onNodeWithContentDescription("Supprimer").performClick()
            // The last "Supprimer" is the confirmation dialog's button, not the row's icon.
            rule.onAllNodesWithText("Supprimer").onLast().performClick()
            rule.waitFor { runBlocking { dao.getAllPlaylists().first() }.isEmpty() }
            // Both the stored row and the row on screen must go.
            rule.waitFor { rule.onAllNodes(hasText("Renommée")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
