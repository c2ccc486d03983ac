/*
 * Turns a login result into navigation; a failed result or any other classId does nothing.
 */
package app.zaldebex.player.ui

import androidx.navigation.NavHostController
import app.zaldebex.player.Screen

/** A login result; [classId] 1: on success home opens in place of the login route. */
class NavigateHomeOnLogin(
    @JvmField val navController: NavHostController,
    @JvmField val classId: Int
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, message: String?) {
        if (classId == 1 && ok) {
            // inclusive pops the login entry itself too, so Back from home cannot reach it.
            navController.navigate(Screen.Home.route) { popUpTo("login") { inclusive = true } }
        }
    }
}
