/*
 * Orders items for a sort by one key chosen with selectorIndex: a pair's first value, a stream
 * number, a programme start, a movie's added value or a map entry's value. Both operands are cast
 * to the type of the chosen case, so the sorted list must hold only that type.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie

import java.util.Comparator

/**
 * Comparators for the sort selectors used in MainViewModel; selectorIndex picks the selector and order.
 */
internal class SortOrderComparator(private val selectorIndex: Int) : Comparator<Any?> {
    /**
     * Cases 0, 3 and 4 swap operands to sort descending; the others sort ascending. compareValues
     * orders null before any value.
     */
    override fun compare(o1: Any?, o2: Any?): Int = when (selectorIndex) {
        0 -> compareValues((o2 as Pair<*, *>).first as Long?, (o1 as Pair<*, *>).first as Long?)
        1 -> compareValues((o1 as LiveStream).num, (o2 as LiveStream).num)
        // startTimestamp is compared here as text, so "10" sorts before "9". The last case parses
        // it to Long first, giving 9 before 10, and a value that does not parse becomes null and
        // sorts first.
        2 -> compareValues((o1 as EpgProgram).startTimestamp, (o2 as EpgProgram).startTimestamp)
        3 -> compareValues((o2 as Movie).added, (o1 as Movie).added)
        4 -> compareValues((o2 as Map.Entry<*, *>).value as Int?, (o1 as Map.Entry<*, *>).value as Int?)
        else -> compareValues((o1 as EpgProgram).startTimestamp?.toLongOrNull(), (o2 as EpgProgram).startTimestamp?.toLongOrNull())
    }
}
