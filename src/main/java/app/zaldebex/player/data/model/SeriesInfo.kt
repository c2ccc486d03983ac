package app.zaldebex.player.data.model

/** Series details (get_series_info): episodes keyed by season number as text. */
data class SeriesInfo(
    val info: Series? = null,
    val episodes: Map<String, List<Episode>> = emptyMap(),
)
