package app.zaldebex.player.ui

import java.util.Comparator

/**
 * Comparator that wraps a comparison lambda (Function2<T, T, Int>).
 */
internal class FunctionComparator(private val comparator: (Any?, Any?) -> Int) : Comparator<Any?> {
    /**
     * Adapts a two-argument lambda for APIs that require a java.util.Comparator.
     */
    override fun compare(o1: Any?, o2: Any?): Int = comparator(o1, o2)
}
