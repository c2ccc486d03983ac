/*
 * Describes, through functions over an item type, how a browser screen labels, pictures and acts
 * on each item. From them it derives the hero content for the item under the cursor. Callers
 * supply every function except isFavorite and plotOf, which default to false and null.
 */
package app.zaldebex.player.ui.vod

/**
 * What a media browser needs to know about its items: how to label, picture and act on one.
 * Films pass isSeries = false, series true (series put their item row above the chips).
 */
class MediaBrowserSpec<T>(
    val subtitleOf: (T) -> String?,
    val titleOf: (T) -> String,
    val imageOf: (T) -> String?,
    val progressOf: (T) -> Float?,
    val isSeries: Boolean,
    val onToggleFavorite: (T) -> Unit,
    val onPlay: (T) -> Unit,
    val secondaryLabel: String?,
    val twoLineTitles: Boolean,
    val isFavorite: (T) -> Boolean = { false },
    val plotOf: (T) -> String? = { null },
) {
    // The hero shows the title, picture, subtitle and plot of the item under the cursor; a started
    // item offers to resume.
    val showcaseOf: (T) -> MediaShowcase = { item ->
        val progress = progressOf(item)
        MediaShowcase(
            title = titleOf(item),
            image = imageOf(item),
            kicker = null,
            meta = subtitleOf(item),
            accent = null,
            plot = plotOf(item),
            primaryLabel = if (progress != null && progress > 0.01f) "Reprendre" else "Regarder",
        )
    }
}

/**
 * Hero content for one item. showcaseOf always leaves kicker and accent null and sets primaryLabel
 * to "Reprendre" only above 1% progress, so 0.005 still reads "Regarder".
 */
data class MediaShowcase(
    val title: String,
    val image: String?,
    val kicker: String?,
    val meta: String?,
    val accent: String?,
    val plot: String?,
    val primaryLabel: String,
)

/** One title of the row, as the focus effect sees it while titles load. */
data class ShowcaseEntry(val key: Any, val title: String)
