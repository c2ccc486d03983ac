package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/** A live channel (get_live_streams). tvArchive > 0 means catch-up is available. */
data class LiveStream(
    val num: Int? = null,
    val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("tv_archive") val tvArchive: Int? = null,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Int? = null,
)
