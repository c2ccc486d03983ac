/*
 * Supplies the footer-row content for two TV windows as one composable function object, with
 * classId picking which pair of pills to draw. The two secondary constructors fix classId and pack
 * their arguments into the untyped first, second and third fields in different orders. invoke
 * casts those fields back, so each constructor's argument order must stay matched with the casts
 * in its branch. Both branches emit two PillButtons and attach the focus requester to the second,
 * primary one.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.zaldebex.player.MainActivity
import app.zaldebex.player.ColorKeyWindowActions

/**
 * Row content for Compose. classId 0 draws the update buttons and any other value draws
 * Effacer and Terminer.
 */
internal class WindowFooterButtons(
    private val first: Any?,
    private val onClick: () -> Unit,
    private val second: Any?,
    private val third: Any?,
    private val requester: FocusRequester,
    private val classId: Int
) : @Composable (RowScope) -> Unit {
    
    /**
     * Update-prompt form. The Int? goes to first, the retry function to second and the String? to
     * third. The 0x0 branch reads them back as download progress, error message and retry action.
     */
    constructor(
        integer: Int?,
        function: () -> Unit,
        s: String?,
        function1: () -> Unit,
        requester: FocusRequester
    ) : this(integer, function, s, function1, requester, 0x0)
    
    /**
     * Colour-key form. state1, the MutableIntState, goes to second and the Boolean state to third,
     * which reverses this constructor's parameter order. That order matches the casts in the else
     * branch.
     */
    constructor(
        activity: MainActivity,
        function: () -> Unit,
        requester: FocusRequester,
        state: MutableState<Boolean>,
        state1: MutableIntState
    ) : this(activity, function, state1, state, requester, 0x1)
    
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Any classId other than 0x0 takes the else branch, so the fields must then hold the
        // activity-form values or the casts throw ClassCastException.
        when (classId) {
            0x0 -> {
                // The nullable cast accepts a null first, and null is the value that shows the
                // buttons. For example, progress 40 hides both pills, while null shows them.
                val downloadProgress = first as Int?
                val errorMessage = second as String?
                val onRetryDownload = third as () -> Unit
                run {
                    // The buttons appear only while there is no download progress, so the row
                    // is empty during a download.
                    if (downloadProgress == null) {
                        PillButton(
                            "Plus tard",
                            onClick,
                        )
                        // The label reads Réessayer after an error. This button carries the
                        // focus requester, so it gets focus rather than Plus tard.
                        PillButton(
                            if (errorMessage != null) {
                                "Réessayer"
                            } else {
                                "Télécharger et installer"
                            },
                            onRetryDownload,
                            Modifier.focusRequester(requester),
                            Icons.Filled.Download,
                            true,
                        )
                    }
                }
            }
            else -> {
                val activity = first as MainActivity
                val startCursor = second as MutableIntState
                val showStartCursor = third as MutableState<Boolean>
                run {
                    // The click callback is rebuilt only when activity changes or nothing is
                    // remembered yet. Recompositions otherwise reuse the same instance.
                    val onClear = remember(activity) {
                        // The action receives the state holders themselves rather than their
                        // values, so any change it makes is seen by everything else that reads
                        // showStartCursor and startCursor.
                        ColorKeyWindowActions(
                            activity,
                            showStartCursor,
                            startCursor,
                            0x7
                        )
                    }
                    // Effacer is the non-primary pill, so it is drawn as a chip while unfocused
                    // and turns white when focused.
                    PillButton(
                        "Effacer",
                        onClear as () -> Unit,
                    )
                    // Terminer carries the focus requester, so focus lands here rather than
                    // on Effacer.
                    PillButton(
                        "Terminer",
                        onClick,
                        Modifier.focusRequester(requester),
                        null,
                        true,
                    )
                }
            }
        }
    }
}
