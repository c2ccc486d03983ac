/*
 * Packs either the key-learning tiles or a numbering label into a composable lambda built from one
 * list. The constructor used decides which of the two it draws.
 */
package app.zaldebex.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Kind 0 passes fixed changed flags of 1 instead of p2; kind 1 forwards p2.
 */
class KeyTilesOrRangeLabel : @Composable () -> Unit {
    private val kind: Int
    /**
     * The list is held untyped: kind 0 casts it to KeyTile items when it draws, and kind 1 reads
     * only its size.
     */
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

    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {
        when (kind) {
            0 -> {
                KeyTiles(list as List<KeyTile>)
            }
            else -> {
                // With 12 items this reads "Numéro de 1 à 12"; an empty list gives "1 à 0".
                Text("Numéro de 1 à ${list.size}")
            }
        }
    }
}
