/*
 * Draws a fixed-height zapping band pinned to the bottom of the enclosing Box, in three rows:
 * group chips with an "n / total" position label, one card per visible channel, and a key legend.
 * Channel data is read by index from parallel sources: the names list, the favorites list and the
 * optional guide lookups, all indexed by the values in visibleIndices. Each of those indices must
 * be valid for channelNames. Because nowMs.longValue is read while composing, every tick of that
 * state recomposes the cards with the new time in seconds.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.main.WholeChipsRow

import java.text.SimpleDateFormat

/**
 * Bottom IPTV zapping band. Params: selected group index, channel names, current
 * channel index, group names, visible channel indices, loading flag, favorites,
 * [WgmChannelGuide], clock [SimpleDateFormat], and ticking `nowMs` state.
 */
@Composable
internal fun BoxScope.LiveChannelBand(
    selectedIndex: Int,
    channelNames: List<String>,
    currentIndex: Int,
    groupNames: List<String>,
    visibleIndices: List<Int>,
    isLoading: Boolean,
    favorites: List<Boolean?>,
    guide: WgmChannelGuide?,
    timeFormat: SimpleDateFormat,
    nowMs: MutableLongState,
) {
    // The band is 330 dp tall; the header is 34 dp and the legend sizes to its text, so the
    // weighted body row takes whatever height is left.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(330.dp)
            .background(TvC.Background.copy(alpha = 0.92f), RectangleShape)
            .padding(start = 40.dp, top = 20.dp, end = 40.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header: group chips and the current channel position
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Starts the chip row two groups before the selected one, clamped at 0: selected 5
            // gives offset 3, while selected 0 or 1 gives 0.
            val groupVisOffset = maxOf(selectedIndex - 2, 0)
            // The chip row is weighted with fill, so it takes all header width not used by the
            // spacer and the position label.
            WholeChipsRow(
                Modifier.weight(1.0f, true),
                8.dp,
                groupVisOffset,
                selectedIndex,
            ) {
                // Every group gets a chip, so the selected one is the chip at position
                // selectedIndex among the emitted children.
                groupNames.forEachIndexed { gi, name ->
                    ChipButton(name, gi == selectedIndex)
                }
            }
            Spacer(Modifier.width(16.dp))
            // With no channels, the position label is omitted rather than showing "1 / 0".
            if (channelNames.isNotEmpty()) {
                // A currentIndex of -1 or lower still reads as 1; index 0 of 12 channels shows "1
                // / 12".
                val chNumLabel = "${maxOf(currentIndex + 1, 1)} / ${channelNames.size}"
                Text(chNumLabel, color = TvC.Muted, fontSize = 13.sp)
            }
        }

        // Body: channel cards, or a loading / empty placeholder
        Row(
            modifier = Modifier.fillMaxWidth().weight(1.0f, true),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty list shows the spinner while loading and the empty-group message otherwise,
            // so no cards or spacers are laid out.
            if (channelNames.isEmpty()) {
                // Filling the whole body row centres the spinner or the message in the band.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (isLoading) {
                        CircularProgressIndicator(color = TvC.Cyan)
                    } else {
                        Text("Aucune chaîne dans ce groupe", color = TvC.Muted, fontSize = 15.sp)
                    }
                }
            } else {
                // Cards follow the order of visibleIndices, not channel order. An index outside
                // channelNames throws at the lookup below.
                visibleIndices.forEach { channelIdx ->
                    val name = channelNames[channelIdx]
                    // A missing entry, whether the list is too short or the value is null, counts
                    // as not favorite.
                    val fav = favorites.getOrNull(channelIdx) == true
                    // At most one card is highlighted, and none when currentIndex is not among the
                    // visible indices.
                    val isSelected = channelIdx == currentIndex
                    // With no guide, programs, icon and number are all null for every card.
                    val programs = guide?.programs?.invoke(channelIdx)
                    val icon = guide?.icon?.invoke(channelIdx)
                    val num = guide?.number?.invoke(channelIdx)
                    // Keyed on guide, so the same lambda instance is reused across the
                    // recompositions driven by nowMs ticks and is rebuilt only when the guide
                    // object changes.
                    val titleOf = remember(guide) {
                        { title: String? -> guide?.displayTitle(title) ?: title }
                    }
                    // Time is passed in whole seconds: nowMs 90_500 gives 90. Cards that differ
                    // only in milliseconds therefore get the same value.
                    BandCard(
                        channelIdx,
                        name,
                        fav,
                        isSelected,
                        programs,
                        icon,
                        num,
                        titleOf,
                        nowMs.longValue / 1000L,
                        timeFormat,
                        Modifier.weight(1.0f, true),
                    )
                }
                // Pad with empty slots so cards keep the width of a five-card row
                val skipped = 5 - visibleIndices.size
                // With more than five visible cards, skipped is negative and the range is empty,
                // so no spacers are added; three cards get two spacers.
                for (si in 0 until skipped) {
                    // Spacers share the same weight as cards, so three cards plus two spacers each
                    // take one fifth of the row width.
                    Spacer(Modifier.weight(1.0f, true))
                }
            }
        }

        // Key legend
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The legend is static text and does not change with the band's state.
            Text("◀ ▶ chaîne", color = TvC.Muted, fontSize = 12.sp)
            Text("▲ ▼ groupe", color = TvC.Muted, fontSize = 12.sp)
            Text("OK regarder", color = TvC.Muted, fontSize = 12.sp)
            Text("OK maintenu favori", color = TvC.Muted, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 6 dp dot in the star colour, clipped to a circle, is the marker the legend
                // labels as catch-up.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(TvC.Star, RectangleShape),
                )
                Spacer(Modifier.width(5.dp))
                Text("Rattrapage", color = TvC.Muted, fontSize = 12.sp)
            }
            Text("RETOUR fermer", color = TvC.Muted, fontSize = 12.sp)
        }
    }
}
