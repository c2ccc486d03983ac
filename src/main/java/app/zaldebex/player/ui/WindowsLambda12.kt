package app.zaldebex.player.ui

internal class IndexCallback(
    private val onIndex: ((Int) -> Unit)?,
    private val index: Int,
    private val classId: Int
) : () -> Unit {
    
    override fun invoke() {
        when (classId) {
            // classId 0 and 1 require a non-null onIndex. Any other value skips the call when
            // onIndex is null.
            0x0 -> {
                onIndex!!.invoke(index)
            }
            0x1 -> {
                onIndex!!.invoke(index)
            }
            else -> {
                onIndex?.invoke(index)
            }
        }
    }
}
