/*
 * One search hit: a title plus optional poster, year, quality and rating strings.
 */
package app.zaldebex.player.ui.vod

data class SearchResult(
    val title: String,
    val poster: String?,
    val year: String?,
    val quality: String?,
    val rating: String?
)
