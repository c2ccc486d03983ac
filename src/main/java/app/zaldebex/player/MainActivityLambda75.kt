package app.zaldebex.player

import android.content.Context
import androidx.datastore.core.`DataStoreImpl$updateData$2`
import androidx.lifecycle.ViewModelKt
import app.zaldebex.player.ui.AppNotice
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.MainViewModel2
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.DelayKt

/**
 * Runs one of two playlist actions in the view model's scope, chosen by classId.
 */
class MainActivityLambda75(
    @JvmField val model: MainViewModel,
    @JvmField val context: Context,
    @JvmField val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        val unit = Unit
        val value = model
        val mainViewModel = context
        return when (classId) {
            0 -> {
                // The launch returns at once, so the notice below appears before the work finishes
                // and whether or not it succeeds.
                DelayKt.`launch$default`(
                    ViewModelKt.getViewModelScope(value),
                    null,
                    null,
                    MainViewModel2(1, value, null),
                    3
                )
                AppNotice.makeText(mainViewModel, "Playlist désactivée", 0).show()
                unit
            }
            else -> {
                // The callback wraps the context so the update's outcome can be reported against
                // it.
                val mainActivityLambda7 = MainActivityLambda7(mainViewModel, 1)
                DelayKt.`launch$default`(
                    ViewModelKt.getViewModelScope(value),
                    null,
                    null,
                    `DataStoreImpl$updateData$2`(value, mainActivityLambda7, null, 23),
                    3
                )
                unit
            }
        }
    }
}
