package app.zaldebex.player.ui.player

import android.net.Uri

/** The player route; [playerRoute] fills it. kind is "live", "movie", "series" or "catchup". */
const val PLAYER_ROUTE = "player?url={url}&title={title}&kind={kind}&streamId={streamId}&categoryId={categoryId}"

/** The route that opens the player on [url]. */
fun playerRoute(url: String, title: String, kind: String, streamId: Int = 0, categoryId: String? = null): String =
    "player?url=${Uri.encode(url)}&title=${Uri.encode(title)}&kind=$kind&streamId=$streamId" +
        "&categoryId=${Uri.encode(categoryId.orEmpty())}"
