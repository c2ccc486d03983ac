package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

/** A live, film or series category of an Xtream account (get_*_categories). */
data class Category(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("parent_id") val parentId: Int = 0,
)
