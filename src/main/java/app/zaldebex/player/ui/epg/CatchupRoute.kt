/*
 * Navigation into the player for catch-up and live playback, and the archive route itself. Both
 * play helpers ask the view model for a URL, then navigate to playerRoute with a title, a kind
 * string, the stream id and its category. CatchupRoute loads the archive channels and resolves the
 * selected stream. It wires TvCatchupBrowser's callbacks back to the view model's catch-up state
 * and to these helpers.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.player.playerRoute

/** Plays a past programme of [stream] through the account's timeshift URL in the player route. */
fun playCatchup(viewModel: MainViewModel, navController: NavController, stream: LiveStream, program: EpgProgram) {
    // A null URL returns without navigating, so the screen stays where it is.
    val url = viewModel.catchupUrl(stream.streamId, program) ?: return
    // A blank programme title falls back to the channel name.
    navController.navigate(playerRoute(url, program.title.ifBlank { stream.name }, "catchup", stream.streamId, stream.categoryId))
}

/** Plays [stream] live in the player route. */
fun playLive(viewModel: MainViewModel, navController: NavController, stream: LiveStream) {
    // As with catch-up, a null URL leaves navigation untouched.
    val url = viewModel.liveStreamUrl(stream.streamId) ?: return
    navController.navigate(playerRoute(url, stream.name, "live", stream.streamId, stream.categoryId))
}

/**
 * The archive route ("catchup"): the catch-up browser over the channels that keep an archive, on the
 * channel, day and programme the view model was opened on.
 */
@Composable
fun CatchupRoute(viewModel: MainViewModel, navController: NavController) {
    // Keyed on Unit, the load runs once each time the route enters composition.
    LaunchedEffect(Unit) { viewModel.loadCatchupStreams() }
    val selectedId = viewModel.catchupStreamId
    // The id is looked up in the archive channels first, then in the current group's streams. If
    // neither matches, stream is null, archiveAvailable is false, and the replay, live and
    // reminder callbacks do nothing.
    val stream = viewModel.catchupStreams.firstOrNull { it.streamId == selectedId }
        ?: viewModel.streams.firstOrNull { it.streamId == selectedId }
    TvCatchupBrowser(
        channelName = stream?.name,
        channelIcon = stream?.streamIcon,
        programs = viewModel.catchupPrograms,
        catchupMode = true,
        archiveAvailable = (stream?.tvArchive ?: 0) > 0,
        // A programme that cannot be replayed: an upcoming one gets its reminder set or cleared.
        onRecord = { program ->
            val start = program.startTimestamp?.toLongOrNull() ?: 0L
            if (stream != null && start > System.currentTimeMillis() / 1000L) viewModel.toggleReminder(stream, program)
        },
        categories = viewModel.categories,
        streams = viewModel.catchupStreams,
        selectedStreamId = selectedId,
        onSelectStream = viewModel::selectCatchupStream,
        initialProgramStart = viewModel.catchupProgramStart,
        initialDay = viewModel.catchupDay,
        onProgramSelected = { _, day -> viewModel.catchupDay = day },
        onDayChange = { viewModel.catchupDay = it },
        detailTextFor = { it.description },
        onPlay = { program -> if (stream != null) playCatchup(viewModel, navController, stream, program) },
        onWatchLive = { if (stream != null) playLive(viewModel, navController, stream) },
    )
}
