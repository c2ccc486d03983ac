package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/** A film (get_vod_streams). added is the provider's epoch-seconds text. */
data class Movie(
    val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    val rating: String? = null,
    val added: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
)
