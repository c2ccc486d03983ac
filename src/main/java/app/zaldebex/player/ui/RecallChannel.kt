/*
 * Data holder for one channel: stream id, title, optional image, source, category.
 */
package app.zaldebex.player.ui

data class RecallChannel(
    val streamId: Int,
    val title: String,
    val imageUrl: String?,
    val directSource: String?,
    val categoryId: String?
)
