/*
 * Checks the quick menu inside the real MainActivity shell, feeding key events to the activity as
 * a remote would. A view model with no settings or playlist store is shown behind the gate. The
 * menu is opened with MENU, two rows are changed and applied with one OK, and the jump bar then
 * navigates away. SleepTimer and QuickMenu are singletons, so tearDown resets both for the tests
 * that follow.
 */
package app.zaldebex.player.ui

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.zaldebex.player.MainActivity
import app.zaldebex.player.waitFor
import app.zaldebex.player.Screen
import app.zaldebex.player.showGraphBehindTheGate
import app.zaldebex.player.utils.SleepTimer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class QuickMenuTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        SleepTimer.set(0)
        QuickMenu.close("test")
    }

    /**
     * Sends the down and up halves on the UI thread, where the activity handles them in its key
     * dispatch, then waits for Compose to settle so the next assertion sees the result.
     */
    private fun press(code: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    @Test
    fun theMenuKeyOpensItInTheShellToSwitchTheEngineToSystemTheSleepTimerTo30MinutesAndJumpToFilms() {
        val model = MainViewModel(RuntimeEnvironment.getApplication(), null, null)
        val nav = rule.activity.showGraphBehindTheGate(model)
        rule.waitFor { nav()?.currentDestination?.route == Screen.Home.route }
        press(KeyEvent.KEYCODE_MENU)
        rule.onNodeWithText("‹ EXOPLAYER ›").assertExists()
        // Right flips the engine row; the two downs reach the sleep timer row, where one right
        // picks 30 minutes.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The count in the hint shows the two changes are only pending; nothing is applied before
        // OK.
        rule.onNodeWithText("OK pour appliquer (2)").assertExists()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("system", model.playerEngine.value)
        assertEquals(30, SleepTimer.minutes)
        rule.onNodeWithText("‹ SYSTÈME ›").assertExists()

        // The jump bar under the rows: Films, OK; the new route closes the menu.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Navigation is asynchronous, so the route is polled before the menu's closed state is
        // checked.
        rule.waitFor { nav()?.currentDestination?.route == Screen.Films.route }
        assertFalse(QuickMenu.isOpen.value)
    }
}
