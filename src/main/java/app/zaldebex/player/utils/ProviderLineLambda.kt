package app.zaldebex.player.utils

import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.vod.SearchResult
import app.zaldebex.player.ui.vod.mediaCleanTitle
import app.zaldebex.player.ui.vod.mediaQualityTag
import app.zaldebex.player.ui.vod.mediaRatingLabel
import app.zaldebex.player.ui.vod.mediaYear
import java.net.NetworkInterface

class ItemMappers(
    @JvmField val id: Int
) : Function1<Any?, Any?> {
    /**
     * id picks the behaviour. Any id not listed returns whether p1 is null.
     */
    override fun invoke(p1: Any?): Any? =
        when (id) {
            // The mask turns a negative byte such as -1 into 255, printed as "ff", always two
            // digits.
            0 -> "%02x".format((p1 as Byte).toInt() and 0xff)
            // The sort key is the second element of the Pair held as the entry's value.
            1 -> ((p1 as Map.Entry<*, *>).value as Pair<*, *>).second as Comparable<*>
            2 -> { p1 as Long; Unit }
            3 -> { p1 as Long; Unit }
            4 -> { p1 as Long; Unit }
            5 -> { p1 as Long; Unit }
            6 -> { p1 as Long; Unit }
            7 -> { p1 as Long; Unit }
            8 -> { p1 as Long; Unit }
            9 -> (p1 as Movie).streamIcon
            10 -> mediaCleanTitle((p1 as Movie).name)
            11 -> {
                val m = p1 as Movie
                SearchResult(
                    title = m.name ?: "",
                    poster = m.streamIcon,
                    year = mediaYear(m.name),
                    quality = mediaQualityTag(m.name),
                    rating = mediaRatingLabel(m.rating)
                )
            }
            12 -> { p1 as Movie; Unit }
            13 -> { p1 as String; Unit }
            14 -> { p1 as Movie; Unit }
            15 -> (p1 as Throwable).cause
            16 -> "%02x".format(p1 as Byte)
            17 -> {
                val p = p1 as NetworkInterface
                // Keeps only interfaces that are up and are neither loopback nor virtual.
                p.isUp && !p.isLoopback && !p.isVirtual
            }
            18 -> {
                val raw = (p1 as NetworkInterface).hardwareAddress
                // Adresse matérielle retenue seulement si elle a 6 octets et n'est pas toute à zéro.
                val real = raw?.takeIf { it.size == 6 && !it.all { b -> b.toInt() == 0 } }
                // Six octets become 17 characters: uppercase pairs joined by colons.
                real?.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
            }
            19 -> "%02X".format((p1 as Byte).toInt() and 0xFF)
            20 -> "%02X".format((p1 as Byte).toInt() and 0xFF)
            21 -> "%02x".format(p1 as Byte)
            22 -> p1
            else -> p1 == null
        }
}
