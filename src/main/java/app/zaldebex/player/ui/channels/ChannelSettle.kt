/*
 * Turns digits typed on the remote into a channel. Each function returns on blank input, waits
 * 1200 ms, then reads and clears the typed text and takes the first stream whose num matches.
 * settleChannelByNumber hands the match to openChannelOnce, settleBrowserChannelByNumber goes
 * through tvLiveBrowserOpen, and settleChannelOpening applies the in-flight and already-opened
 * checks itself. ChannelScreen runs settleChannelByNumber in an effect keyed on the typed text, so
 * each new digit cancels the wait.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.runtime.MutableState
import app.zaldebex.player.data.model.LiveStream
import kotlinx.coroutines.delay

/**
 * After the typing pause, settle on the channel whose `num` matches what was typed and hand it to
 * the screen's open routine. Numbers with no matching channel are ignored; blank input is a no-op.
 */
suspend fun settleChannelByNumber(
    streams: List<LiveStream>,
    typed: MutableState<String>,
    onChannel: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    openInFlight: MutableState<Boolean>,
    lastConfirmedTune: MutableState<LiveStream?>,
) {
    if (typed.value.isBlank()) return
    // The number is read only after the pause, so digits typed while waiting become part of it.
    delay(1200L)
    // Text that isn't a whole Int, such as one too long for Int, becomes null here.
    val number = typed.value.toIntOrNull()
    // Cleared before the lookup, so the next digit starts a new number even when this one matches
    // nothing.
    typed.value = ""
    // For example, "12" reads as 12 and selects the first stream with num 12.
    streams.firstOrNull { it.num == number }?.let { stream ->
        openChannelOnce(onChannel, onOpenChannel, openInFlight, lastConfirmedTune, stream)
    }
}

/**
 * After the typing pause, settle on the channel for the typed number and, if it isn't already the
 * last settled stream, open it via [onOpenChannel].
 *
 * Numbers with no matching channel are ignored; blank input is a no-op. Nothing happens while
 * [openInFlight] is set; re-submitting the settled stream's number doesn't open it again.
 */
suspend fun settleChannelOpening(
    streams: List<LiveStream>,
    typed: MutableState<String>,
    onChannel: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    openInFlight: MutableState<Boolean>,
    lastConfirmedTune: MutableState<LiveStream?>,
) {
    if (typed.value.isBlank()) return
    delay(1200L)
    val number = typed.value.toIntOrNull()
    typed.value = ""
    // With duplicate numbers the first stream in list order is chosen.
    val target = streams.firstOrNull { it.num == number } ?: return
    // The in-flight check comes after typed is cleared, so a blocked settle still discards the
    // number.
    if (openInFlight.value) return
    // This function sets the flag but never clears it, so later settles stop at the check above
    // until something else resets it.
    openInFlight.value = true
    // Matching is by streamId, so typing the already settled channel's number skips reopening but
    // still reaches onChannel below.
    if (lastConfirmedTune.value?.streamId != target.streamId) {
        lastConfirmedTune.value = target
        onOpenChannel(target)
    }
    onChannel(target)
}

/**
 * Browser analogue of [settleChannelByNumber]: after the typing pause, hand the channel for the
 * typed number to the live browser's open routine. Numbers with no matching channel are ignored;
 * blank input is a no-op.
 */
suspend fun settleBrowserChannelByNumber(
    streams: List<LiveStream>,
    typed: MutableState<String>,
    onChannel: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    openInFlight: MutableState<Boolean>,
    lastConfirmedTune: MutableState<LiveStream?>,
) {
    if (typed.value.isBlank()) return
    // Same 1200 ms pause as the live screen's settle, so both behave alike when typing.
    delay(1200L)
    val number = typed.value.toIntOrNull()
    typed.value = ""
    streams.firstOrNull { it.num == number }?.let { stream ->
        tvLiveBrowserOpen(onChannel, onOpenChannel, openInFlight, lastConfirmedTune, stream)
    }
}
