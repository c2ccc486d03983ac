package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/** An episode of get_series_info; id is the stream id used in the series URL. */
data class Episode(
    val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int? = null,
    val title: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    val season: Int? = null,
    val info: EpisodeInfo? = null,
)

data class EpisodeInfo(
    @SerializedName("movie_image") val movieImage: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    @SerializedName("duration_secs") val durationSecs: Int? = null,
)
