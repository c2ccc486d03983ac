/*
 * Hosts the TV guide screen and wires its callbacks to the view model and the navigation
 * controller. Picking a group reloads streams through fetchStreams, and EPG loading goes to
 * loadGuideEpg. Watching and replaying go through playLive and playCatchup. A past day is handed
 * to openCatchup before navigating to the archive route. A live preview URL is offered only while
 * livePreviewEnabled is on.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.channels.ChannelVideoPreview
import app.zaldebex.player.wgmGuideText

/** The zones of the guide grid that take focus in turn. */
enum class GuideZone { GRID, DAYS, HERO, GROUPS }

/** The guide's muted live preview: the live screen's preview player. */
@Composable
fun GuideVideoPreview(url: String) = ChannelVideoPreview(url)

/**
 * The guide route ([app.zaldebex.player.Screen.Guide]): the guide grid over the channels of the
 * chosen live group, their programmes from the full EPG (ended ones and those of the next days),
 * the reminders, live viewing and the replay of past programmes; a past day opens the archive
 * route on that day.
 */
@Composable
fun GuideRoute(viewModel: MainViewModel, navController: NavController) {
    val context = LocalContext.current
    // This uses the view model's settings when present, or else creates settings for this context,
    // remembered per context.
    val settings = remember(context) { viewModel.appSettings ?: AppSettings(context) }
    // The value starts as false until the flow emits, so no preview URL is offered before the
    // setting is read.
    val livePreview by settings.livePreviewEnabled.collectAsState(false)
    // Remembered so the same requester survives recompositions and stays attached to the grid.
    val gridFocus = remember { FocusRequester() }
    TvGuideScreen(
        liveCats = ArrayList(viewModel.categories),
        currentGroupId = viewModel.selectedCategoryId,
        onPick = viewModel::fetchStreams,
        guideChannels = viewModel.streams,
        epgMap = viewModel.guideEpgMap,
        onLoadEpg = viewModel::loadGuideEpg,
        cleanText = { it?.let(::wgmGuideText) },
        previewUrl = { if (livePreview) viewModel.liveStreamUrl(it.streamId) else null },
        onWatch = { playLive(viewModel, navController, it) },
        onToggleReminder = viewModel::toggleReminder,
        // The index is a position in the day list, as the archive route takes it.
        onOpenArchiveDay = { stream, dayIndex ->
            viewModel.openCatchup(stream, dayIndex)
            navController.navigate("catchup")
        },
        isReminderSet = viewModel::hasReminder,
        onPlayCatchup = { stream, program -> playCatchup(viewModel, navController, stream, program) },
        onToggleFavorite = viewModel::toggleFavorite,
        gridFocus = gridFocus,
    )
}
