/*
 * Draws the showcase screen from positioned layers inside one top-start `Box`: a poster area at
 * 480dp, a gradient strip over its left edge, a header row, the hero text column and button row,
 * then the top bar, chips and title row at fixed offsets. The body keeps no state of its own. On
 * each composition it reads the shared zone, chip, menu and hero cursors. Key handling goes to
 * `HeroButtonsKeyHandler`, `ShowcaseTopBarAndChips` and `ShowcaseTitleRow`, which all route
 * vertical moves through `showZoneTarget`. Because every piece uses absolute dp offsets, the
 * layers overlap by design, and moving one offset means checking its neighbours.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.util.ListenerSet
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.SharedComposableBodies
import app.zaldebex.player.ui.channels.BackHint
import app.zaldebex.player.ui.channels.HeaderGroupLabel
import app.zaldebex.player.ui.main.TvC
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import java.util.Locale

/**
 * The constructor is positional and is filled in order by `TvShowcaseBrowserContent`. Many
 * neighbouring parameters share a type (requesters, latches, int states), so a reordering that is
 * not mirrored there still compiles but wires the wrong values.
 */
internal class TvShowcaseBrowserBody(
    private val maxHeight: Float,
    private val spec: MediaBrowserSpec<Any?>,
    private val categories: List<Category>,
    private val index: Int,
    private val showcase: MediaShowcase?,
    private val title: String,
    private val categoryId: String,
    private val items: List<Any>,
    private val zoneState: MutableState<ShowZone?>,
    private val chipIndex: MutableIntState,
    private val loading: Boolean,
    private val heroRequester: FocusRequester,
    private val heroLatch: ConfirmLatch,
    private val onSelect: Function1<ShowZone, Function1<Boolean, Unit>>,
    private val item: Any?,
    private val heroButtons: List<String>,
    private val onItem: Function1<Any, Unit>,
    private val zones: List<Any>,
    private val topRequester: FocusRequester,
    private val itemIndex: Int,
    private val heroIndexState: MutableIntState,
    private val rowRequester: FocusRequester,
    private val chipsRequester: FocusRequester,
    private val chipsLatch: ConfirmLatch,
    private val onSortOptionChange: Function1<Any, Unit>,
    private val label: String,
    private val count: Int,
    private val sortLatch: ConfirmLatch,
    private val menuIndex: MutableIntState,
    private val searchDialogOpen: MutableState<Any?>,
    private val searchQuery: String,
    private val onSearchQueryChange: Function1<Any, Unit>,
    private val onCategorySelected: Function1<Any, Unit>,
    private val chipsFocused: MutableState<Boolean>,
    private val visibleCount: Int,
    private val rowLatch: ConfirmLatch,
    private val onSelectedIndexChange: Function1<Any, Unit>,
    private val rowListState: LazyListState,
) {

    // Composable, so it must be called from a composition. The caller builds a new instance on
    // every recomposition, so all fields reflect that pass.
    @Composable
    operator fun invoke() {
        val series = spec.isSeries
        Box(
            Modifier
                .fillMaxSize()
                .background(TvC.Background),
            Alignment.TopStart,
        ) {
            // The poster area spans 480dp to 1280dp horizontally and uses the full passed height.
            val posterW = 800.dp
            // `maxHeight` is a plain `Float` read as dp, so the poster and gradient boxes take
            // exactly that many dp of height.
            Box(
                Modifier
                    .offset(x = 480.dp)
                    .width(posterW)
                    .height(maxHeight.dp)
                    .background(TvC.Image),
                Alignment.TopStart,
            ) {
                // Shown when there is no image or when loading it fails
                val placeholder: @Composable () -> Unit = {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(
                            showcase?.title.orEmpty(),
                            color = TvC.Soft,
                            fontSize = 20.sp,
                        )
                    }
                }
                val url = showcase?.image
                // A blank URL is treated as having no image and shows the placeholder.
                if (url != null && url.isNotBlank()) {
                    GlideImage(
                        imageModel = { url },
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(0.35f),
                        // Both copies ask for the same 960 × 960 options (SharedComposableBodies cases 8
                        // and 11), so they share one decoded image in Glide's caches.
                        requestOptions = SharedComposableBodies(8) as @Composable () -> RequestOptions,
                        imageOptions = ImageOptions(
                            contentScale = ContentScale.Crop,
                        ),
                    )
                    // The sharp copy is drawn over the dimmed full-bleed copy. Its 160dp start
                    // inset keeps the fitted image clear of the gradient strip. If this copy fails
                    // to load, the placeholder text is drawn instead.
                    GlideImage(
                        imageModel = { url },
                        requestOptions = SharedComposableBodies(11) as @Composable () -> RequestOptions,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = 160.dp,
                                top = 12.dp,
                                end = 0.dp,
                                bottom = 12.dp,
                            ),
                        imageOptions = ImageOptions(
                            alignment = Alignment.Center,
                            contentScale = ContentScale.Fit,
                        ),
                        failure = { placeholder() },
                    )
                } else {
                    placeholder()
                }
            }
            // This strip sits at the same x offset as the poster and covers its left 320dp, fading
            // from the background colour to transparent so the text column blends into the image.
            // An infinite end x is resolved to the box width, which makes the gradient horizontal.
            Box(
                Modifier
                    .offset(x = 480.dp)
                    .width(320.dp)
                    .height(maxHeight.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                TvC.Background,
                                TvC.Background.copy(alpha = 0.60f),
                                Color.Transparent
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(Float.POSITIVE_INFINITY, 0f),
                        )
                    ),
            )
            // This header shares the 22dp top and 40dp height with the top bar in
            // `ShowcaseTopBarAndChips`. The header sits at the start and the bar's pills are
            // pushed to the end, so the two occupy the same band without overlapping in normal
            // widths.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 40.dp, top = 22.dp, end = 40.dp)
                    .height(40.dp),
            ) {
                BackHint()
                Spacer(Modifier.width(14.dp))
                Text(
                    title,
                    color = TvC.Text,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 24.sp,
                )
                // The chip under focus wins over the loaded category
                val showGroup =
                    (if (zoneState.value == ShowZone.CHIPS) categories.getOrNull(chipIndex.intValue) else null)
                        ?: categories.firstOrNull { it.categoryId == categoryId }
                // When no chip is focused and no category matches the loaded id, there is no group
                // to show and the label and its spacer are left out.
                if (showGroup != null) {
                    Spacer(
                        Modifier.width(18.dp)
                    )
                    // The count is shown only when the displayed group is the loaded category and
                    // it has items. For example, 24 loaded items in series mode read "24 séries".
                    // A focused chip of another category shows the name alone. The weight with
                    // fill = false lets the label shrink into the remaining row space, up to
                    // 470dp.
                    HeaderGroupLabel(
                        cleanGroupName(showGroup.categoryName),
                        if (showGroup.categoryId == categoryId && items.isNotEmpty()) {
                            val unit = if (series) "séries" else "films"
                            "${items.size} $unit"
                        } else null,
                        zoneState.value == ShowZone.CHIPS,
                        Modifier
                            .weight(1f, fill = false)
                            .widthIn(max = 470.dp),
                    )
                }
            }
            // Series start the column 4dp higher and use a 2sp smaller title than films, matching
            // their lower row placement below.
            Column(
                modifier = Modifier
                    .padding(start = 40.dp, top = if (series) 92.dp else 96.dp)
                    .width(520.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An out-of-range `index` gives an empty group, so the fallback kicker is just the
                // position part. For example, itemIndex 0 of 3 gives " · 1 / 3", with its leading
                // space.
                val group = categories.getOrNull(index)?.categoryName
                    ?.let { cleanGroupName(it) }.orEmpty()
                // Without a showcase kicker, this falls back to the upper-cased group name plus a
                // 1-based position. For example, itemIndex 4 of 12 items gives "GROUP · 5 / 12".
                // The position part is dropped when there are no items.
                Text(
                    showcase?.kicker ?: buildString {
                        // Locale.FRANCE keeps the upper-casing the same whatever the device locale
                        // is.
                        append(group.uppercase(Locale.FRANCE))
                        if (items.isNotEmpty()) {
                            append(" · ${itemIndex + 1} / ${items.size}")
                        }
                    },
                    color = TvC.Cyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // "Chargement…" appears only while there is nothing to show and either loading is
                // under way or no categories exist yet. Otherwise the title stays empty but keeps
                // its slot.
                Text(
                    if (showcase != null) {
                        // A showcase always wins: its title is shown even when the list is empty
                        // or loading.
                        showcase.title
                    } else if (items.isEmpty() && (loading || categories.isEmpty())) {
                        "Chargement…"
                    } else "",
                    color = TvC.Text,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = if (series) 36.sp else 38.sp,
                    lineHeight = 41.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                val meta = showcase?.meta
                // Null or blank meta is skipped entirely, so the plot moves up into its place.
                if (!meta.isNullOrBlank()) {
                    Text(
                        meta,
                        color = TvC.Soft,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // A next-episode accent replaces the plot, so the two are never shown together.
                val accent = showcase?.accent
                if (accent != null) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            "Épisode suivant : ",
                            color = TvC.Soft,
                            fontSize = 15.sp,
                        )
                        Text(
                            accent,
                            color = TvC.Cyan,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                    }
                } else {
                    val plot = showcase?.plot
                    if (!plot.isNullOrBlank()) {
                        Text(
                            plot,
                            color = TvC.Soft,
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                }
                // The focus listener for the hero row reports focus gains and losses, like the
                // other zones.
                val onHeroFocusChanged = onSelect(ShowZone.HERO)
                // Confirm does nothing when there is no item or when the stored hero index falls
                // outside heroButtons. onItem receives the button key, not the item.
                val onConfirm = {
                    val action = heroButtons.getOrNull(heroIndexState.intValue)
                    if (item != null && action != null) {
                        // In `TvShowcaseBrowserContent`, this string reaches `onAction`, which
                        // maps "primary", "secondary" and "favorite" to open, play and favourite
                        // toggle.
                        onItem(action)
                    }
                }
                // Rebuilt on each composition with the current `items`, so its empty-list check
                // for Down always sees the present list.
                val onKey = HeroButtonsKeyHandler(
                    heroButtons, heroIndexState, zones, items,
                    rowRequester, heroRequester, topRequester, chipsRequester, 0,
                )
                Row(
                    Modifier
                        .padding(top = 6.dp)
                        .tvZone(heroRequester, heroLatch, onHeroFocusChanged, null, onConfirm, onKey),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Read once per composition, so every button in the row uses the same zone
                    // check.
                    val heroZone = zoneState.value == ShowZone.HERO
                    // "primary" uses the showcase label, or "Regarder" without a showcase.
                    // "secondary" uses the value read from spec, or an empty label. Any other
                    // key shows "★" when that value exists and "★ Favori" otherwise.
                    heroButtons.forEachIndexed { position, hero ->
                        val buttonLabel = if (hero == "primary") {
                            // The primary label comes from the showcase whenever one exists;
                            // "Regarder" is used only without it.
                            if (showcase != null) showcase.primaryLabel else "Regarder"
                        } else {
                            val secondaryLabel = spec.secondaryLabel
                            if (hero == "secondary") {
                                // For the "secondary" key, a null label gives an empty button
                                // rather than hiding it.
                                secondaryLabel ?: ""
                            } else if (secondaryLabel != null) {
                                "★"
                            } else "★ Favori"
                        }
                        // The favourite test comes from `spec` and is applied to the item only for
                        // the "favorite" key with a non-null item, so it is never called with
                        // null.
                        val isFavorite = spec.isFavorite
                        // A button is drawn focused only while the hero zone is active and its
                        // position matches heroIndexState. The favourite mark is checked only for
                        // the "favorite" key with a non-null item.
                        HeroButton(
                            buttonLabel,
                            position == 0,
                            heroZone && heroIndexState.intValue == position,
                            hero == "primary",
                            hero == "favorite" && item != null && isFavorite(item),
                        )
                    }
                }
            }

            // Both rows are built before the layout branch and take their top offset as an
            // argument, so only the order and offsets differ between series and films.
            val categoryRow = ShowcaseTopBarAndChips(
                rowRequester, chipsLatch, onSelect, spec, onSortOptionChange, label, count, topRequester,
                zones, items, sortLatch, categories, categoryId, index, menuIndex, searchDialogOpen,
                chipIndex, heroRequester, chipsRequester, zoneState, searchQuery, onSearchQueryChange, onCategorySelected,
                chipsFocused,
            )
            // `itemIndex` is passed as the row's selected index, so the row highlight, the kicker
            // position and the hero item all follow the same value.
            val itemRow = ShowcaseTitleRow(
                visibleCount, spec, chipsRequester, rowLatch, onSelect, item, onItem, itemIndex,
                onSelectedIndexChange, items, zones, topRequester, rowRequester, heroRequester, loading, categories,
                rowListState, zoneState,
            )
            // Series put the item row above the category row, films the other way round
            if (series) {
                // An out-of-range `index` gives an empty name, but the text still keeps its place
                // above the row.
                val seriesGroup = categories.getOrNull(index)?.categoryName
                    ?.let { cleanGroupName(it) } ?: ""
                // Series repeat the group name just above the item row, which starts 24dp lower at
                // 444dp.
                Text(
                    seriesGroup,
                    Modifier.padding(start = 40.dp, top = 420.dp),
                    color = TvC.Text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The 150dp series row ends at 594dp, and the chips start at 622dp, 28dp below it.
                itemRow(444.dp)
                categoryRow(622.dp)
            } else {
                // Films put the category row at 446dp with the item row 48dp below it.
                categoryRow(446.dp)
                // The 40dp chip row ends at 486dp, leaving 8dp before the item row; the 204dp film
                // cards then reach 698dp.
                itemRow(494.dp)
            }
        }
    }
}
