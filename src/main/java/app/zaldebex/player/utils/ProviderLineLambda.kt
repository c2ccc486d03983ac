/*
 * Turns one item into one value per call, with the branch chosen by the id fixed at construction,
 * so one class can stand in for many different lambdas. Each branch casts item to the type it
 * expects, so an item of the wrong type throws ClassCastException.
 */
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
     * id picks the behaviour. Any id not listed returns whether item is null.
     */
    override fun invoke(item: Any?): Any? =
        when (id) {
            // Masking with 0xff maps a negative byte into 0..255 first, so -1 gives "ff".
            0 -> "%02x".format((item as Byte).toInt() and 0xff)
            // Returns the second part of the Pair held as the entry's value.
            1 -> ((item as Map.Entry<*, *>).value as Pair<*, *>).second as Comparable<*>
            // These ids only check that the item is a Long and return Unit.
            2 -> { item as Long; Unit }
            3 -> { item as Long; Unit }
            4 -> { item as Long; Unit }
            5 -> { item as Long; Unit }
            6 -> { item as Long; Unit }
            7 -> { item as Long; Unit }
            8 -> { item as Long; Unit }
            9 -> (item as Movie).streamIcon
            10 -> mediaCleanTitle((item as Movie).name)
            11 -> {
                val movie = item as Movie
                // A null name becomes an empty title.
                SearchResult(
                    title = movie.name ?: "",
                    poster = movie.streamIcon,
                    year = mediaYear(movie.name),
                    quality = mediaQualityTag(movie.name),
                    rating = mediaRatingLabel(movie.rating)
                )
            }
            12 -> { item as Movie; Unit }
            13 -> { item as String; Unit }
            14 -> { item as Movie; Unit }
            15 -> (item as Throwable).cause
            16 -> "%02x".format(item as Byte)
            17 -> {
                val networkInterface = item as NetworkInterface
                // Keeps only interfaces that are up, not loopback and not virtual.
                networkInterface.isUp && !networkInterface.isLoopback && !networkInterface.isVirtual
            }
            18 -> {
                val raw = (item as NetworkInterface).hardwareAddress
                // Adresse matérielle retenue seulement si elle a 6 octets et n'est pas toute à zéro.
                val real = raw?.takeIf { it.size == 6 && !it.all { b -> b.toInt() == 0 } }
                // Bytes 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F give "0A:1B:2C:3D:4E:5F"; no usable
                // address gives null.
                real?.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
            }
            19 -> "%02X".format((item as Byte).toInt() and 0xFF)
            20 -> "%02X".format((item as Byte).toInt() and 0xFF)
            21 -> "%02x".format(item as Byte)
            // Passes the item through unchanged.
            22 -> item
            else -> item == null
        }
}
