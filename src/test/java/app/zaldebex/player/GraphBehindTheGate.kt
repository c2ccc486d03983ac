/*
 * Test helpers. One composes AppNavigationContent straight into an activity with a granted trial
 * and no licence, bypassing the activation gate. The other spins Robolectric's main looper and
 * Compose frames until a condition holds. Tests call showGraphBehindTheGate, then waitFor on the
 * returned controller's route before navigating.
 */
package app.zaldebex.player

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.theme.ZaldeBexTheme
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.TrialAccess
import org.robolectric.Shadows.shadowOf

/**
 * Composes the navigation graph in this activity as AppNavigation does once a running trial grants
 * access; the result gives the graph's controller once it is composed.
 */
fun MainActivity.showGraphBehindTheGate(viewModel: MainViewModel): () -> NavHostController? {
    var nav: NavHostController? = null
    setContent {
        // The controller escapes composition through `nav`. The returned lambda reads it later and
        // gives null until the first composition has run.
        val controller = rememberNavController().also { nav = it }
        ZaldeBexTheme {
            AppNavigationContent(
                controller, viewModel, this, this, ActivationManager(this),
                remember { mutableStateOf(LicenseAccess(false, null)) },
                remember { mutableStateOf(TrialAccess(true, 1, System.currentTimeMillis() + 86_400_000L)) }
            )
        }
    }
    return { nav }
}

/** Runs the main looper (the view model's coroutines) and the frames until [condition] holds. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    // A fixed 15-second deadline. The check throws "timed out" instead of hanging the test run.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // View-model coroutines post to the paused Robolectric main looper, so it is idled by hand
        // on each pass, then Compose is let to settle.
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        Thread.sleep(10)
    }
}
