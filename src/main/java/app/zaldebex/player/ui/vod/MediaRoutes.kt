package app.zaldebex.player.ui.vod

/** The film page, opened on the view model's selected film. */
const val MOVIE_DETAIL_ROUTE = "movie_detail"

/** The series page, opened on the view model's selected series. */
const val SERIES_DETAIL_ROUTE = "series_detail"

/** The global search. */
const val SEARCH_ROUTE = "search"
