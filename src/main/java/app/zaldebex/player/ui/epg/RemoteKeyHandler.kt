/*
 * Maps remote keys to EPG actions. Keys 183 and 185 call onSelect, and 184 moves to the next
 * catch-up day unless the last day is already selected. Any other key returns false and is left
 * unconsumed.
 */
package app.zaldebex.player.ui.epg

internal class RemoteKeyHandler(
    private val onSelect: Function0<Unit>,
    private val dayIndex: Int,
    private val onDayChange: Function1<Int, Unit>
) : Function1<Int, Boolean> {
    override fun invoke(keyCode: Int): Boolean {
        // Coloured programme keys of the remote
        when (keyCode) {
            183, 185 -> {
                onSelect.invoke()
                return true
            }
            184 -> {
                if (dayIndex < CatchupDayOffsets.lastIndex) onDayChange.invoke(dayIndex + 1)
                return true
            }
            else -> return false
        }
    }
}
