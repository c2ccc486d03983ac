package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/**
 * One guide entry (get_short_epg / get_simple_data_table). The timestamps are epoch seconds as
 * text; start and end are the provider's own date strings.
 */
data class EpgProgram(
    val title: String = "",
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: String? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: String? = null,
)
