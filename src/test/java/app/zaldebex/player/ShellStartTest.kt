/*
 * Starts MainActivity under Robolectric with no prepared state. It checks that the first held
 * frame is only a progress indicator. It then checks that the activation screen follows, with both
 * the licence and trial checks failing on the network. Screen texts come from StartLauncher's
 * helpers.
 */
package app.zaldebex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp-land")
class ShellStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val dnsFailure = "Connexion Internet ou DNS indisponible. Essayez un autre réseau."

    @Test
    fun startShowsStartupThenActivationWithCheckFailures() {
        // Frames are held so the very first frame can be read before startup moves on.
        rule.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("(progress)"), StartLauncher.screenTexts(activity))
        rule.mainClock.autoAdvance = true
        // Settling from an empty list prints every screen seen over the 3 seconds, and returns the
        // last one.
        val shown = StartLauncher.settle(rule, activity, emptyList(), 3000)
        assertTrue(shown.toString(), "Activation" in shown && "Vérifier la licence" in shown)
        // The licence and the trial check both end in the unreachable host's message.
        assertEquals(shown.toString(), 2, shown.count { it == dnsFailure })
    }

}
