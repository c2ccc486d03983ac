/*
 * Runs the app's start under Robolectric with native graphics, as a tool rather than a test. It
 * holds the first frame and prints the texts of the semantics tree. It then lets time run,
 * printing each change, and presses the keys from -Dstart.keys. It can write a PNG of the window
 * to -Dstart.screenshot. The settle and screenTexts helpers in the companion are also used by
 * ShellStartTest.
 */
package app.zaldebex.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric: launches MainActivity (with ZaldebexApplication), prints what the
 * screen shows (the texts of the semantics tree) as it changes, presses the keys of -Dstart.keys
 * (Android key codes or names, comma-separated, e.g. "DPAD_DOWN,ENTER,BACK") and writes a
 * screenshot to -Dstart.screenshot when given. Not a test: run it by name,
 *   mvn -B -o test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * or through [main] on the test class path.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    // Drives the frames of every composition, so the first frame can be held.
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Holding frames before launch makes the first printed screen the very first frame.
        rule.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = screenTexts(activity)
        println("== screen\n" + shown.joinToString("\n"))
        rule.mainClock.autoAdvance = true
        // -Dstart.waitMs sets how long startup may run, 4000 ms by default.
        shown = settle(rule, activity, shown, System.getProperty("start.waitMs", "4000").toLong())
        // Entries are trimmed, and empty ones are skipped. A number is used as a key code as is,
        // and a name like "ENTER" is looked up as "KEYCODE_ENTER".
        System.getProperty("start.keys").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { key ->
            val code = key.toIntOrNull() ?: KeyEvent.keyCodeFromString("KEYCODE_$key")
            println("== key $key")
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // Each key press settles for 2 seconds from an empty list, so the screen after every
            // key is printed even when unchanged.
            shown = settle(rule, activity, emptyList(), 2000)
        }
        System.getProperty("start.screenshot")?.let { path ->
            val view = activity.window.decorView
            // Sizes are raised to at least 1 because a bitmap cannot be created with a zero width
            // or height, as with a window not yet laid out.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot $path")
        }
    }

    companion object {
        /** Runs the start outside Maven's test phase: java -cp <test class path> app.zaldebex.player.StartLauncher */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 only when the run succeeded, so scripts can test it.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }

        /** Runs the main looper for up to [waitMs], printing the screen each time its texts change. */
        fun settle(rule: ComposeTestRule, activity: MainActivity, before: List<String>, waitMs: Long): List<String> {
            var shown = before
            val end = System.currentTimeMillis() + waitMs
            // Always runs the full waitMs, even once the screen is stable. The result is whatever
            // shows at the deadline.
            while (System.currentTimeMillis() < end) {
                // Lets pending recompositions and main-looper work finish before the tree is read.
                rule.waitForIdle()
                Thread.sleep(20)
                val now = screenTexts(activity)
                if (now != shown) {
                    shown = now
                    println("== screen\n" + now.joinToString("\n"))
                }
            }
            return shown
        }

        /** The texts, editable texts, descriptions and progress indicators of the screen, in tree order. */
        fun screenTexts(activity: MainActivity): List<String> {
            val root = findRoot(activity.window.decorView) ?: return emptyList()
            val out = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                val config = node.config
                // Marks each kind apart in the output: descriptions in square brackets, editable
                // content in angle brackets, and "(progress)" for any progress indicator.
                config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
                config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                config.getOrNull(SemanticsProperties.EditableText)?.let { out += "<${it.text}>" }
                if (config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null) out += "(progress)"
                node.children.forEach(::walk)
            }
            // The unmerged tree lists texts inside merged buttons too, each on its own line.
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }

        /**
         * Depth-first search for the first Compose root view under the window. It gives null, and
         * so an empty screen, when none is attached.
         */
        private fun findRoot(view: View): ViewRootForTest? = when (view) {
            is ViewRootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
            else -> null
        }
    }
}
