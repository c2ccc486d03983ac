/*
 * Gives the current wall-clock time in milliseconds, read straight from the system clock.
 */
package app.zaldebex.player.utils

/** Wall-clock time used for programme times and the clock shown in the player bars. */
object NetworkClock {
    fun nowMillis(): Long = System.currentTimeMillis()
}
