package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/** A series (get_series); also the info block of get_series_info. */
data class Series(
    @SerializedName("series_id") val seriesId: Int = 0,
    val name: String = "",
    val cover: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null,
)
