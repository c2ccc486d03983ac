package app.zaldebex.player

import android.content.Context
import androidx.collection.internal.Lock
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.`Arrangement$spacedBy$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.`RowScope$_CC`
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.exoplayer.`Renderer$_CC`
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.MainMenuScreenKt
import app.zaldebex.player.ui.main.TvHomeCKt
import app.zaldebex.player.ui.theme.ColorKt as ThemeColorKt
import app.zaldebex.player.ui.vod.VodScreenKt
import app.zaldebex.player.ui.vod.VodScreenLambda2
import com.skydoves.landscapist.ImageOptions
import kotlin.ExceptionsKt
import kotlin.Function
import kotlin.Pair
import kotlin.Unit
import kotlin.UnsignedKt
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Dispatches on classId to one of four behaviours, using first, second and third as captured
 * values; each branch casts them to its own types, so a captured value of the wrong type fails
 * with a ClassCastException when invoked.
 */
class MainActivityLambda74(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val classId: Int
) : Function2<Any?, Any?, Any> {

    /**
     * The extra Int is accepted and dropped, so both constructors build the same object.
     */
    constructor(first: Any?, second: Any?, function: Function<*>, unused: Int, classId: Int) :
        this(first, second, function, classId)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        val unit = Unit
        when (classId) {
            0 -> {
                val model = first as MainViewModel
                val controller = second as NavHostController
                val context = third as Context
                val playlist = p1 as Playlist
                val function = p2 as Function1<String, Unit>
                // The playlist's stored fields are passed as login arguments, and the callback
                // captures the navigation controller and context so it can act once login reports
                // back.
                model.login(
                    playlist.name,
                    playlist.host,
                    playlist.user,
                    playlist.pass,
                    playlist.liveStreamProxyBaseUrl,
                    playlist.managedPlaylistId,
                    MainActivityLambda77(function, controller, context, 1)
                )
                return unit
            }
            1 -> {
                val list = first as List<Any?>
                val function = second as Function0<Unit>
                val function1 = third as Function1<Any?, Unit>
                val composer = p1 as ComposerImpl
                MainMenuScreenKt.ContinueWatchingDialog(
                    list,
                    function,
                    function1,
                    composer,
                    Updater.updateChangedFlags(49)
                )
                return unit
            }
            2 -> {
                val label = first as String
                val modifier = second as Modifier
                val function = third as Function0<Unit>
                val composer = p1 as ComposerImpl
                TvHomeCKt.GroupChip(Updater.updateChangedFlags(1), composer, modifier, label, function)
                return unit
            }
            3 -> {
                val list = first as ArrayList<*>
                val requester = second as FocusRequester
                val state = third as MutableIntState
                val keyCode = p1 as Int
                val repeatCount = p2 as Int
                val handled: Boolean
                // D-pad navigation through a grid of four columns (up, down, left, right)
                when (keyCode) {
                    // Android key codes: 19 up, 20 down, 21 left, 22 right.
                    19 -> {
                        val index = state as ParcelableSnapshotMutableIntState
                        // Rows are four wide, so only indices 4 and above have a row above; index
                        // 5 becomes 1, and index 2 stays put.
                        if (index.intValue >= 4) {
                            index.intValue = index.intValue - 4
                        }
                        handled = true
                    }
                    20 -> {
                        val index = state as ParcelableSnapshotMutableIntState
                        // The target four ahead must still be a real item: with 10 items, index 5
                        // may move down to 9, but index 6 may not.
                        if (index.intValue + 4 <= list.size - 1) {
                            `Renderer$_CC`.m(index, 4)
                        } else if (repeatCount == 0) {
                            ExceptionsKt.requestFocusSafely(requester)
                        }
                        // Up and down report handled even when the index does not move, so the key
                        // never reaches another handler.
                        handled = true
                    }
                    21 -> {
                        val index = state as ParcelableSnapshotMutableIntState
                        // Column 0 has nothing to its left, so index 4 stays put while index 5
                        // moves left.
                        if (index.intValue % 4 > 0) {
                            `Renderer$_CC`.m(index, -1)
                        }
                        handled = true
                    }
                    22 -> {
                        val index = state as ParcelableSnapshotMutableIntState
                        // Column 3 is the right edge, and the last item may sit in an earlier
                        // column; in a list of 6, index 5 is last and cannot move right even
                        // though it is in column 1.
                        if (index.intValue % 4 < 3) {
                            val current = index.intValue
                            val size = list.size
                            if (current < size - 1) {
                                `Renderer$_CC`.m(index, 1)
                            }
                        }
                        handled = true
                    }
                    else -> handled = false
                }
                return handled
            }
            else -> {
                val movie = first as Movie?
                var progress = second as Float?
                var synopsis = third as String?
                val composer = p1 as ComposerImpl
                val changedFlags = p2 as Int
                val spacedBy = `Arrangement$spacedBy$1`.INSTANCE
                val zero = 0
                // Skips the whole panel when the composer reports no parameter change and allows
                // skipping.
                if ((changedFlags and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val companion = Modifier.Companion
                    if (movie == null) {
                        // Placeholder shown while no movie is selected
                        composer.startReplaceableGroup(265552512)
                        val element = SizeKt.FillWholeMaxSize
                        val alignment = Alignment.Companion.Center
                        composer.startReplaceableGroup(733328855)
                        val policy = BoxKt.rememberBoxMeasurePolicy(alignment, false, composer)
                        composer.startReplaceableGroup(-1323940314)
                        val compoundKeyHash = composer.compoundKeyHash
                        val map = composer.currentCompositionLocalScope()
                        val constructor = ComposeUiNode.Companion.Constructor
                        val materializer = LayoutKt.modifierMaterializerOf(element)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                        Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        // The key hash is written only for a new node, or when the stored one
                        // differs, to avoid a redundant update on recomposition.
                        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                            `RowScope$_CC`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                        }
                        `RowScope$_CC`.m(composer, materializer, composer, zero, 2058660585)
                        val onSurfaceVariant =
                            (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant
                        val bodySmall = (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall
                        TextKt.Text__4IGK_g(
                            "Parcourez la grille pour voir le détail d'un film",
                            OffsetKt.padding_3ABfNKs(companion, 20.0f), onSurfaceVariant, 0L, null, null, null,
                            0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 54, 0, 65528
                        )
                        `RowScope$_CC`.m(composer, false, true, false, false)
                        // Closes the group opened just above; start and end calls must stay paired
                        // or the composer's slot table is corrupted.
                        composer.end(false)
                    } else {
                        composer.startReplaceableGroup(243107923)
                        // An empty group keeps the group structure parallel to the placeholder
                        // branch.
                        composer.end(false)
                        val empty = Composer.Companion.Empty

                        val name = movie.name
                        composer.startReplaceableGroup(5004770)
                        val nameChanged = composer.changed(name)
                        var rememberedQuality = composer.rememberedValue()
                        // Quality, year and rating labels are recomputed only when the name or
                        // rating changes, not on every recomposition.
                        if (nameChanged || rememberedQuality === empty) {
                            rememberedQuality = VodScreenKt.mediaQualityTag(movie.name)
                            composer.updateRememberedValue(rememberedQuality)
                        }
                        val qualityTag = rememberedQuality as String?
                        composer.end(false)

                        val name1 = movie.name
                        composer.startReplaceableGroup(5004770)
                        val name1Changed = composer.changed(name1)
                        var rememberedYear = composer.rememberedValue()
                        if (name1Changed || rememberedYear === empty) {
                            rememberedYear = VodScreenKt.mediaYear(movie.name)
                            composer.updateRememberedValue(rememberedYear)
                        }
                        val year = rememberedYear as String?
                        composer.end(false)

                        val rating = movie.rating
                        composer.startReplaceableGroup(5004770)
                        val ratingChanged = composer.changed(rating)
                        var rememberedRating = composer.rememberedValue()
                        if (ratingChanged || rememberedRating === empty) {
                            rememberedRating = VodScreenKt.mediaRatingLabel(movie.rating)
                            composer.updateRememberedValue(rememberedRating)
                        }
                        val ratingLabel = rememberedRating as String?
                        composer.end(false)

                        val element = SizeKt.FillWholeMaxSize
                        composer.startReplaceableGroup(-483455358)
                        val horizontal = Alignment.Companion.Start
                        val columnPolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, horizontal, composer)
                        composer.startReplaceableGroup(-1323940314)
                        val compoundKeyHash = composer.compoundKeyHash
                        val map = composer.currentCompositionLocalScope()
                        val constructor = ComposeUiNode.Companion.Constructor
                        val materializer = LayoutKt.modifierMaterializerOf(element)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                        Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                        val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                        Updater.set_impl(composer, map, setLocals)
                        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                            `RowScope$_CC`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                        }
                        `RowScope$_CC`.m(composer, materializer, composer, zero, 2058660585)

                        // Poster area with a 2:3 aspect ratio
                        val posterModifier = ImageKt.background_bw27NRU(
                            OffsetKt.aspectRatio(SizeKt.fillMaxWidth(companion, 1.0f), 0.6666667f, false),
                            CardKt.getColorScheme(composer).surfaceVariant,
                            ColorKt.RectangleShape
                        )
                        composer.startReplaceableGroup(733328855)
                        val boxPolicy = BoxKt.rememberBoxMeasurePolicy(Alignment.Companion.TopStart, false, composer)
                        composer.startReplaceableGroup(-1323940314)
                        val boxKeyHash = composer.compoundKeyHash
                        val boxLocals = composer.currentCompositionLocalScope()
                        val boxMaterializer = LayoutKt.modifierMaterializerOf(posterModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, boxLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                            `RowScope$_CC`.m(boxKeyHash, composer, boxKeyHash, setKeyHash)
                        }
                        `RowScope$_CC`.m(composer, boxMaterializer, composer, zero, 2058660585)
                        composer.startReplaceableGroup(5004770)
                        // The image source is rebuilt only when the movie object changes, so an
                        // unchanged movie keeps the same request.
                        val movieChanged = composer.changed(movie)
                        var rememberedImage = composer.rememberedValue()
                        if (movieChanged || rememberedImage === empty) {
                            rememberedImage = VodScreenLambda2(movie, 3)
                            composer.updateRememberedValue(rememberedImage)
                        }
                        val imageModel = rememberedImage as Function0<*>
                        composer.end(false)
                        UnsignedKt.GlideImage(
                            imageModel, element, null, null, null, null,
                            ImageOptions(null, ContentScale.Companion.Crop, 123), null, null, null, composer,
                            12582960, 0, 16252
                        )
                        // Gradient overlay fading the poster into the surface colour
                        val overlayModifier = BoxScopeInstance.INSTANCE.matchParentSize()
                        // The poster stays fully visible over its top 55%, then fades to the dark
                        // surface colour by the bottom edge.
                        val start = 0.55f
                        val transparent = Color(Color.Transparent)
                        val startStop = Pair(start, transparent)
                        val end = 1.0f
                        val surfaceDark = Color(ThemeColorKt.SurfaceDark)
                        BoxKt.Box(
                            ImageKt.`background$default`(
                                overlayModifier,
                                Lock.`verticalGradient_8A_3gB4$default`(arrayOf(startStop, Pair(end, surfaceDark))),
                                null,
                                6
                            ),
                            composer,
                            0
                        )
                        // Four ends close, in order, the poster box, its node, and the two
                        // enclosing groups; changing this sequence breaks the matching starts
                        // above.
                        composer.end(false)
                        composer.end(true)
                        composer.end(false)
                        composer.end(false)

                        val detailsModifier = OffsetKt.padding_VpY3zN4(companion, 14.0f, 12.0f)
                        val detailsPolicy = ColumnKt.columnMeasurePolicy(
                            `Renderer$_CC`.m(8.0f, spacedBy, composer, -483455358),
                            horizontal,
                            composer
                        )
                        composer.startReplaceableGroup(-1323940314)
                        val detailsKeyHash = composer.compoundKeyHash
                        val detailsLocals = composer.currentCompositionLocalScope()
                        val detailsMaterializer = LayoutKt.modifierMaterializerOf(detailsModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, detailsPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, detailsLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != detailsKeyHash) {
                            `RowScope$_CC`.m(detailsKeyHash, composer, detailsKeyHash, setKeyHash)
                        }
                        // The details column keeps 8 dp between its children and is padded 14 dp
                        // horizontally and 12 dp vertically.
                        `RowScope$_CC`.m(composer, detailsMaterializer, composer, zero, 2058660585)
                        val title = VodScreenKt.mediaCleanTitle(movie.name)
                        val titleMedium = CardKt.getTypography(composer).titleMedium
                        TextKt.Text__4IGK_g(
                            title, null, 0L, 0L, null, FontWeight.Bold, null, 0L, null, 0L, 2, false,
                            2, 0, titleMedium, composer, 196608, 3120, 55262
                        )

                        // Badges row: year, quality, rating
                        val rowPolicy = RowKt.rowMeasurePolicy(
                            `Renderer$_CC`.m(6.0f, spacedBy, composer, 693286680),
                            Alignment.Companion.Top,
                            composer
                        )
                        composer.startReplaceableGroup(-1323940314)
                        val rowKeyHash = composer.compoundKeyHash
                        val rowLocals = composer.currentCompositionLocalScope()
                        val rowMaterializer = LayoutKt.modifierMaterializerOf(companion)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, rowLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                            `RowScope$_CC`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
                        }
                        `RowScope$_CC`.m(composer, rowMaterializer, composer, zero, 2058660585)
                        // Each badge is optional, and a missing value produces an empty group with
                        // its own key so the following badges keep stable slots.
                        if (year == null) {
                            composer.startReplaceableGroup(343282023)
                        } else {
                            composer.startReplaceableGroup(343282024)
                            VodScreenKt.MediaBadge_RPmYEkk(0, CardKt.getColorScheme(composer).onSurface, composer, year)
                        }
                        composer.end(false)
                        if (qualityTag == null) {
                            composer.startReplaceableGroup(343370249)
                        } else {
                            composer.startReplaceableGroup(343370250)
                            VodScreenKt.MediaBadge_RPmYEkk(0, CardKt.getColorScheme(composer).primary, composer, qualityTag)
                        }
                        composer.end(false)
                        if (ratingLabel == null) {
                            composer.startReplaceableGroup(343455220)
                        } else {
                            composer.startReplaceableGroup(343455221)
                            // The rating badge uses a fixed colour, not one from the colour
                            // scheme, so it does not follow the theme.
                            val ratingText = "★ " + ratingLabel
                            VodScreenKt.MediaBadge_RPmYEkk(48, ColorKt.Color(4294951465L), composer, ratingText)
                        }
                        composer.end(false)
                        `RowScope$_CC`.m(composer, false, true, false, false)

                        // Watch progress is only shown once playback has really started
                        if (progress == null || !(progress > 0.01f)) {
                            progress = null
                        }
                        if (progress == null) {
                            composer.startReplaceableGroup(1204138175)
                        } else {
                            composer.startReplaceableGroup(1204138176)
                            TextKt.Text__4IGK_g(
                                `RowScope$_CC`.m("Commencé · ", (progress * 100.0f).toInt(), " %"), null,
                                CardKt.getColorScheme(composer).primary, 0L, null, null, null, 0L, null, 0L, 0,
                                false, 0, 0, CardKt.getTypography(composer).labelMedium, composer, 0, 0, 65530
                            )
                        }
                        composer.end(false)
                        // Null and blank synopses both show the loading text, so an empty string
                        // never produces an empty text block.
                        if (synopsis != null) {
                            if (synopsis.isBlank()) {
                                synopsis = null
                            }
                            if (synopsis == null) {
                                synopsis = "Synopsis en cours de chargement…"
                            }
                        } else {
                            synopsis = "Synopsis en cours de chargement…"
                        }
                        val bodySmall = CardKt.getTypography(composer).bodySmall
                        TextKt.Text__4IGK_g(
                            synopsis, null, CardKt.getColorScheme(composer).onSurfaceVariant, 0L, null, null,
                            null, 0L, null, 0L, 2, false, 8, 0, bodySmall, composer, 0, 3120, 55290
                        )
                        // The two closing calls end the details column and then the outer column,
                        // matching the order in which they were opened.
                        `RowScope$_CC`.m(composer, false, true, false, false)
                        `RowScope$_CC`.m(composer, false, true, false, false)
                    }
                }
                return unit
            }
        }
    }
}
