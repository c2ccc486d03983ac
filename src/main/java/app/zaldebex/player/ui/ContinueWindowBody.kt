/*
 * Draws the resume screen from state the caller owns: a header counting started titles, a row of
 * up to five poster cards, an action bar for the selected title and a fixed key hint. The card row
 * and the action bar are each one tvZone, and their focus callbacks write focusZone, which decides
 * whether a card frame or an action pill is lit. Arrows in the row move selectedCard and report
 * the new title through onCardSelected. Down sends focus to actionRequester, and Up in the bar
 * sends it back to firstCardRequester. Both zones call back with item, the title fixed when the
 * instance was built.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.tvZone
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * Draws the "Continuer" screen, with a row of started titles and an action bar for the selected
 * one. The mutable states belong to the caller and are only read or updated here. focusZone holds
 * "cards" or "actions" and decides which zone is highlighted.
 */
class ContinueWindowBody(
    private val items: List<WatchHistoryItem>,
    private val firstCardRequester: FocusRequester,
    private val cardLatch: ConfirmLatch,
    private val item: WatchHistoryItem?,
    private val onResume: (WatchHistoryItem?) -> Unit,
    private val onCardSelected: (WatchHistoryItem) -> Unit,
    private val actionRequester: FocusRequester,
    private val actionLatch: ConfirmLatch,
    private val onRestart: (WatchHistoryItem?) -> Unit,
    private val focusZone: MutableState<String>,
    private val selectedCard: MutableIntState,
    private val selectedCardIndex: Int,
    private val selectedAction: MutableIntState,
    private val classId: Int,
) {
    /**
     * The constructor only stores arguments. Composing happens when the instance is called like a
     * function from a composable, and every call reads the same fixed item and selectedCardIndex.
     */
    @Composable
    operator fun invoke() {
        when (classId) {
            // classId 0 draws the content through TvWindowScaled, and every other value draws it
            // directly.
            0 -> TvWindowScaled { ContinueContent() }
            else -> ContinueContent()
        }
    }

    /**
     * Builds one column inside a padded full-screen backdrop: the header, then either the cards
     * with the action bar or the empty message, then a weighted spacer and the hint.
     */
    @Composable
    private fun ContinueContent() {
        // The backdrop covers the whole screen, and the 48 dp side and 40 dp top and bottom
        // padding set the margin for everything inside.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xD9030810))
                .padding(horizontal = 48.dp, vertical = 40.dp)
        ) {
            // spacedBy puts 18 dp between each child: the header, the card row or empty box, the
            // action bar, the spacer and the hint.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The heading and the count share a row aligned at the bottom, so the smaller
                // count sits level with the heading's lower edge.
                Row(
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        "Continuer",
                        color = TvC.Text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.width(14.dp))
                    // Both words take the plural for more than one, so 1 gives "1 titre commencé"
                    // and 3 gives "3 titres commencés".
                    Text(
                        if (items.isEmpty()) "Rien à reprendre" else "${items.size} titre${if (items.size > 1) "s" else ""} commencé${if (items.size > 1) "s" else ""}",
                        color = TvC.Muted,
                        fontSize = 14.sp,
                    )
                }

                // Une seule rangée de 5 emplacements : les places vides gardent la largeur d'une carte.
                if (items.isNotEmpty()) {
                    // The row is one focus zone rather than one target per card, so focus stays on
                    // the row while selectedCard records which card is meant. Gaining focus marks
                    // the cards zone.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .tvZone(
                                firstCardRequester,
                                cardLatch,
                                { focused -> if (focused) focusZone.value = "cards" },
                                null,
                                { onResume(item) },
                                { key, _ ->
                                    when (key) {
                                        Key.DirectionLeft -> {
                                            if (selectedCard.intValue > 0) {
                                                selectedCard.intValue -= 1
                                                // The index is changed before the lookup, so
                                                // onCardSelected receives the newly selected item.
                                                // The guard keeps the index within 0..lastIndex.
                                                onCardSelected(items[selectedCard.intValue])
                                            }
                                            // Consumed even at the first card, so Left never
                                            // leaves the row from here.
                                            true
                                        }
                                        // Example: with 8 titles the bound is minOf(7, 4) = 4, so
                                        // the index stops at the fifth card; with 3 titles the
                                        // bound is 2.
                                        Key.DirectionRight -> {
                                            // Only the first five titles are drawn, so Right stops at the fifth.
                                            if (selectedCard.intValue < minOf(items.lastIndex, 4)) {
                                                selectedCard.intValue += 1
                                                onCardSelected(items[selectedCard.intValue])
                                            }
                                            true
                                        }
                                        // Down goes to the action bar only when a title is
                                        // selected. With no item it reports the key as unhandled.
                                        Key.DirectionDown -> {
                                            // Once the bar takes focus, its own callback sets
                                            // focusZone to "actions", which moves the highlight
                                            // from the card frame to the selected pill.
                                            if (item != null) actionRequester.requestFocus()
                                            item != null
                                        }
                                        else -> false
                                    }
                                },
                            ),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Always five slots. Missing entries become weighted spacers, so one title
                        // still gets a fifth of the width, and items past index 4 are not drawn.
                        for (i in 0 until 5) {
                            val entry = items.getOrNull(i)
                            if (entry == null) {
                                // Each spacer has the same weight as a card, so real cards keep
                                // one fifth of the row. Two titles fill two slots and three
                                // spacers hold the rest.
                                Spacer(Modifier.weight(1f))
                                continue
                            }
                            // The highlight compares against selectedCardIndex, fixed when this
                            // object is built, not against selectedCard, which the arrow keys
                            // change. The frame moves only once a new instance is built with the
                            // new index.
                            val active = focusZone.value == "cards" && i == selectedCardIndex
                            // Each card stacks the poster, the title line and the info line, 8 dp
                            // apart.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The poster is 250 dp tall and as wide as its slot. clip comes
                                // before background, so the fill and every child, the image
                                // included, are cut to the rounded corners. The border is 3 dp and
                                // white on the active card, 1 dp otherwise.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(250.dp)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(TvC.Chip)
                                        .border(
                                            width = if (active) 3.dp else 1.dp,
                                            color = if (active) Color.White else TvC.PanelBorder,
                                            shape = RoundedCornerShape(16.dp),
                                        )
                                ) {
                                    // A null or blank URL skips the image load, leaving the Chip
                                    // background visible behind the tag and progress bar.
                                    if (!entry.imageUrl.isNullOrBlank()) {
                                        // The model is passed as a lambda that reads the entry's
                                        // URL. Crop scales the image to cover the whole poster and
                                        // cuts whatever overflows.
                                        GlideImage(
                                            imageModel = { entry.imageUrl },
                                            modifier = Modifier.fillMaxSize(),
                                            imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                                        )
                                    }
                                    // The tag needs both numbers and pads each to two digits, for
                                    // example season 1 episode 5 gives "S01E05".
                                    if (entry.seasonNumber != null && entry.episodeNumber != null) {
                                        // The Box has no content alignment, so the tag sits at the
                                        // top-left corner, drawn after the image and therefore on
                                        // top of it.
                                        Text(
                                            text = "S%02dE%02d".format(entry.seasonNumber, entry.episodeNumber),
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            modifier = Modifier
                                                .padding(10.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(Color(0xD907111F))
                                                .padding(horizontal = 8.dp, vertical = 3.dp),
                                        )
                                    }
                                    // Zero or negative durations give 0 instead of dividing. A
                                    // position past the end is capped at a full bar. Example: 30
                                    // min watched of 120 min fills 0.25.
                                    val progress =
                                        if (entry.durationMs > 0L) (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f) else 0f
                                    // The track is bottom-aligned and inset 12 dp on every side,
                                    // so it sits inside the poster. Its 6 dp height is clipped to
                                    // 3 dp corners.
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.BottomCenter)
                                            .padding(12.dp)
                                            .fillMaxWidth()
                                            .height(6.dp)
                                            .clip(RoundedCornerShape(3.dp))
                                            .background(Color(0x99000000))
                                    ) {
                                        // fillMaxWidth(progress) takes that fraction of the track:
                                        // 0.25 fills a quarter, 1 fills it all, and 0 leaves only
                                        // the track visible.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth(progress)
                                                .fillMaxHeight()
                                                .background(TvC.Cyan)
                                        )
                                    }
                                }
                                // The title uses the brighter colour only on the highlighted card.
                                // Holding it to one line with an ellipsis keeps every card the
                                // same height.
                                Text(
                                    entry.title,
                                    color = if (active) TvC.Text else TvC.Soft,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                // Clamped so a position past the duration shows "0 min" rather
                                // than a negative time.
                                val remainingMs = (entry.durationMs - entry.positionMs).coerceAtLeast(0L)
                                // At 60 minutes or more it shows hours plus two-digit minutes.
                                // 5_400_000 ms gives "1 h 30", 3_600_000 gives "1 h 00", and
                                // 2_700_000 gives "45 min".
                                val remaining = if (remainingMs / 60000L >= 60) "${remainingMs / 3_600_000L} h ${"%02d".format((remainingMs % 3_600_000L) / 60_000L)}" else "${remainingMs / 60_000L} min"
                                // Example: S1E5 at 30 min of 45 min reads "S01E05 · reste 15 min",
                                // and a film with no saved position reads just "Film".
                                Text(
                                    buildString {
                                        // The episode tag needs both numbers, so with either one
                                        // null the line starts with "Film".
                                        append(if (entry.seasonNumber != null && entry.episodeNumber != null) "S%02dE%02d".format(entry.seasonNumber, entry.episodeNumber) else "Film")
                                        // The remaining time is added only when both position and
                                        // duration are positive. Otherwise the line is just the
                                        // episode tag or "Film".
                                        if (entry.positionMs > 0L && entry.durationMs > 0L) {
                                            // For a film of 120 min watched for 30, the line reads
                                            // "Film · reste 1 h 30".
                                            append(" · reste ")
                                            append(remaining)
                                        }
                                    },
                                    color = TvC.Muted,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // The action bar is composed only when there is at least one item.
                    ActionBar()
                } else {
                    // With no items, this box carries firstCardRequester and is focusable, so
                    // requests aimed at the first card still land somewhere.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .focusRequester(firstCardRequester)
                            .focusable(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The box around this text and the bottom spacer both have weight 1, so
                        // they share the spare height equally and the message is centred in the
                        // upper half.
                        Text(
                            "Aucun film ni épisode commencé.",
                            color = TvC.Muted,
                            fontSize = 16.sp,
                        )
                    }
                }

                // This takes the leftover height so the key hint stays at the bottom.
                Spacer(Modifier.weight(1f))
                // The hint is fixed text, shown the same in both zones and whether or not the list
                // is empty.
                Text(
                    "◀▶ titre · OK reprendre · ▼ depuis le début · jaune retirer de la liste · RETOUR fermer",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = TvC.Muted,
                    fontSize = 12.sp,
                )
            }
        }
    }

    /**
     * Builds the action labels for item and draws them in one focusable bar. selectedAction is
     * never reset here; ContinueWindow resets it to 0 through onCardSelected whenever the card
     * changes, so a new title starts on its first pill.
     */
    @Composable
    private fun ActionBar() {
        // Barre d'actions du titre sélectionné : reprendre, et recommencer s'il est déjà entamé.
        val actions = buildList {
            // A null item leaves actions empty, yet the bar is still drawn with a blank title and
            // no pills.
            if (item != null) {
                // The first pill is always the resume one: "Regarder" for an unstarted title,
                // otherwise the resume label with the saved time.
                add(
                    Pair(
                        if (item.positionMs > 0L) {
                            // Example: positionMs 3_725_000 gives 3725 s, which is h=1, m=2, s=5,
                            // shown as "1:02:05". Under an hour, 125_000 ms is shown as "2:05".
                            val total = item.positionMs / 1000L
                            val h = total / 3600
                            val m = (total % 3600) / 60
                            val s = total % 60
                            "Reprendre à " + if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
                        } else "Regarder",
                        Icons.Filled.PlayArrow,
                    )
                )
                // The restart action exists only for a started title, so actions holds two entries
                // then, one for an unstarted title, and none for a null item.
                if (item.positionMs > 0L) {
                    // Added only when positionMs is positive, so index 1 exists only for a started
                    // title. For an unstarted title, Right cannot move past index 0.
                    add(
                        Pair(
                            "Depuis le début",
                            Icons.Filled.Replay,
                        )
                    )
                }
            }
        }
        // Like the card row, the bar is a single focus zone. selectedAction decides which pill is
        // lit, and the block passed after null calls onResume at index 0 and onRestart at any
        // other index.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(TvC.Panel)
                .border(1.dp, TvC.PanelBorder, RoundedCornerShape(18.dp))
                .tvZone(
                    actionRequester,
                    actionLatch,
                    { focused -> if (focused) focusZone.value = "actions" },
                    null,
                    { if (selectedAction.intValue == 0) onResume(item) else onRestart(item) },
                    { key, _ ->
                        when (key) {
                            // Left stops at the first pill and is still consumed, so the bar never
                            // passes Left on.
                            Key.DirectionLeft -> {
                                if (selectedAction.intValue > 0) {
                                    selectedAction.intValue -= 1
                                }
                                true
                            }
                            Key.DirectionRight -> {
                                // lastIndex is -1 with no actions and 0 with only "Regarder", so
                                // Right moves only when "Depuis le début" is present.
                                if (selectedAction.intValue < actions.lastIndex) {
                                    selectedAction.intValue += 1
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Up always returns focus to the card row and is always consumed.
                                firstCardRequester.requestFocus()
                                true
                            }
                            else -> false
                        }
                    },
                )
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The history icon has no content description, so accessibility services treat it as
            // decoration.
            Icon(
                Icons.Filled.History,
                null,
                Modifier.size(22.dp),
                tint = TvC.Cyan,
            )
            // Weight 1 gives the title all the width left after the icon and pills. The pills
            // therefore sit at the right end, and a long title is ellipsized instead of squeezing
            // them.
            Text(
                item?.title.orEmpty(),
                color = TvC.Text,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // An action is highlighted only while the bar owns focus, so returning to the cards
            // clears the pill without resetting selectedAction.
            actions.forEachIndexed { index, action ->
                val active = focusZone.value == "actions" && index == selectedAction.intValue
                // The active pill turns solid white, while the others keep a transparent fill with
                // a faint white outline. Each pill is 42 dp tall with a 21 dp radius, so its ends
                // are fully round.
                Row(
                    modifier = Modifier
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(if (active) Color.White else Color.Transparent)
                        .border(1.dp, if (active) Color.White else Color.White.copy(alpha = 0.18f), RoundedCornerShape(21.dp))
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and label switch to Ink on the white pill, and back to Cyan and
                    // Text otherwise.
                    Icon(
                        action.second,
                        null,
                        Modifier.size(18.dp),
                        tint = if (active) TvC.Ink else TvC.Cyan,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        action.first,
                        color = if (active) TvC.Ink else TvC.Text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
