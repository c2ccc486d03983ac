/*
 * Search screen that renders result lists already filtered by the caller. It owns only the chosen
 * kind, the highlighted row and the field's focus. On first composition the query field takes
 * focus. Whenever the three lists change, the kind jumps to the first one with matches if the
 * current kind is empty, and the highlighted row resets to zero. Rows for the current kind are
 * built as a SearchResult paired with its open action and drawn in a lazy list under the kind
 * chips.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.utils.ItemMappers

/**
 * Global search over the channels, films and series of the active playlist: the query field, one
 * chip per kind, then the matches of the chosen kind. While the catalogue is being indexed a line
 * says so.
 */
@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    channels: List<LiveStream>,
    movies: List<Movie>,
    series: List<Series>,
    isIndexing: Boolean,
    onChannelClick: (LiveStream) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit,
) {
    // This requester is attached to the text field below and is requested once on entry.
    val fieldRequester = remember { FocusRequester() }
    // The kind survives configuration changes and recreation through rememberSaveable, unlike the
    // row index, which starts again at 0.
    val selectedType = rememberSaveable { mutableStateOf("live") }
    val selectedIndex = remember { mutableIntStateOf(0) }
    // Keyed on Unit, this effect runs once per entry into composition. The safe request avoids a
    // throw if the field is not attached yet.
    LaunchedEffect(Unit) {
        fieldRequester.requestFocusSafely()
    }
    // When the chosen kind has no match but another has, the first kind with matches is shown.
    LaunchedEffect(channels, movies, series) {
        // mapOf keeps insertion order, so the fallback tries live, then vod, then series. Example:
        // with vod chosen, 0 films, 3 channels and 5 series, the kind switches to live.
        val counts = mapOf("live" to channels.size, "vod" to movies.size, "series" to series.size)
        // A kind missing from the map yields null, not 0, and is left alone. When every list is
        // empty, the kind also stays unchanged.
        if (counts[selectedType.value] == 0) {
            counts.entries.firstOrNull { it.value > 0 }?.let { selectedType.value = it.key }
        }
        // The index resets even when the kind stays the same, because old row positions no longer
        // match the new lists.
        selectedIndex.intValue = 0
    }
    // Each row is a SearchResult; films are built by the provider line's builder.
    val rows: List<Pair<SearchResult, () -> Unit>> = when (selectedType.value) {
        "vod" -> movies.map { ItemMappers(11).invoke(it) as SearchResult to { onMovieClick(it) } }
        "series" -> series.map {
            // For series rows, the title, year and rating label come from the raw name and rating,
            // and the fourth field is null.
            SearchResult(mediaCleanTitle(it.name), it.cover, mediaYear(it.name), null, mediaRatingLabel(it.rating)) to
                { onSeriesClick(it) }
        }
        else -> channels.map { SearchResult(it.name, it.streamIcon, null, null, null) to { onChannelClick(it) } }
    }
    Column(
        Modifier.fillMaxSize().background(TvC.Background).padding(horizontal = 40.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("RECHERCHE", color = TvC.Text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        // The field is controlled: it shows query and reports edits through onQueryChange. The
        // caller must feed the new text back, or typing has no visible effect.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(fieldRequester)
                .clip(RoundedCornerShape(12.dp))
                .background(TvC.Chip)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            decorationBox = { field ->
                if (query.isEmpty()) Text("Chaîne, film ou série…", color = TvC.Muted, fontSize = 18.sp)
                field()
            },
        )
        // This notice sits between the field and the list, so the layout shifts by one line while
        // indexing runs.
        if (isIndexing) {
            Text("Indexation du catalogue…", color = TvC.Cyan, fontSize = 14.sp)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                // The chips are the list's first item, so they scroll away with long result lists.
                SearchTypeChips(selectedType.value) { type: String -> selectedType.value = type }
            }
            // "No results" needs a non-blank query, zero rows and finished indexing. A blank query
            // or an index still being built therefore shows no false empty message.
            if (query.isNotBlank() && rows.isEmpty() && !isIndexing) {
                item { Text("Aucun résultat", color = TvC.Muted, fontSize = 14.sp) }
            }
            // The highlighted row is the one whose index equals selectedIndex. One callback sets
            // selectedIndex to this row, and the other is the row's open action.
            itemsIndexed(rows) { index, (result, open) ->
                SearchResultRow(
                    result,
                    index == selectedIndex.intValue,
                    Modifier,
                    { selectedIndex.intValue = index },
                    open,
                )
            }
        }
    }
}

/** The kind chips of the search screen: live channels, films, series. */
@Composable
fun SearchTypeChips(selectedType: String, onSelectType: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip order matches the fallback order of the counts map in SearchScreen.
        for (pair in listOf(
            Pair("live", "DIRECT"),
            Pair("vod", "FILMS"),
            Pair("series", "S\u00c9RIES")
        )) {
            val type = pair.first
            val label = pair.second
            // A chip is selected only when its type equals selectedType. A value
            // outside the three types leaves every chip unselected.
            val selected = selectedType == type
            // The click lambda is rebuilt only when onSelectType or the chip's type
            // changes. Otherwise the remembered instance is passed again.
            val onClick = remember(onSelectType, type) { SearchTypeChipClick(onSelectType, type, 2) }
            // The label is a fixed string per type; only the selected flag changes between
            // recompositions.
            FilterChip(selected, onClick, { Text(label) })
        }
    }
}
