package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.SeriesInfo

/** Season numbers of a series info, in order. */
fun seriesSeasons(info: SeriesInfo?): List<Int> =
    info?.episodes?.keys?.mapNotNull { it.toIntOrNull() }?.sorted().orEmpty()

/** The episodes of one season, by episode number. */
fun seasonEpisodes(info: SeriesInfo?, season: Int): List<Episode> =
    info?.episodes?.get(season.toString()).orEmpty().sortedBy { it.episodeNum ?: Int.MAX_VALUE }
