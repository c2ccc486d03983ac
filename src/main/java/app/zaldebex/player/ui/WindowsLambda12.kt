package app.zaldebex.player.ui

internal class IndexCallback(
    private val function: ((Int) -> Unit)?,
    private val index: Int,
    private val classId: Int
) : () -> Unit {
    
    override fun invoke() {
        when (classId) {
            // 10: classId 0 and 1 require a non-null function. Any other value skips the call when
            // function is null.
            0x0 -> {
                function!!.invoke(index)
            }
            0x1 -> {
                function!!.invoke(index)
            }
            else -> {
                function?.invoke(index)
            }
        }
    }
}
