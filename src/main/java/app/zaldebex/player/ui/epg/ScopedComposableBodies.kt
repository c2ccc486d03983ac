/*
 * Holds the bodies of five composable lambdas that share one class. They are a now marker for a
 * two-hour timeline (0), a category row with its channel count (1), the live, films and series
 * type chips (2), the remote key learning tiles (3), and a settings card layout sized from the
 * available width (any other id). Each call casts the two captures, the receiver, the composer and
 * the change bits to what its body needs, and checks whether it may skip. It then emits its UI
 * against the composer directly, opening and closing groups in matched pairs.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.ChipKt
import androidx.compose.material3.Text
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.ThreadMap_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow

import app.zaldebex.player.MainActivityLambda83
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.KeyTile
import app.zaldebex.player.ui.QuickMenuLambda5
import app.zaldebex.player.ui.main.TvC
import app.zaldebex.player.ui.settings.RecallRemoteSettingKt
import app.zaldebex.player.ui.settings.SettingsScreenKt
import app.zaldebex.player.ui.vod.SearchTypeChipClick

import kotlin.ExceptionsKt

// Several composable lambdas sharing one class; lambdaId selects the body to run.
class ScopedComposableBodies(
    val firstCapture: Any?,
    val lambdaId: Int,
    val secondCapture: Any?
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * lambdaId fixes which types firstCapture, secondCapture and receiver must have. An id paired
     * with other captures fails with ClassCastException at the first cast.
     */
    override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        // Ids 0 to 3 have their own bodies. Every other id, negatives included, falls through to
        // the settings card body.
        when (lambdaId) {
            0 -> {
                val windowStart = firstCapture as ParcelableSnapshotMutableLongState
                val now = secondCapture as ParcelableSnapshotMutableLongState
                val scope = receiver as BoxWithConstraintsScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // Same change bits as the other bodies: when the caller left the low two bits at
                // zero, 4 means scope changed and 2 means it did not.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                // Skipping keeps the marker where it was last drawn, so a new now or windowStart
                // only shows once this body runs again.
                if ((dirty and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Example: windowStart 1000 and now 2800 give 1000 <= 2800 < 8200, so the
                    // marker is drawn 1800 into the window. A now of 8200 hides it.
                    val start = windowStart.longValue
                    // end is exclusive, so a current value equal to end draws no marker.
                    val end = windowStart.longValue + 7200L
                    val current = now.longValue
                    // The timeline spans 7200 seconds; draw the "now" marker only when it falls inside.
                    if (start <= current && current < end) {
                        // This group encloses the Box, so the marker is added or removed as a
                        // whole when now crosses an edge of the window.
                        composer.startReplaceableGroup(-704735095)
                        // The marker is 2dp wide and full height, offset by maxWidth / 7200 per
                        // unit elapsed. For example, 1200dp wide and 1800 into the window gives
                        // 1200 / 7200 * 1800 = 300dp.
                        BoxKt.Box(
                            ImageKt.background_bw27NRU(
                                SizeKt.fillMaxHeight(
                                    SizeKt.width_3ABfNKs(
                                        OffsetKt.`offset_VpY3zN4$default`(
                                            Modifier.Companion,
                                            scope.getMaxWidth_D9Ej5fM() / 7200.0f *
                                                (now.longValue - windowStart.longValue)
                                        ),
                                        2.0f
                                    ),
                                    1.0f
                                ),
                                TvC.Cyan,
                                ColorKt.RectangleShape
                            ),
                            composer,
                            0
                        )
                    } else {
                        // The hidden case opens a group with its own key, so showing and hiding
                        // the marker switches groups. Both branches are closed by the single end
                        // that follows.
                        composer.startReplaceableGroup(-731654689)
                    }
                    // This closes whichever replaceable group the branch above opened.
                    composer.end(false)
                }
            }
            // Row content for a category: the name, then the count of channels in it. The change
            // bits are passed through untouched to the content lambda.
            1 -> {
                val category = firstCapture as Category
                val channels = secondCapture as List<*>?
                val scope = receiver as RowScope
                val content: @Composable RowScope.() -> Unit = {
                    // The name takes all width left by the count, so the count stays at the row's
                    // end.
                    Text(
                        category.categoryName, Modifier.weight(1.0f, true),
                        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
                    )
                    // channels must be non-null here, because !! throws on null. The count covers
                    // only streams whose categoryId equals this category's.
                    val count = channels!!.count { (it as LiveStream).categoryId == category.categoryId }
                    Text(count.toString())
                }
                // The lambda is invoked directly with the scope, composer and change bits it was
                // given, so the count is recomputed on every run of this body.
                @Suppress("UNCHECKED_CAST")
                (content as (RowScope, Composer, Int) -> Unit)(scope, composerArg as Composer, changedArg as Int)
            }
            // Type chips for a search: three FilterChips in a full-width row, with the one
            // matching selectedType shown selected.
            2 -> {
                val selectedType = firstCapture as String
                val onSelectType = secondCapture as Function1<*, *>
                val itemScope = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // Unlike the BoxWithConstraints bodies, the receiver is not compared here, so
                // skipping depends on the caller's bits alone.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    val arrangement = Arrangement.spacedBy(6.dp)
                    // Row layout written against the composer directly.
                    composer.startReplaceableGroup(693286680)
                    // The children are spaced 6dp apart and aligned to the top of the row.
                    val measurePolicy = RowKt.rowMeasurePolicy(arrangement, Alignment.Top, composer)
                    composer.startReplaceableGroup(-1323940314)
                    // The key hash and the local scope are read before the node is created, so the
                    // node gets them through the setters below.
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val constructor = ComposeUiNode.Constructor
                    val materializer = LayoutKt.modifierMaterializerOf(modifier)
                    // The first composition creates the row node. Later passes reuse the existing
                    // one.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy and composition locals go onto the node through the
                    // updater on every pass, not only on insert.
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written to the node only on insert or when it differs from
                    // the remembered one.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setKeyHash)
                    }
                    // The materializer applies modifier to the node before the children are
                    // emitted.
                    materializer.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
                    composer.startReplaceableGroup(2058660585)
                    composer.startReplaceableGroup(-224304672)
                    // The list is built on each run, and its order fixes the chip order: live,
                    // vod, series.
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
                        // This group pairs with the end(false) after the cast, so each chip's
                        // remembered click has its own slot.
                        composer.startReplaceableGroup(-1633490746)
                        // The click lambda is rebuilt only when onSelectType or the chip's type
                        // changes. Otherwise the remembered instance is passed again.
                        val invalid = composer.changed(onSelectType) or composer.changed(type)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            // The handler is built from onSelectType and the chip's type, so
                            // clicking a chip reports that chip's type.
                            onClick = SearchTypeChipClick(onSelectType, type, 2)
                            composer.updateRememberedValue(onClick)
                        }
                        val onClickAction = onClick as Function0<*>
                        composer.end(false)
                        // The label is passed as a composable lambda keyed under a fixed id and
                        // built from the chip's label.
                        ChipKt.FilterChip(
                            selected, onClickAction,
                            ThreadMap_jvmKt.composableLambda(composer, -1870748155, QuickMenuLambda5(label, 11)),
                            null, false, null, null, null, null, null, composer, 384
                        )
                    }
                    // These close, in reverse order, the loop group, the content group, the node
                    // (end(true)), and then the two outer groups. Reordering them breaks group
                    // pairing.
                    composer.end(false)
                    composer.end(false)
                    composer.end(true)
                    composer.end(false)
                    composer.end(false)
                }
            }
            // Key learning screen: one tile per colour key, then a note. Example: learningIndex 2
            // with codes [0, 183, 0, 45] gives "Touche standard", "Code 183", "Appuyez
            // maintenant…" and "Déjà associée". The learned flags are true, true, false and true.
            3 -> {
                val learningIndex = firstCapture as MutableIntState
                val learnedCodes = secondCapture as MutableState<*>
                val scope = receiver as ColumnScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // As in the chips body, the receiver is not compared, so only the caller's bits
                // decide whether to skip.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // COLOR_SWATCHES and learnedCodes.value must be at least as long as
                    // COLOR_NAMES, since each index reads both.
                    val tiles = RecallRemoteSettingKt.COLOR_NAMES.mapIndexed { index, name ->
                        val active = index == learningIndex.intValue
                        // Each swatch is cast to Color, so a non-Color entry at that index fails
                        // here.
                        val color = (RecallRemoteSettingKt.COLOR_SWATCHES[index] as Color).value
                        val label = "Touche " + (name as String).lowercase()
                        // Keys before learningIndex were handled in this pass, and a stored 0
                        // there marks a key left on its standard behaviour. Keys from
                        // learningIndex onward show a nonzero code as already assigned and 0 as
                        // still to learn.
                        val status = if (active) {
                            "Appuyez maintenant\u2026"
                        } else if (index < learningIndex.intValue &&
                            ((learnedCodes.value as List<*>)[index] as Number).toInt() == 0
                        ) {
                            "Touche standard"
                        } else if (index < learningIndex.intValue) {
                            "Code " + (learnedCodes.value as List<*>)[index]
                        } else if (((learnedCodes.value as List<*>)[index] as Number).toInt() != 0) {
                            "D\u00e9j\u00e0 associ\u00e9e"
                        } else {
                            "\u00c0 apprendre"
                        }
                        // A tile counts as learned when this pass has already gone past it or it
                        // holds any nonzero code.
                        val learned = index < learningIndex.intValue ||
                            ((learnedCodes.value as List<*>)[index] as Number).toInt() != 0
                        KeyTile(color, label, status, learned, active)
                    }
                    // The tiles go to KeyTiles as one list, in COLOR_NAMES order.
                    ExceptionsKt.KeyTiles(tiles, composer, 0)
                    // The note below the tiles says that Back, OK, the arrows, the digits and the
                    // volume keys cannot be assigned.
                    TextKt.Text__4IGK_g(
                        "Retour, OK, les fl\u00e8ches, les chiffres et le volume ne peuvent pas \u00eatre associ\u00e9s.",
                        null, ColorKt.Color(4288525255L), TextUnitKt.pack(12.0f, 4294967296L), null, null, null,
                        0L, null, 0L, 0, false, 0, 0, null, composer, 390, 0, 131058
                    )
                }
            }
            else -> {
                // Settings layout. The provider marks the settings as cards and gives them a
                // width, then runs a body built from scrollState and content. Example: 1248dp of
                // width gives (1248 - 48) / 4 = 300dp per card.
                val scrollState = firstCapture as ScrollState
                val content = secondCapture as ComposableLambdaImpl
                val scope = receiver as BoxWithConstraintsScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // Same change bits as the other bodies: when the caller left the low two bits at
                // zero, 4 means scope changed and 2 means it did not.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((dirty and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Four cards per row, leaving 48dp for the gaps between them.
                    val cardWidth = (scope.getMaxWidth_D9Ej5fM() - 48.0f) / 4.0f
                    // Both values apply only inside content, which then lays settings out as cards
                    // of cardWidth.
                    Updater.CompositionLocalProvider(
                        arrayOf<ProvidedValue<*>>(
                            SettingsScreenKt.LocalSettingsCards.provides(true),
                            SettingsScreenKt.LocalSettingsCardWidth.provides(Dp(cardWidth))
                        ),
                        ThreadMap_jvmKt.composableLambda(
                            composer, 445885527,
                            MainActivityLambda83(scrollState, 9, content)
                        ),
                        composer,
                        48
                    )
                }
            }
        }
        // Every branch returns Unit, including those that skipped to the group end.
        return Unit
    }
}
