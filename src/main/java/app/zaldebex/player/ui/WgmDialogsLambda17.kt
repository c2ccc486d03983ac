package app.zaldebex.player.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.`Arrangement$spacedBy$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.`RowScope$_CC`
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnitKt
import androidx.core.app.NavUtils
import androidx.media3.exoplayer.`Renderer$_CC`

import kotlin.collections.CollectionsKt__IterablesKt

/**
 * Dialog panel: a full-screen scrim with a centred gradient card holding a title,
 * an optional subtitle, a scrollable body slot and an end-aligned action row.
 */
class WgmDialogsLambda17(
    val width: Float,
    val title: String,
    val subtitle: String?,
    val topContent: ComposableLambdaImpl,
    val bottomContent: ComposableLambdaImpl
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        val changed = p2 as Int
        val spacedBy = `Arrangement$spacedBy$1`.INSTANCE
        // Skips only when bits 0–1 of changed equal 2 (no parameter changed) and the composer
        // allows skipping; otherwise the whole tree is emitted again.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Full-screen scrim; the card is centred inside it.
            val fullSize = SizeKt.FillWholeMaxSize
            val scrimColor = ColorKt.Color(0xB3030612L)
            val rectangle = ColorKt.RectangleShape
            val companion = Modifier.Companion
            // Background comes before padding, so the scrim covers the whole screen while the card
            // keeps a 24dp margin from every edge.
            val scrimModifier = OffsetKt.padding_3ABfNKs(
                fullSize.then(ImageKt.background_bw27NRU(companion, scrimColor, rectangle)).then(companion),
                24.0f,
            )
            val center = Alignment.Center
            composer.startReplaceableGroup(733328855)
            // Min constraints are not propagated, so the card keeps its own size and is centred
            // rather than stretched to the scrim.
            val boxPolicy = BoxKt.rememberBoxMeasurePolicy(center, false, composer)
            composer.startReplaceableGroup(-1323940314)
            val boxKeyHash = composer.compoundKeyHash
            val boxLocals = composer.currentCompositionLocalScope()
            val nodeFactory = ComposeUiNode.Constructor
            val boxMaterializer = LayoutKt.modifierMaterializerOf(scrimModifier)
            composer.startReusableNode()
            // A new layout node is created only on first composition; on recomposition the
            // existing node is reused.
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater.set_impl(composer, boxLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the remembered one,
            // avoiding redundant node updates.
            if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                `RowScope$_CC`.m(boxKeyHash, composer, boxKeyHash, setKeyHash)
            }
            `RowScope$_CC`.m(composer, boxMaterializer, composer, 0, 2058660585)

            // Card: width-limited, clipped, vertical gradient and hairline white border.
            val clipped = ClipKt.clip(
                SizeKt.fillMaxWidth(SizeKt.`widthIn_VpY3zN4$default`(companion, width, 1), 1.0f),
                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(24.0f),
            )
            val topColor = Color(WgmDialogsKt.wgmTone(0xF51C1650L))
            val bottomColor = Color(WgmDialogsKt.wgmTone(0xF50A1030L))
            val colors = CollectionsKt__IterablesKt.listOf(arrayOf(topColor, bottomColor))
            val gradientStart = NavUtils.Offset(0.0f, 0.0f)
            // An infinite end offset stretches the vertical gradient over the card's full height,
            // whatever it measures to.
            val gradientEnd = NavUtils.Offset(0.0f, Float.POSITIVE_INFINITY)
            val gradientModifier = ImageKt.`background$default`(
                clipped,
                LinearGradient(colors, null, gradientStart, gradientEnd),
                null,
                6,
            )
            val white = Color.White
            // Border and clip share the 24dp radius so the outline follows the clipped edge; the
            // 26dp padding applies inside the border and insets all card content.
            val cardModifier = OffsetKt.padding_3ABfNKs(
                ImageKt.border_xT4_qwU(
                    gradientModifier,
                    1.0f,
                    Color.`copy_wmQWz5c$default`(0.14f, white),
                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(24.0f),
                ),
                26.0f,
            )
            // Title, subtitle, body and action row are spaced 12dp apart.
            val cardArrangement = `Renderer$_CC`.m(12.0f, spacedBy, composer, -483455358)
            val start = Alignment.Start
            val cardPolicy = ColumnKt.columnMeasurePolicy(cardArrangement, start, composer)
            composer.startReplaceableGroup(-1323940314)
            val cardKeyHash = composer.compoundKeyHash
            val cardLocals = composer.currentCompositionLocalScope()
            val cardMaterializer = LayoutKt.modifierMaterializerOf(cardModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, cardPolicy, setMeasurePolicy)
            Updater.set_impl(composer, cardLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != cardKeyHash) {
                `RowScope$_CC`.m(cardKeyHash, composer, cardKeyHash, setKeyHash)
            }
            `RowScope$_CC`.m(composer, cardMaterializer, composer, 0, 2058660585)
            TextKt.Text__4IGK_g(
                title, null, white, TextUnitKt.getSp(22), null, FontWeight.Bold, null, 0L, null, 0L, 0, false, 0, 0,
                null, composer, 200064, 0, 131026,
            )
            val subtitle = subtitle
            // Each branch opens its own group key so the composer does not reuse slots from the
            // other layout when the subtitle appears or disappears; the two keys must stay
            // distinct.
            if (subtitle == null) {
                composer.startReplaceableGroup(-1047122678)
                composer.end(false)
            } else {
                composer.startReplaceableGroup(-1047122677)
                TextKt.Text__4IGK_g(
                    subtitle, null, Color.`copy_wmQWz5c$default`(0.6f, white), TextUnitKt.getSp(14), null, null,
                    null, 0L, null, TextUnitKt.getSp(19), 0, false, 0, 0, null, composer, 3456, 6, 130034,
                )
                composer.end(false)
            }

            // Scrollable body slot.
            val bodyModifier = ImageKt.`verticalScroll$default`(
                ColumnScopeInstance.weight(companion, false),
                ImageKt.rememberScrollState(composer),
            )
            val bodyPolicy = ColumnKt.columnMeasurePolicy(
                `Renderer$_CC`.m(8.0f, spacedBy, composer, -483455358),
                start,
                composer,
            )
            composer.startReplaceableGroup(-1323940314)
            val bodyKeyHash = composer.compoundKeyHash
            val bodyLocals = composer.currentCompositionLocalScope()
            val bodyMaterializer = LayoutKt.modifierMaterializerOf(bodyModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, bodyPolicy, setMeasurePolicy)
            Updater.set_impl(composer, bodyLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != bodyKeyHash) {
                `RowScope$_CC`.m(bodyKeyHash, composer, bodyKeyHash, setKeyHash)
            }
            `RowScope$_CC`.m(composer, bodyMaterializer, composer, 0, 2058660585)
            // The body slot receives ColumnScopeInstance so its children can use column modifiers;
            // its items are spaced 8dp apart.
            topContent.invoke(ColumnScopeInstance, composer, 6)
            `RowScope$_CC`.m(composer, false, true, false, false)

            // Action row aligned to the end of the card.
            val actionsModifier = OffsetKt.`padding_qDBjuR0$default`(
                ColumnScopeInstance.align(companion, Alignment.End),
                0.0f,
                4.0f,
                0.0f,
                0.0f,
                13,
            )
            val actionsPolicy = RowKt.rowMeasurePolicy(
                `Renderer$_CC`.m(12.0f, spacedBy, composer, 693286680),
                Alignment.Top,
                composer,
            )
            composer.startReplaceableGroup(-1323940314)
            val actionsKeyHash = composer.compoundKeyHash
            val actionsLocals = composer.currentCompositionLocalScope()
            val actionsMaterializer = LayoutKt.modifierMaterializerOf(actionsModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, actionsPolicy, setMeasurePolicy)
            Updater.set_impl(composer, actionsLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != actionsKeyHash) {
                `RowScope$_CC`.m(actionsKeyHash, composer, actionsKeyHash, setKeyHash)
            }
            `RowScope$_CC`.m(composer, actionsMaterializer, composer, 0, 2058660585)
            bottomContent.invoke(RowScopeInstance, composer, 6)
            `RowScope$_CC`.m(composer, false, true, false, false)
            `RowScope$_CC`.m(composer, false, true, false, false)
            `RowScope$_CC`.m(composer, false, true, false, false)
        }
        return Unit
    }
}
