package app.zaldebex.player.ui.player

/**
 * Programme and action metadata for the live player overlay.
 */
data class LivePlayerInfo(
    val channelNumber: Int?,
    val programTitle: String?,
    val nextProgramTitle: String?,
    val programStartMs: Long?,
    val programEndMs: Long?,
    val isFavorite: Boolean,
    val canCatchup: Boolean,
    val onStartOver: (() -> Unit)?,
    val groupName: String?,
)
