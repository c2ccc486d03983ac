package app.zaldebex.player.ui.epg

internal class RemoteKeyHandler(
    private val onSelect: Function0<Unit>,
    private val index: Int,
    private val onIndexChange: Function1<Int, Unit>
) : Function1<Int, Boolean> {
    override fun invoke(keyCode: Int): Boolean {
        // Coloured programme keys of the remote
        when (keyCode) {
            // Red and yellow both trigger onSelect.
            183, 185 -> {
                onSelect.invoke()
                return true
            }
            184 -> {
                // Green moves to the next day and stops at the last one, but the key is consumed
                // either way.
                if (index < CatchupDayOffsets.lastIndex) onIndexChange.invoke(index + 1)
                return true
            }
            else -> return false
        }
    }
}
