/*
 * Stores the arguments for one of two composable calls and replays that call when invoked. One
 * constructor captures a TvHomeBody call and the other captures a LivePlayerBar call. Each
 * constructor fixes classId and spreads its arguments over shared fields typed loosely enough to
 * hold either set. invoke then casts each field back to the type expected at the same position.
 * Because of this, where a constructor stores an argument must match where invoke reads it, or the
 * cast fails or the wrong value reaches a parameter.
 */
package app.zaldebex.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.player.LivePlayerInfo
import app.zaldebex.player.ui.player.LivePlayerBar
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream

// Recomposition callback shared by TvHomeBody (classId 0) and LivePlayerBar (classId 1); fields hold the captured arguments.
class TvHomeOrLiveBarCall : @Composable () -> Unit {
    /**
     * The constructor fixes this: 0 for the categories-based one, 1 for the Modifier-based one. invoke
     * casts the shared fields back according to this value.
     */
    val classId: Int
    /**
     * Holds the categories list in the home case and the Modifier in the bar case.
     */
    val modifierOrList: Any?
    val text: String
    /**
     * Holds the liveStreams list in the home case and the LivePlayerInfo in the bar case.
     */
    val infoOrList: Any?
    val textOrList: Any?
    val firstFlag: Boolean
    val secondFlag: Boolean
    /**
     * firstAction to seventhAction take the plain Function0 arguments in order, and invoke passes
     * them on in that same order.
     */
    val firstAction: Function0<Unit>
    val secondAction: Function0<Unit>
    val thirdAction: Function0<Unit>
    val fourthAction: Function0<Unit>
    val fifthAction: Function0<Unit>
    val sixthAction: Function0<Unit>
    val seventhAction: Function0<Unit>
    /**
     * Holds the home screen's requester, or the bar's closeRequester.
     */
    val focusRequester: FocusRequester
    /**
     * These three fields hold the favoriteStates, streamIconMap and categoryCounts maps in the
     * home case. In the bar case they hold the focus, play and tracks requesters.
     */
    val firstMapOrRequester: Any?
    val secondMapOrRequester: Any?
    val thirdMapOrRequester: Any?
    val firstCallbackOrRequester: Any?
    val secondCallbackOrRequester: Any?
    val thirdCallbackOrRequester: Any?
    val eighthAction: Function0<Unit>
    val changed: Int
    val changed1: Int
    val changed2: Int

    /**
     * Arguments are not stored in field order: liveStreams goes to infoOrList, watchHistory to textOrList and
     * onSettings to eighthAction, matching the positions TvHomeBody receives in invoke.
     */
    constructor(categories: List<*>, liveStreams: List<*>, favoriteStates: Map<*, *>, streamIconMap: Map<*, *>, categoryCounts: Map<*, *>, watchHistory: List<*>, flag: Boolean, text: String, flag1: Boolean, function: Function1<*, *>, function1: Function1<*, *>, function2: Function0<Unit>, function3: Function0<Unit>, function4: Function0<Unit>, function5: Function0<Unit>, function6: Function0<Unit>, function7: Function0<Unit>, onRefresh: Function0<Unit>, onSettings: Function0<Unit>, onResumeHistory: Function1<*, *>, focusRequester: FocusRequester, changed: Int, changed1: Int, changed2: Int) {
        // Routes invoke to the TvHomeBody branch.
        classId = 0
        modifierOrList = categories
        infoOrList = liveStreams
        firstMapOrRequester = favoriteStates
        secondMapOrRequester = streamIconMap
        thirdMapOrRequester = categoryCounts
        textOrList = watchHistory
        firstFlag = flag
        this.text = text
        secondFlag = flag1
        // These lambdas are cast back to (LiveStream) -> Unit and (Category) -> Unit in invoke.
        // Generic casts are unchecked, so a mismatched lambda is not caught at the cast.
        firstCallbackOrRequester = function
        secondCallbackOrRequester = function1
        firstAction = function2
        secondAction = function3
        thirdAction = function4
        fourthAction = function5
        fifthAction = function6
        sixthAction = function7
        // onRefresh fills the seventh action slot, so it reaches TvHomeBody right after function7.
        seventhAction = onRefresh
        eighthAction = onSettings
        thirdCallbackOrRequester = onResumeHistory
        this.focusRequester = focusRequester
        this.changed = changed
        this.changed1 = changed1
        this.changed2 = changed2
    }

    constructor(modifier: Modifier, text: String, info: LivePlayerInfo, programTimes: String, flag: Boolean, flag1: Boolean, function: Function0<Unit>, function1: Function0<Unit>, function2: Function0<Unit>, function3: Function0<Unit>, function4: Function0<Unit>, function5: Function0<Unit>, function6: Function0<Unit>, closeRequester: FocusRequester, focusRequester: FocusRequester, playRequester: FocusRequester, tracksRequester: FocusRequester, audioRequester: FocusRequester, guideRequester: FocusRequester, castRequester: FocusRequester, function7: Function0<Unit>, changed: Int, changed1: Int, changed2: Int) {
        // Sends invoke to the else branch, which also catches any classId other than 0.
        classId = 1
        modifierOrList = modifier
        this.text = text
        infoOrList = info
        // The programTimes string sits in textOrList and comes back as LivePlayerBar's fourth
        // argument.
        textOrList = programTimes
        firstFlag = flag
        secondFlag = flag1
        firstAction = function
        secondAction = function1
        thirdAction = function2
        fourthAction = function3
        fifthAction = function4
        sixthAction = function5
        seventhAction = function6
        // closeRequester fills focusRequester, and the other six requesters fill the OrRequester fields
        // in argument order.
        this.focusRequester = closeRequester
        firstMapOrRequester = focusRequester
        secondMapOrRequester = playRequester
        thirdMapOrRequester = tracksRequester
        firstCallbackOrRequester = audioRequester
        secondCallbackOrRequester = guideRequester
        thirdCallbackOrRequester = castRequester
        // function7 is stored last, so invoke hands it to LivePlayerBar after all seven
        // requesters.
        eighthAction = function7
        this.changed = changed
        this.changed1 = changed1
        this.changed2 = changed2
    }

    /**
     * Re-runs the captured composable with its captured arguments.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {
        // Casts to Modifier, LivePlayerInfo, String or FocusRequester throw ClassCastException on
        // a mismatch. Casts to List or Map check only the outer type, not the element types.
        when (classId) {
            // Argument order here mirrors the first constructor's parameter order, with
            // liveStreams second, watchHistory sixth and onSettings just before onResumeHistory.
            0 -> return TvHomeBody(modifierOrList as List<Category>, infoOrList as List<LiveStream>, firstMapOrRequester as Map<String, Boolean>, secondMapOrRequester as Map<String, String>, thirdMapOrRequester as Map<String, Int>, textOrList as List<WatchHistoryItem>, firstFlag, text, secondFlag, firstCallbackOrRequester as (LiveStream) -> Unit, secondCallbackOrRequester as (Category) -> Unit, firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, eighthAction, thirdCallbackOrRequester as (WatchHistoryItem) -> Unit, focusRequester)
            else -> return LivePlayerBar(modifierOrList as Modifier, text, infoOrList as LivePlayerInfo, textOrList as String, firstFlag, secondFlag, firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, focusRequester, firstMapOrRequester as FocusRequester, secondMapOrRequester as FocusRequester, thirdMapOrRequester as FocusRequester, firstCallbackOrRequester as FocusRequester, secondCallbackOrRequester as FocusRequester, thirdCallbackOrRequester as FocusRequester, eighthAction)
        }
    }
}
