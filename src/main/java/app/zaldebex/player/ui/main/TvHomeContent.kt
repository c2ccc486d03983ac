/*
 * Builds the TV home screen from data and callbacks the caller passes in. A header sits on top and
 * a shortcut row at the bottom. Between them, a left column holds the hero card, up to six channel
 * cards and the group chips, and a fixed-width right column holds three content tiles. The only
 * state written here is showHistory, which the "Continuer" shortcut sets to true. D-pad moves are
 * wired by hand: only the first channel card, the first group chip, the Live TV button and the
 * Films tile attach requesters, and the focus targets below are checked against the same emptiness
 * tests so they point only at requesters that are attached.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.main.TvC.ChannelColors

/** Contenu de l'écran d'accueil TV : en-tête, carte à la une, chaînes,
 *  groupes, vignettes de contenu et rangée de raccourcis. */
@Composable
internal fun TvHomeContent(
    headerTitle: String,
    groups: List<String>,
    onGroupSelected: (String?) -> Unit,
    channels: List<LiveStream>,
    onLiveTv: () -> Unit,
    heroStream: LiveStream?,
    tvHome: TvHomeLive?,
    wgmHome: WgmHomeLive?,
    channelNumbers: Map<Int, Int>,
    onStreamSelected: (LiveStream) -> Unit,
    onMoviesClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onGuideClick: () -> Unit,
    onSearchClick: () -> Unit,
    onPlaylistsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    refreshing: Boolean,
    onRefreshClick: () -> Unit,
    history: List<WatchHistoryItem>,
    seriesHistory: List<WatchHistoryItem>,
    hasHistory: Boolean,
    showHistory: MutableState<Boolean>,
    context: Context,
    navRequester: FocusRequester,
    liveTvRequester: FocusRequester,
    channelRequester: FocusRequester,
    heroRequester: FocusRequester,
    moviesRequester: FocusRequester,
) {
    // Dernier film vu → "Reprendre" sur la vignette Films.
    val lastMovie = history.firstOrNull { it.url.lowercase().contains("/movie/") }
    // Dernier épisode vu → "Reprendre SxxExx" sur Séries.
    val lastEpisode = seriesHistory.firstOrNull {
        // Only an entry with series, season and episode all set qualifies, so the S%02dE%02d text
        // on the Séries tile always has both numbers. Like lastMovie, whose URL test is
        // case-insensitive (".../MOVIE/..." matches), this takes the first match, so it is the
        // latest item only if the lists come newest first.
        it.seriesId != null && it.seasonNumber != null && it.episodeNumber != null
    }
    // Programmes de la chaîne à la une.
    val heroProgram = if (heroStream != null && wgmHome != null)
        // Null whenever either the hero stream or the program helper is missing; otherwise
        // whatever programs(streamId) returns for that stream.
        wgmHome.programs(heroStream.streamId) else null

    // The body row below has weight(1f), so it takes all the height left after the header and the
    // shortcut row.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeBackground)
            .padding(start = 48.dp, top = 26.dp, end = 48.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── En-tête ──
        HomeHeader(headerTitle)

        // ── Corps : gauche (hero + chaînes + groupes) | droite (3 vignettes)
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Colonne gauche
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each callback is remembered with the values it captures as keys, so a new lambda
                // is built only when they change. onWatch falls back to onLiveTv only when there
                // is no hero stream, because onStreamSelected returns Unit and the let is never
                // null otherwise. onInfo and previewUrl do nothing, or give null, unless both the
                // stream and tvHome exist. weight(1f) gives the hero the column height left after
                // the channels and chips.
                HeroCard(
                    stream = heroStream,
                    program = heroProgram,
                    onStreamFeatured = remember(wgmHome) {
                        { id -> wgmHome?.loadFeaturedProgram(id) }
                    },
                    onPreviewLoaded = remember(wgmHome) {
                        { id -> wgmHome?.loadPrograms(id) }
                    },
                    requester = heroRequester,
                    moviesRequester = moviesRequester,
                    onWatch = remember(heroStream, onStreamSelected, onLiveTv) {
                        { heroStream?.let(onStreamSelected) ?: onLiveTv() }
                    },
                    onInfo = remember(heroStream, tvHome) {
                        { heroStream?.let { tvHome?.openCinemaInfo(it) } ?: Unit }
                    },
                    previewUrl = if (heroStream != null && tvHome != null)
                        tvHome.previewUrl(heroStream) else null,
                    modifier = Modifier.weight(1f),
                )

                // ── Chaînes — lecture directe ──
                if (channels.isNotEmpty()) {
                    // The title and channel row appear only for a non-empty list, so
                    // channelRequester is attached only then. This is why the chip focus rule and
                    // firstShortcutFocus check channels before they target it.
                    SectionTitle()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // At most six cards are shown. Colours cycle by index modulo the palette
                        // size: with four colours, index 5 gets colour 1. number is null when
                        // channelNumbers has no entry for the streamId. Only the card at index 0
                        // attaches channelRequester.
                        channels.take(6).forEachIndexed { index, stream ->
                            ChannelCard(
                                stream = stream,
                                number = channelNumbers[stream.streamId],
                                color = ChannelColors[index % ChannelColors.size],
                                modifier = Modifier
                                    .weight(1f)
                                    .then(
                                        if (index == 0) Modifier.focusRequester(channelRequester)
                                        else Modifier
                                    )
                                    .focusProperties(
                                        remember<FocusProperties.() -> Unit>(heroRequester, groups) {
                                            {
                                                // Up from any card goes to the hero. Down is set
                                                // only when groups exist, because navRequester is
                                                // attached only to the first chip.
                                                up = heroRequester
                                                if (groups.isNotEmpty()) down = navRequester
                                                // Gauche = Live TV.
                                                left = liveTvRequester
                                            }
                                        }
                                    ),
                                onClick = remember(onStreamSelected, stream) {
                                    { onStreamSelected(stream) }
                                },
                            )
                        }
                        // Compense si moins de 6 chaînes pour garder les largeurs égales
                        repeat(6 - minOf(channels.size, 6)) {
                            // With 4 channels, 6 - 4 = 2 spacers are added, so each of the 4 cards
                            // still gets one sixth of the row width. With 6 or more channels, no
                            // spacer is added.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }

                // ── Chips de groupes ──
                if (groups.isNotEmpty()) {
                    // The row appears only when groups exist, which is the same test that decides
                    // whether navRequester is attached.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            text = "Vos groupes",
                            color = HomeText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(end = 4.dp),
                        )
                        // weight(1f) gives the chip row all the width left after the label.
                        WholeChipsRow(
                            modifier = Modifier.weight(1f),
                            spacing = 10.dp,
                        ) {
                            // Every chip passes its own group name, so onGroupSelected never gets
                            // null from here. Only the first chip attaches navRequester, the
                            // target of the channel cards' down move and of firstShortcutFocus.
                            groups.forEachIndexed { index, group ->
                                GroupChip(
                                    text = group,
                                    modifier = Modifier
                                        .then(
                                            if (index == 0) Modifier.focusRequester(navRequester)
                                            else Modifier
                                        )
                                        .focusProperties {
                                            // Up goes to the first channel when the channel row is
                                            // shown, or else to the hero. Down from any chip goes
                                            // to the Live TV button.
                                            up = if (channels.isNotEmpty()) channelRequester else heroRequester
                                            down = liveTvRequester
                                        },
                                    onClick = { onGroupSelected(group) },
                                )
                            }
                        }
                    }
                }
            }

            // Colonne droite — Films, Séries, Guide
            Column(
                modifier = Modifier.width(330.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The three tiles each have weight(1f), so they share the column height equally.
                // The subtitle offers to resume the last movie's title when one was found.
                // moviesRequester is attached here and also handed to HeroCard, so the hero can
                // target this tile.
                ContentTile(
                    icon = Icons.Rounded.Movie,
                    title = "Films",
                    subtitle = lastMovie
                        ?.let { "Reprendre : ${it.title}" }
                        ?: "Nouveautés et catégories",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(moviesRequester),
                    onClick = onMoviesClick,
                )
                // %02d pads to at least two digits: season 1, episode 3 gives "Reprendre S01E03".
                // Season 12 gives S12, and values over 99 keep all their digits.
                ContentTile(
                    icon = Icons.Rounded.VideoLibrary,
                    title = "Séries",
                    subtitle = lastEpisode
                        ?.let { "Reprendre S%02dE%02d".format(it.seasonNumber, it.episodeNumber) }
                        ?: "Toutes les séries",
                    modifier = Modifier.weight(1f),
                    onClick = onSeriesClick,
                )
                // Fixed subtitle, with no history lookup, unlike the two tiles above.
                ContentTile(
                    icon = Icons.Rounded.CalendarMonth,
                    title = "Guide & Rattrapage",
                    subtitle = "Programmes · 7 jours passés",
                    modifier = Modifier.weight(1f),
                    onClick = onGuideClick,
                )
            }
        }

        // ── Raccourcis ──
        val firstShortcutFocus = if (groups.isNotEmpty()) navRequester
            else if (channels.isNotEmpty()) channelRequester
            else heroRequester
        // firstShortcutFocus goes to the first chip when groups exist, else to the first channel,
        // else to the hero. For example, with no groups and three channels it is channelRequester.
        // It is passed as the second argument to every shortcut button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only this button attaches liveTvRequester, the target of the channel cards' left
            // move and the chips' down move.
            ShortcutButton(Icons.Rounded.Tv, firstShortcutFocus, "Live TV", onClick = onLiveTv,
                modifier = Modifier.focusRequester(liveTvRequester))
            ShortcutButton(Icons.Rounded.Search, firstShortcutFocus, "Recherche", onClick = onSearchClick)
            // focused depends on hasHistory and the movie/live history only; seriesHistory is not
            // checked. The click sets showHistory to true and never resets it.
            ShortcutButton(Icons.Rounded.History, firstShortcutFocus, "Continuer",
                focused = hasHistory && history.isNotEmpty(),
                onClick = remember { { showHistory.value = true } })
            ShortcutButton(Icons.Rounded.PlaylistPlay, firstShortcutFocus, "Listes", onClick = onPlaylistsClick)
            // While refreshing, the label changes and focused is false. onRefreshClick is still
            // passed either way.
            ShortcutButton(Icons.Rounded.Refresh, firstShortcutFocus,
                if (refreshing) "Actualisation…" else "Actualiser",
                focused = !refreshing, onClick = onRefreshClick)
            ShortcutButton(Icons.Rounded.Settings, firstShortcutFocus, "Réglages", onClick = onSettingsClick)
            // Pousse « Quitter » en bout de rangée.
            Spacer(Modifier.weight(1f))
            // finish() runs only when the context is an Activity; any other context makes the
            // click do nothing. The lambda is rebuilt only when the context changes.
            ShortcutButton(Icons.Rounded.ExitToApp, firstShortcutFocus, "Quitter", onClick = remember(context) {
                { (context as? android.app.Activity)?.finish() }
            })
        }
    }
}
