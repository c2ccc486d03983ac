package app.zaldebex.player.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.`Arrangement$spacedBy$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.HorizontalAlignElement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.`RowScope$_CC`
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.input.key.Key_androidKt
import androidx.compose.ui.layout.`ContentScale$Companion`
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnitKt
import androidx.core.app.NavUtils
import androidx.media3.exoplayer.`Renderer$_CC`
import app.zaldebex.player.`MainActivityKt$$ExternalSyntheticLambda4`
import app.zaldebex.player.`MainActivityKt$TvNavigationItem$1$1`
import com.skydoves.landscapist.ImageOptions
import kotlin.UnsignedKt
import okhttp3.internal.`Util$$ExternalSyntheticLambda3`

/**
 * Body of the info sheet, holding every argument it draws. It is invoked with a composer and
 * change flags, and always returns Unit.
 */
class `WgmInfoSheetKt$$ExternalSyntheticLambda0`(
    @JvmField val tags: List<String>,
    @JvmField val isLive: Boolean,
    @JvmField val progress: Float?,
    @JvmField val focusRequester: FocusRequester?,
    @JvmField val onClose: Function0<Unit>?,
    @JvmField val imageUrl: String?,
    @JvmField val subtitle: String?,
    @JvmField val title: String?,
    @JvmField val description: String?,
    @JvmField val infoLines: List<InfoLine>,
    @JvmField val focused: MutableState<Boolean>
) : Function2<Any?, Any?, Any?> {

    /**
     * Nothing is drawn for a blank image URL, subtitle or description, or for empty tags when not
     * live. A null progress drops the bar. Each skipped part still opens and closes its own group.
     */
    override fun invoke(composerArg: Any?, flags: Any?): Any? {
        // The first argument must be a ComposerImpl and the second an Int. Any other type throws
        // ClassCastException before anything is emitted.
        val composer = composerArg as ComposerImpl
        val changedFlags = flags as Int
        val start = `Alignment$Companion`.Start
        val spacedByAlignment = `Arrangement$spacedBy$1`.INSTANCE
        // If the caller reports no change in the low two flag bits and the composer allows
        // skipping, the whole previous output is kept as is.
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Dimmed full-screen backdrop
            val fillMaxSize = SizeKt.FillWholeMaxSize
            val backdropColor = ColorKt.Color(3003319826L)
            val rectangleShape = ColorKt.RectangleShape
            val backdrop = ImageKt.background_bw27NRU(fillMaxSize, backdropColor, rectangleShape)
            val center = `Alignment$Companion`.Center
            composer.startReplaceableGroup(733328855)
            // Center alignment with propagateMinConstraints false keeps the card centered on the
            // backdrop at its own size, not stretched to fill it.
            val rememberBoxMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(center, false, composer)
            composer.startReplaceableGroup(-1323940314)
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalScope = composer.currentCompositionLocalScope()
            val nodeConstructor = `ComposeUiNode$Companion`.Constructor
            val modifierMaterializerOf = LayoutKt.modifierMaterializerOf(backdrop)
            composer.startReusableNode()
            // On first composition a new layout node is created. On later passes the node already
            // in the slot table is reused, so its identity survives recomposition.
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
            Updater.set_impl(composer, rememberBoxMeasurePolicy, setMeasurePolicy)
            val setResolvedCompositionLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
            Updater.set_impl(composer, currentCompositionLocalScope, setResolvedCompositionLocals)
            val setCompositeKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the stored one,
            // avoiding a redundant node update each pass.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                `RowScope$_CC`.m(currentCompositeKeyHash, composer, currentCompositeKeyHash, setCompositeKeyHash)
            }
            `RowScope$_CC`.m(composer, modifierMaterializerOf, composer, 0, 2058660585)

            // Sheet card with gradient background and border
            val companion = `Modifier$Companion`.`$$INSTANCE`
            // The width cap comes first, then 72% of what is left. A 1000dp parent is capped to
            // 720dp, giving a 518.4dp card. A 600dp parent gives 432dp.
            val clippedCard = ClipKt.clip(SizeKt.fillMaxWidth(SizeKt.`widthIn_VpY3zN4$default`(companion, 720.0f, 1),
                    0.72f), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(24.0f))
            val topColor = Color(ColorKt.Color(4061866588L))
            val bottomTone = WgmDialogsKt.wgmTone(4060745776L)
            val gradientColors = listOf(topColor, Color(bottomTone))
            val gradientStart = NavUtils.Offset(0.0f, 0.0f)
            // An infinite end Y stretches the vertical gradient to the bottom edge of whatever
            // height the card ends up with.
            val gradientEnd = NavUtils.Offset(0.0f, Float.POSITIVE_INFINITY)
            val gradientCard = ImageKt.`background$default`(clippedCard,
                    LinearGradient(gradientColors, null, gradientStart, gradientEnd), null, 6)
            val white = Color.White
            // Border is applied before padding, so it hugs the clipped card edge while content
            // sits 28dp inside it.
            val cardModifier = OffsetKt.padding_3ABfNKs(ImageKt.border_xT4_qwU(gradientCard, 1.0f,
                    Color.`copy_wmQWz5c$default`(0.14f, white), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(24.0f)),
                    28.0f)
            val cardMeasurePolicy = ColumnKt.columnMeasurePolicy(`Renderer$_CC`.m(12.0f, spacedByAlignment, composer,
                    -483455358), start, composer)
            composer.startReplaceableGroup(-1323940314)
            val currentCompositeKeyHash2 = composer.compoundKeyHash
            val currentCompositionLocalScope2 = composer.currentCompositionLocalScope()
            val modifierMaterializerOf2 = LayoutKt.modifierMaterializerOf(cardModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, cardMeasurePolicy, setMeasurePolicy)
            Updater.set_impl(composer, currentCompositionLocalScope2, setResolvedCompositionLocals)
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash2) {
                `RowScope$_CC`.m(currentCompositeKeyHash2, composer, currentCompositeKeyHash2, setCompositeKeyHash)
            }
            `RowScope$_CC`.m(composer, modifierMaterializerOf2, composer, 0, 2058660585)

            // Header row: optional logo, subtitle and title
            val centerVertically = `Alignment$Companion`.CenterVertically
            composer.startReplaceableGroup(693286680)
            val arrangementStart = OffsetKt.Start
            val headerMeasurePolicy = RowKt.rowMeasurePolicy(arrangementStart, centerVertically, composer)
            composer.startReplaceableGroup(-1323940314)
            val currentCompositeKeyHash3 = composer.compoundKeyHash
            val currentCompositionLocalScope3 = composer.currentCompositionLocalScope()
            val modifierMaterializerOf3 = LayoutKt.modifierMaterializerOf(companion)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, headerMeasurePolicy, setMeasurePolicy)
            Updater.set_impl(composer, currentCompositionLocalScope3, setResolvedCompositionLocals)
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash3) {
                `RowScope$_CC`.m(currentCompositeKeyHash3, composer, currentCompositeKeyHash3, setCompositeKeyHash)
            }
            `RowScope$_CC`.m(composer, modifierMaterializerOf3, composer, 0, 2058660585)
            val imageUrl = this.imageUrl
            val empty = `Composer$Companion`.Empty
            // The logo box appears only for a non-null, non-blank URL. The else branch opens an
            // empty group under a different key so the slot table stays aligned.
            if (imageUrl != null && !imageUrl.isBlank()) {
                composer.startReplaceableGroup(-1068711455)
                val logoModifier = ImageKt.background_bw27NRU(ClipKt.clip(SizeKt.size_VpY3zN4(companion, 76.0f, 48.0f),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f)), Color.`copy_wmQWz5c$default`(0.9f, white),
                        rectangleShape)
                composer.startReplaceableGroup(733328855)
                val logoMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(center, false, composer)
                composer.startReplaceableGroup(-1323940314)
                val currentCompositeKeyHash4 = composer.compoundKeyHash
                val currentCompositionLocalScope4 = composer.currentCompositionLocalScope()
                val modifierMaterializerOf4 = LayoutKt.modifierMaterializerOf(logoModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeConstructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, logoMeasurePolicy, setMeasurePolicy)
                Updater.set_impl(composer, currentCompositionLocalScope4, setResolvedCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash4) {
                    `RowScope$_CC`.m(currentCompositeKeyHash4, composer, currentCompositeKeyHash4, setCompositeKeyHash)
                }
                `RowScope$_CC`.m(composer, modifierMaterializerOf4, composer, 0, 2058660585)
                composer.startReplaceableGroup(5004770)
                // The image model is keyed on the URL. It is rebuilt only when the URL changes, so
                // the image loader sees the same provider across recompositions.
                val imageUrlChanged = composer.changed(imageUrl)
                var imageModel = composer.rememberedValue()
                if (imageUrlChanged || imageModel === empty) {
                    imageModel = `WgmInfoSheetKt$$ExternalSyntheticLambda2`(imageUrl, 0)
                    composer.updateRememberedValue(imageModel)
                }
                val imageModelProvider = imageModel as Function0<*>
                composer.end(false)
                UnsignedKt.GlideImage(imageModelProvider, OffsetKt.padding_3ABfNKs(fillMaxSize, 4.0f), null, null, null,
                        null, ImageOptions(null, `ContentScale$Companion`.Fit, 123), null, null, null, composer, 12582960,
                        0, 16252)
                `RowScope$_CC`.m(composer, false, true, false, false)
                `Renderer$_CC`.m(companion, 16.0f, composer, false)
            } else {
                composer.startReplaceableGroup(-1071939485)
                composer.end(false)
            }
            if (!(1.0f > 0.0)) {
                `Util$$ExternalSyntheticLambda3`.`m$1`(`RowScope$_CC`.m("invalid weight ", 1.0f,
                        "; must be greater than zero") as Any)
                return null
            }
            // Weight 1 with fill on makes the title column take all row width left after the logo,
            // so long titles wrap instead of pushing past the card.
            val layoutWeightElement = LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true)
            composer.startReplaceableGroup(-483455358)
            val titleMeasurePolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, start, composer)
            composer.startReplaceableGroup(-1323940314)
            val currentCompositeKeyHash5 = composer.compoundKeyHash
            val currentCompositionLocalScope5 = composer.currentCompositionLocalScope()
            val modifierMaterializerOf5 = LayoutKt.modifierMaterializerOf(layoutWeightElement)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, titleMeasurePolicy, setMeasurePolicy)
            Updater.set_impl(composer, currentCompositionLocalScope5, setResolvedCompositionLocals)
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash5) {
                `RowScope$_CC`.m(currentCompositeKeyHash5, composer, currentCompositeKeyHash5, setCompositeKeyHash)
            }
            `RowScope$_CC`.m(composer, modifierMaterializerOf5, composer, 0, 2058660585)
            var subtitle = this.subtitle
            // A blank subtitle is treated like null and shows nothing.
            if (subtitle == null || subtitle.isBlank()) {
                subtitle = null
            }
            if (subtitle == null) {
                // Present and absent branches use distinct group keys, so toggling the subtitle
                // does not confuse later slots.
                composer.startReplaceableGroup(1023031518)
                composer.end(false)
            } else {
                composer.startReplaceableGroup(1023031519)
                TextKt.Text__4IGK_g(subtitle, null, Color.`copy_wmQWz5c$default`(0.6f, white), TextUnitKt.getSp(14), null,
                        null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 3456, 3120, 120818)
                composer.end(false)
            }
            val titleFontSize = TextUnitKt.getSp(26)
            val bold = FontWeight.Bold
            val titleLineHeight = TextUnitKt.getSp(30)
            TextKt.Text__4IGK_g(title, null, white, titleFontSize, null, bold, null, 0L, null, titleLineHeight, 2, false,
                    2, 0, null, composer, 200064, 3126, 119762)
            `RowScope$_CC`.m(composer, false, true, false, false)
            `RowScope$_CC`.m(composer, false, true, false, false)

            // Live badge and tags
            val tags = this.tags
            val tagsEmpty = tags.isEmpty()
            val isLive = this.isLive
            // With no tags and no live flag the whole row is skipped, removing its 12dp column gap
            // as well.
            if (tagsEmpty && !isLive) {
                composer.startReplaceableGroup(-1610723449)
                composer.end(false)
            } else {
                composer.startReplaceableGroup(-1606340080)
                val tagsArrangement = `Arrangement$SpacedAligned`(10.0f, spacedByAlignment)
                composer.startReplaceableGroup(693286680)
                val tagsMeasurePolicy = RowKt.rowMeasurePolicy(tagsArrangement, centerVertically, composer)
                composer.startReplaceableGroup(-1323940314)
                val currentCompositeKeyHash6 = composer.compoundKeyHash
                val currentCompositionLocalScope6 = composer.currentCompositionLocalScope()
                val modifierMaterializerOf6 = LayoutKt.modifierMaterializerOf(companion)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeConstructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, tagsMeasurePolicy, setMeasurePolicy)
                Updater.set_impl(composer, currentCompositionLocalScope6, setResolvedCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash6) {
                    `RowScope$_CC`.m(currentCompositeKeyHash6, composer, currentCompositeKeyHash6, setCompositeKeyHash)
                }
                `RowScope$_CC`.m(composer, modifierMaterializerOf6, composer, 0, 2058660585)
                // The live badge is emitted before any tag, so it always sits leftmost in the row.
                if (isLive) {
                    composer.startReplaceableGroup(315297542)
                    val liveFontSize = TextUnitKt.getSp(12)
                    val liveLetterSpacing = TextUnitKt.getSp(1)
                    val liveModifier = OffsetKt.padding_VpY3zN4(ImageKt.background_bw27NRU(ClipKt.clip(companion,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(6.0f)), ColorKt.Color(4293212469L),
                            rectangleShape), 8.0f, 4.0f)
                    TextKt.Text__4IGK_g("EN DIRECT", liveModifier, white, liveFontSize, null, bold, null,
                            liveLetterSpacing, null, 0L, 0, false, 0, 0, null, composer, 12782982, 0, 130896)
                } else {
                    composer.startReplaceableGroup(310769992)
                }
                composer.end(false)
                composer.startReplaceableGroup(-405459803)
                // Tags are drawn in list order with no key, so they are matched by position when
                // the list changes. Duplicates are shown twice.
                for (tag in tags) {
                    val tagFontSize = TextUnitKt.getSp(14)
                    TextKt.Text__4IGK_g(tag,
                            OffsetKt.padding_VpY3zN4(ImageKt.background_bw27NRU(ClipKt.clip(companion,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f)),
                            Color.`copy_wmQWz5c$default`(0.12f, white), rectangleShape), 12.0f, 5.0f), white,
                            tagFontSize, null, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3456, 0, 131056)
                }
                `RowScope$_CC`.m(composer, false, false, true, false)
                composer.end(false)
                composer.end(false)
            }

            // Playback progress bar
            val progress = this.progress
            // A null progress hides the bar entirely. Zero still draws the empty track.
            if (progress == null) {
                composer.startReplaceableGroup(-1605451559)
                composer.end(false)
            } else {
                composer.startReplaceableGroup(-1605451558)
                val fraction: Float = progress
                val track = ClipKt.clip(SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 4.0f),
                        RoundedCornerShapeKt.CircleShape)
                val trackModifier = ImageKt.background_bw27NRU(track, Color.`copy_wmQWz5c$default`(0.18f, white),
                        rectangleShape)
                composer.startReplaceableGroup(733328855)
                val trackMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(`Alignment$Companion`.TopStart, false, composer)
                composer.startReplaceableGroup(-1323940314)
                val currentCompositeKeyHash7 = composer.compoundKeyHash
                val currentCompositionLocalScope7 = composer.currentCompositionLocalScope()
                val modifierMaterializerOf7 = LayoutKt.modifierMaterializerOf(trackModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeConstructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, trackMeasurePolicy, setMeasurePolicy)
                Updater.set_impl(composer, currentCompositionLocalScope7, setResolvedCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash7) {
                    `RowScope$_CC`.m(currentCompositeKeyHash7, composer, currentCompositeKeyHash7, setCompositeKeyHash)
                }
                `RowScope$_CC`.m(composer, modifierMaterializerOf7, composer, 0, 2058660585)
                // The filled part is clamped to the track. 1.3 fills it fully, -0.2 shows no fill,
                // 0.4 fills 40% of the width.
                BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.fillMaxHeight(SizeKt.fillMaxWidth(companion,
                        fraction.coerceIn(0.0f, 1.0f)), 1.0f), white, rectangleShape), composer, 0)
                composer.end(false)
                composer.end(true)
                `RowScope$_CC`.m(composer, false, false, false)
            }

            // Scrollable description and info lines
            val scrollModifier = ImageKt.`verticalScroll$default`(SizeKt.`heightIn_VpY3zN4$default`(companion, 0.0f,
                    230.0f, 1), ImageKt.rememberScrollState(composer))
            val detailsMeasurePolicy = ColumnKt.columnMeasurePolicy(`Renderer$_CC`.m(8.0f, spacedByAlignment, composer,
                    -483455358), start, composer)
            composer.startReplaceableGroup(-1323940314)
            val currentCompositeKeyHash8 = composer.compoundKeyHash
            val currentCompositionLocalScope8 = composer.currentCompositionLocalScope()
            val modifierMaterializerOf8 = LayoutKt.modifierMaterializerOf(scrollModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, detailsMeasurePolicy, setMeasurePolicy)
            Updater.set_impl(composer, currentCompositionLocalScope8, setResolvedCompositionLocals)
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash8) {
                `RowScope$_CC`.m(currentCompositeKeyHash8, composer, currentCompositeKeyHash8, setCompositeKeyHash)
            }
            `RowScope$_CC`.m(composer, modifierMaterializerOf8, composer, 0, 2058660585)
            var description = this.description
            // A blank description is treated like null and shows nothing.
            if (description == null || description.isBlank()) {
                description = null
            }
            if (description == null) {
                composer.startReplaceableGroup(2060125957)
                composer.end(false)
            } else {
                composer.startReplaceableGroup(2060125958)
                TextKt.Text__4IGK_g(description, null, Color.`copy_wmQWz5c$default`(0.78f, Color.White),
                        TextUnitKt.getSp(15), null, null, null, 0L, null, TextUnitKt.getSp(21), 0, false, 0, 0, null,
                        composer, 3456, 6, 130034)
                composer.end(false)
            }
            composer.startReplaceableGroup(66461199)
            // An empty list adds no rows. Each line is a top-aligned row, so a wrapping value
            // stays level with its label's first line.
            for (infoLine in infoLines) {
                composer.startReplaceableGroup(693286680)
                val lineMeasurePolicy = RowKt.rowMeasurePolicy(arrangementStart, `Alignment$Companion`.Top, composer)
                composer.startReplaceableGroup(-1323940314)
                val currentCompositeKeyHash9 = composer.compoundKeyHash
                val currentCompositionLocalScope9 = composer.currentCompositionLocalScope()
                val modifierMaterializerOf9 = LayoutKt.modifierMaterializerOf(companion)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeConstructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, lineMeasurePolicy, setMeasurePolicy)
                Updater.set_impl(composer, currentCompositionLocalScope9, setResolvedCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash9) {
                    `RowScope$_CC`.m(currentCompositeKeyHash9, composer, currentCompositeKeyHash9, setCompositeKeyHash)
                }
                `RowScope$_CC`.m(composer, modifierMaterializerOf9, composer, 0, 2058660585)
                val label = infoLine.label
                val labelColor = Color.`copy_wmQWz5c$default`(0.55f, white)
                val labelFontSize = TextUnitKt.getSp(14)
                // The fixed 170dp label width lines up all values in one column. A longer label
                // wraps within that width.
                TextKt.Text__4IGK_g(label, SizeKt.width_3ABfNKs(companion, 170.0f), labelColor, labelFontSize, null,
                        null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3504, 0, 131056)
                TextKt.Text__4IGK_g(infoLine.value, null, white, TextUnitKt.getSp(14), null, FontWeight.Medium, null,
                        0L, null, 0L, 0, false, 0, 0, null, composer, 200064, 0, 131026)
                `RowScope$_CC`.m(composer, false, true, false, false)
            }
            `RowScope$_CC`.m(composer, false, false, true, false)
            composer.end(false)
            OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 4.0f))

            // Close button, highlighted while focused
            val focused = this.focused
            // Focus swaps the palette: white background with a tone-colored label when focused, a
            // faint white background with a white label otherwise.
            val closeTextColor = if (focused.value) WgmDialogsKt.wgmTone(4278916400L) else Color.White
            val closeFontSize = TextUnitKt.getSp(16)
            val semiBold = FontWeight.SemiBold
            val end = `Alignment$Companion`.End
            // The requester is attached to the close button so the sheet can move focus onto it.
            val closeBackground = FocusTraversalKt.focusRequester(ImageKt.background_bw27NRU(ClipKt.clip(
                    HorizontalAlignElement(end), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f)),
                    if (focused.value) Color.White else Color.`copy_wmQWz5c$default`(0.1f, Color.White),
                    rectangleShape), focusRequester)
            composer.startReplaceableGroup(5004770)
            var focusListener = composer.rememberedValue()
            // This listener is remembered with no key. It keeps writing to the focused state
            // captured on first composition even if a different state is passed later.
            if (focusListener === empty) {
                focusListener = `MainActivityKt$$ExternalSyntheticLambda4`(focused, 8)
                composer.updateRememberedValue(focusListener)
            }
            val onFocusChanged = focusListener as Function1<*, *>
            composer.end(false)
            val focusModifier = FocusTraversalKt.onFocusChanged(closeBackground, onFocusChanged)
            composer.startReplaceableGroup(5004770)
            val onClose = this.onClose
            // The key handler is rebuilt whenever onClose changes, so a key press never calls a
            // stale callback.
            val onCloseChanged = composer.changed(onClose)
            var keyListener = composer.rememberedValue()
            if (onCloseChanged || keyListener === empty) {
                keyListener = `MainActivityKt$TvNavigationItem$1$1`(1, onClose)
                composer.updateRememberedValue(keyListener)
            }
            val onKeyEvent = keyListener as Function1<*, *>
            composer.end(false)
            // Close is reachable two ways: the key handler for remote or keyboard input, and
            // clickable for touch or select.
            TextKt.Text__4IGK_g("Fermer",
                    OffsetKt.padding_VpY3zN4(ImageKt.`clickable_XHw0xAI$default`(Key_androidKt.onKeyEvent(focusModifier,
                    onKeyEvent), false, onClose, 7), 26.0f, 10.0f), closeTextColor, closeFontSize, null, semiBold, null,
                    0L, null, 0L, 0, false, 0, 0, null, composer, 199686, 0, 131024)
            `RowScope$_CC`.m(composer, false, true, false, false)
            `RowScope$_CC`.m(composer, false, true, false, false)
        }
        return Unit
    }
}
