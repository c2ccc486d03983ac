package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/** Film details (get_vod_info): the info block and the list entry it belongs to. */
data class MovieInfo(
    val info: MovieDetails? = null,
    @SerializedName("movie_data") val movieData: MovieData? = null,
)

data class MovieDetails(
    val name: String? = null,
    @SerializedName("movie_image") val movieImage: String? = null,
    val genre: String? = null,
    @SerializedName("releasedate") val releaseDate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val plot: String? = null,
    val director: String? = null,
    val cast: String? = null,
)

data class MovieData(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String? = null,
    val rating: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
)
