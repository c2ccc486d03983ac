/*
 * Composes PlayerScreen against an XtreamStandIn server and checks what it requests, draws and
 * records for live channels and films. login waits for both the login callback and the live list;
 * play composes the screen for one url; the wait helpers move the compose clock and the
 * Robolectric looper together in 250 ms steps, so timers, retry delays and player callbacks fire
 * while a test waits. Assertions read the server's request log, the view model and the
 * ProviderLine block.
 */
package app.zaldebex.player.ui.player

import android.os.Looper
import java.time.Duration
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.utils.ProviderLine
import app.zaldebex.player.utils.ProviderStreamGate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.xtream.XtreamStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class PlayerScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Each test instance starts its own server; tearDown closes it after every test.
     */
    private val server = XtreamStandIn().start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * No playlist DAO is passed, only the settings.
     */
    private val viewModel = MainViewModel(context, AppSettings(context), null)

    @Before
    fun setUp() {
        // The gate keeps the last release on the device clock, which starts again with each test.
        ProviderStreamGate.streamClosed()
    }

    @After
    fun tearDown() = server.close()

    /** Logs in on the stand-in; category 1 (101, 102, 103) is then the live list. */
    private fun login(user: String = "demo", password: String = "demo") {
        var ok = false
        viewModel.login("Stand-in", server.baseUrl, user, password, null, null) { success, _ -> ok = success }
        val end = System.currentTimeMillis() + 15_000
        // Success alone is not enough: the loop also waits until the live streams are loaded,
        // since liveStreamUrl and zapping need them.
        while (!ok || viewModel.streams.isEmpty()) {
            check(System.currentTimeMillis() < end) { "login timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun play(url: String, kind: String, streamId: Int = 0) {
        // Composes the player for one url with the fixed title Titre; the final callback does
        // nothing.
        rule.setContent { PlayerScreen(viewModel, url, "Titre", kind, streamId, "1") {} }
    }

    /** Waits with the device and compose clocks moving, so the player's timed work, the retry delays and callbacks run. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(60_000) {
        rule.mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        condition()
    }

    /**
     * Matches substrings, so text inside a longer label counts.
     */
    private fun waitForText(text: String) =
        waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * server.requests holds request paths, so a path appears once the player has opened that
     * stream.
     */
    private fun waitForRequest(path: String) = waitFor { path in server.requests }

    @Test
    fun liveChannelPlaysItsStreamAndChannelUpZapsToTheNext() {
        login()
        // Stream 101 with the ts extension maps to the path /live/demo/demo/101.ts waited for
        // below.
        play(viewModel.liveStreamUrl(101, "ts")!!, "live", 101)
        waitForRequest("/live/demo/demo/101.ts")
        // 102 follows 101 in category 1, so channel up must open 102's stream and record it as the
        // selected live stream.
        rule.onNodeWithTag("player").performKeyInput { pressKey(Key.ChannelUp) }
        waitForRequest("/live/demo/demo/102.ts")
        assertEquals(102, viewModel.selectedLiveStreamId)
    }

    @Test
    fun liveBandShowsTheNeighbouringChannels() {
        login()
        play(viewModel.liveStreamUrl(102, "ts")!!, "live", 102)
        // Right on a live channel brings up the band whose hint is ◀ ▶ chaîne.
        rule.onNodeWithTag("player").performKeyInput { pressKey(Key.DirectionRight) }
        waitForText("◀ ▶ chaîne")
        // 102 is the second of three channels in the category, hence 2 / 3 alongside the names
        // around it.
        for (text in listOf("FR | Informations", "FR | Sport", "Info Continue", "Info Régions", "Monde 24", "2 / 3")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun providerAnswering429BlocksTheLine() {
        // Its own account: the block lasts a day and would stop the other tests' streams.
        login("essai", "essai24")
        // Stream 302 on the essai account is the one whose provider answer is 429.
        val url = viewModel.liveStreamUrl(302, "ts")!!
        play(url, "live", 302)
        waitForText("Le fournisseur a bloqué cette ligne")
        // A 429 must leave a block time recorded against this url.
        assertNotNull(ProviderLine.blockedUntilForUrl(url))
    }

    @Test
    fun busyProviderIsRetriedTwiceThenReported() {
        login()
        // Stream 402 is the one the server reports as busy.
        play(viewModel.liveStreamUrl(402, "ts")!!, "live", 402)
        waitForText("Connexion déjà utilisée")
        // Three requests for the same path are the first attempt plus two retries before the
        // message is shown.
        assertEquals(3, server.requests.count { it == "/live/demo/demo/402.ts" })
    }

    @Test
    fun filmResumesAtItsSavedPosition() {
        login()
        val url = "${server.baseUrl}/movie/demo/demo/5001.mp4"
        // 61 000 ms is 1 minute 1 second, drawn as 01:01 once playback resumes there; saved before
        // play so the player finds it.
        runBlocking { viewModel.appSettings!!.saveWatchProgress(WatchHistoryItem(url, "Film", positionMs = 61_000, durationMs = 120_000)) }
        play(url, "movie")
        // Centre makes the player draw the position text that the next line waits for.
        rule.onNodeWithTag("player").performKeyInput { pressKey(Key.DirectionCenter) }
        waitForText("01:01")
    }

    @Test
    fun hlsLiveChannelReachesThePlayingState() {
        login()
        play(viewModel.liveStreamUrl(101, "m3u8")!!, "live", 101)
        waitForRequest("/live/demo/demo/101.m3u8")
        // The spinner shows until ExoPlayer plays.
        waitFor { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Reaching the playing state must not draw the error view.
        rule.onNodeWithTag("player_error").assertDoesNotExist()
    }

    @Test
    fun liveTracksDialogOpensOnItsFirstTrackAndCloses() {
        login()
        play(viewModel.liveStreamUrl(101, "ts")!!, "live", 101)
        waitForRequest("/live/demo/demo/101.ts")
        // Centre brings up the controls; the Pistes button is clicked once its label appears.
        rule.onNodeWithTag("player").performKeyInput { pressKey(Key.DirectionCenter) }
        waitForText("Pistes")
        rule.onNodeWithContentDescription("Pistes").performClick()
        waitForText("Pistes audio")
        // Focus moves into the dialog asynchronously, so the test waits for a focused node inside
        // it before reading its text.
        waitFor { rule.onAllNodes(isFocused() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The focused entry is the first audio track, labelled by its MIME type.
        rule.onNode(isFocused() and hasAnyAncestor(isDialog())).assertTextEquals("audio/mp4a-latm")
        rule.onNode(hasText("Fermer") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        // Fermer must remove the dialog entirely, not only move focus.
        rule.onNode(isDialog()).assertDoesNotExist()
    }
}
