package app.zaldebex.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.KeyTilesC

/**
 * Kind 0 passes fixed changed flags of 1 instead of p2; kind 1 forwards p2.
 */
class WindowsLambda7 : Function2<Any?, Any?, Unit> {
    private val kind: Int
    private val list: List<*>

    /**
     * The variant argument is ignored; this constructor always builds kind 0.
     */
    constructor(variant: Int, list: List<*>) {
        kind = 0
        this.list = list
    }

    constructor(list: List<*>) {
        kind = 1
        this.list = list
    }

    // A composable lambda is a (Composer, Int) -> Unit at runtime, so it is run with the given composer.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        when (kind) {
            0 -> {
                val content: @Composable () -> Unit = { KeyTilesC(list) }
                (content as (Composer, Int) -> Unit)(p1 as Composer, 1)
            }
            else -> {
                // With 12 items this reads "Numéro de 1 à 12"; an empty list gives "1 à 0".
                val content: @Composable () -> Unit = { Text("Numéro de 1 à ${list.size}") }
                (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
            }
        }
    }
}
