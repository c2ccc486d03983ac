/*
 * Holds the dialog parts of the TV skin: palette helpers, WgmDialog, a focus request that retries,
 * a bordered card, and two ready dialogs. WgmDialog puts a WgmDialogPanel into a platform Dialog
 * window and can give the focus to a requester. The code dialog and the confirm dialog both go
 * through WgmDialog. Each passes a remembered requester that is attached to its text field or its
 * Confirmer pill, so that element takes the focus when the window opens.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zaldebex.player.ui.vod.requestFocusSafely

/** Red of destructive actions and selected danger chips. */
val WgmDanger = Color(0xFFFF5A6E)

/**
 * The colour of an ARGB tone of the WGM palette.
 */
fun wgmTone(argb: Long): Color = Color(argb)

/**
 * Whether the TV skin is the one in use; this build has only the TV skin.
 */
fun isWgmTv(): Boolean = true

/**
 * A dialog in its own window: the scrim and gradient card of [WgmDialogPanel] with [title],
 * [subtitle], the scrolling [content] and the [actions] row. Back calls [onDismiss];
 * [focusRequester], when given, gets the focus once the dialog shows.
 */
@Composable
fun WgmDialog(
    title: String,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    width: Dp = 520.dp,
    dismissOnClickOutside: Boolean = false,
    focusRequester: FocusRequester? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // With usePlatformDefaultWidth false, the window is not held to the platform's dialog width,
    // so the panel's scrim can fill it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = dismissOnClickOutside,
        ),
    ) {
        // width.value drops the Dp unit, and WgmDialogPanel turns the number back into dp.
        WgmDialogPanel(width.value, title, subtitle, content, actions)()
        if (focusRequester != null) {
            // Keyed on Unit, the request runs once each time the dialog enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) { focusRequester.requestFocusSafely() }
        }
    }
}

/**
 * Asks for the focus once a node carries this requester: a [WgmDialog] composes its content in its
 * own window, some frames after its caller's effects have started. With no such node after a
 * second, the focus stays where it was.
 */
suspend fun FocusRequester.requestFocusWhenShown() {
    // There are 60 attempts with one frame between them, which at 60 frames per second is about
    // one second.
    repeat(60) {
        // requestFocus throws while no node carries the requester, and runCatching turns that
        // throw into another try on the next frame.
        if (runCatching { requestFocus() }.isSuccess) return
        withFrameNanos {}
    }
}

/**
 * A rounded panel in the dialog tones with a hairline border.
 */
@Composable
fun WgmCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The clip comes first, so the background and border follow the 20dp rounding. The padding
    // comes last, so the content sits 18dp inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(wgmTone(0xFF0B1530L))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .padding(18.dp),
    ) {
        content()
    }
}

/**
 * A dialog asking for a code: [onChange] follows the field, "Valider" hands the code to
 * [onSubmit] while [enabled], "Annuler" and Back call [onDismiss].
 */
@Composable
fun WgmCodeDialog(
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    // The typed code is kept only in this dialog and starts empty each time the dialog enters
    // composition.
    var code by remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    // While enabled is false, Valider does nothing and the dialog stays open. Back and Annuler
    // still call onDismiss.
    WgmDialog(
        title = title,
        onDismiss = onDismiss,
        focusRequester = fieldFocus,
        actions = {
            PillButton("Annuler", onDismiss)
            PillButton("Valider", { if (enabled) onSubmit(code) }, primary = true)
        },
    ) {
        // The field keeps no text of its own; each edit is stored in code and then passed to
        // onChange, so Valider always submits the latest text.
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it
                onChange(it)
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
            ),
            modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus),
        )
    }
}

/**
 * A yes/no dialog: [message] under [title], "Annuler" and a "Confirmer" pill (the primary one
 * when [highlighted]) that runs [onConfirm] and holds the focus; Back calls [onDismiss].
 */
@Composable
fun WgmConfirmDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String,
    highlighted: Boolean,
) {
    // The Confirmer pill takes the focus on open even when it is not highlighted as primary.
    val confirmFocus = remember { FocusRequester() }
    WgmDialog(
        title = title,
        onDismiss = onDismiss,
        focusRequester = confirmFocus,
        actions = {
            PillButton("Annuler", onDismiss)
            PillButton(
                "Confirmer",
                onConfirm,
                Modifier.focusRequester(confirmFocus),
                primary = highlighted,
            )
        },
    ) {
        // The message sits in the body slot of the panel, so a long message scrolls above the
        // buttons.
        Text(message, color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp, lineHeight = 22.sp)
    }
}
