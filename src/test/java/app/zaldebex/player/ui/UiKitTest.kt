/*
 * Exercises the shared UI kit pieces in isolation with a bare Compose rule on a 1280×720 dp
 * screen: the confirm dialog, the D-pad zone modifier, the info sheet, and the Glide request
 * options used by the showcase copies. Each test sets its own content, drives it by click or key
 * input, and checks both the rendered text and the callbacks the test passed in.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.tvZone
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.request.RequestOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class UiKitTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun confirmDialogShowsTitleBodyActionsAndConfirms() {
        var confirmed = 0
        var dismissed = 0
        rule.setContent {
            // Each callback counts its calls, so the test can tell a confirm from a dismiss.
            WgmConfirmDialog("Supprimer ?", { confirmed++ }, { dismissed++ }, "La playlist sera supprimée.", true)
        }
        rule.onNodeWithText("Supprimer ?").assertIsDisplayed()
        rule.onNodeWithText("La playlist sera supprimée.").assertIsDisplayed()
        rule.onNodeWithText("Annuler").assertIsDisplayed()
        rule.onNodeWithText("Confirmer").performClick()
        assertEquals(1, confirmed)
        // Confirming must not also fire dismiss; a dialog that closed itself through the dismiss
        // callback would fail here.
        assertEquals(0, dismissed)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun tvZoneMovesOnDpadAndConfirmsOnOk() {
        // Held as Compose state so the row text recomposes after every move.
        var index by mutableIntStateOf(0)
        var confirmedAt = -1
        rule.setContent {
            val requester = remember { FocusRequester() }
            val latch = remember { ConfirmLatch() }
            Box(
                Modifier.size(200.dp).testTag("zone").tvZone(requester, latch, {}, onConfirm = { confirmedAt = index }) { key, _ ->
                    when (key) {
                        Key.DirectionRight -> { index++; true }
                        Key.DirectionLeft -> { index--; true }
                        else -> false
                    }
                },
            ) { Text("Rangée $index") }
            // Without focus, the zone gets no key events; the request runs once after the first
            // composition.
            LaunchedEffect(Unit) { requester.requestFocus() }
        }
        rule.onNodeWithTag("zone").performKeyInput {
            pressKey(Key.DirectionRight)
            pressKey(Key.DirectionRight)
            pressKey(Key.DirectionLeft)
            pressKey(Key.DirectionCenter)
        }
        // Two rights and one left give 0 + 1 + 1 − 1 = 1, so both the text and the value seen by
        // onConfirm are 1.
        rule.onNodeWithText("Rangée 1").assertIsDisplayed()
        assertEquals(1, confirmedAt)
    }

    @Test
    fun infoSheetShowsLinesAndClosesOnItsButton() {
        var open by mutableStateOf(true)
        rule.setContent {
            if (open) {
                // The sheet exists only while open is true. Its close lambda clears the flag, so
                // the sheet leaving composition proves the button called it.
                WgmInfoSheet(
                    "France 2", { open = false }, subtitle = "Journal", isLive = true, progress = 0.4f,
                    infoLines = listOf(InfoLine("Image", "1920 × 1080"), InfoLine("Lecteur", "ExoPlayer")),
                )
            }
        }
        // Setting isLive makes the sheet show the live badge.
        rule.onNodeWithText("EN DIRECT").assertIsDisplayed()
        rule.onNodeWithText("1920 × 1080").assertIsDisplayed()
        rule.onNodeWithText("ExoPlayer").assertIsDisplayed()
        rule.onNodeWithText("Fermer").performClick()
        rule.waitForIdle()
        assertTrue(!open)
        rule.onNodeWithText("Fermer").assertDoesNotExist()
    }

    @Test
    fun showcaseImageOptionsAreCappedAt960() {
        val options = mutableListOf<RequestOptions>()
        rule.setContent {
            // The two showcase copies ask for these (TvShowcaseBrowserBody).
            options += (SharedComposableBodies(8) as @Composable () -> RequestOptions)()
            options += (SharedComposableBodies(11) as @Composable () -> RequestOptions)()
        }
        rule.waitForIdle()
        // RequestOptions compares by value, so equality means both copies ask for the same
        // settings.
        assertEquals(options[0], options[1])
        with(options[0]) {
            // Loads are sized to 960 by 960, cached on disk as both source and transformed images,
            // decoded as ARGB_8888, and downsampled with fit-center.
            assertEquals(960 to 960, overrideWidth to overrideHeight)
            assertEquals(DiskCacheStrategy.ALL, diskCacheStrategy)
            assertEquals(DecodeFormat.PREFER_ARGB_8888, this.options.get(Downsampler.DECODE_FORMAT))
            assertEquals(DownsampleStrategy.FIT_CENTER, this.options.get(DownsampleStrategy.OPTION))
        }
    }
}
