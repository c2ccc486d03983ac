/*
 * Holds the DNS provider choice and a useDoH flag; defaults are "System" and false.
 */
package app.zaldebex.player.data.local

data class DnsSettings(
    val provider: String = "System",
    val useDoH: Boolean = false
)
