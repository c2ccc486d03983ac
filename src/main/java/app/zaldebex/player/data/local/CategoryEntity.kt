package app.zaldebex.player.data.local

/**
 * Omitting order gives 0, so such categories share one order value.
 */
data class CategoryEntity(
    val categoryId: String,
    val playlistId: Int,
    val type: String,
    val categoryName: String,
    val parentId: Int,
    val order: Int = 0
)
