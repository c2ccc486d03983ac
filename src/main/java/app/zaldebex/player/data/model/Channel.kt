package app.zaldebex.player.data.model

/** A channel as the player's channel band and recall window show it. */
data class Channel(
    val id: String = "",
    val name: String = "",
    val logo: String? = null,
    val number: Int? = null,
)
