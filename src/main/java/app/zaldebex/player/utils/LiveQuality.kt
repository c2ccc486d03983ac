package app.zaldebex.player.utils

import java.text.Normalizer
import java.util.Locale

/**
 * Lower rank sorts first; SEPARATOR is highest, so section lines go last.
 */
object LiveQuality {
    const val UHD = 0
    const val FHD = 1
    const val HD  = 2
    const val SD  = 3
    const val UNKNOWN = 4
    const val SEPARATOR = 5

    private val separators = Regex("[^A-Z0-9]+")                             // разделители: всё, кроме латинских букв и цифр
    private val sectionLine = Regex("^\\W*#{3,}")                            // строка-разделитель секций: ### ... ###
    // Unicode-маскировка имён каналов: маленькие капитальные буквы -> латиница.
    private val smallCapitals = mapOf(
        '\u1D00' to 'A', '\u0299' to 'B', '\u1D04' to 'C', '\u1D05' to 'D',
        '\u1D07' to 'E', '\uA730' to 'F', '\u0262' to 'G', '\u029C' to 'H',
        '\u026A' to 'I', '\u1D0A' to 'J', '\u1D0B' to 'K', '\u029F' to 'L',
        '\u1D0D' to 'M', '\u0274' to 'N', '\u1D0F' to 'O', '\u1D18' to 'P',
        '\u0280' to 'R', '\uA731' to 'S', '\u1D1B' to 'T', '\u1D1C' to 'U',
        '\u1D20' to 'V', '\u1D21' to 'W', '\u028F' to 'Y', '\u1D22' to 'Z'
    )

    /**
     * Возвращает ранг качества категории/канала по меткам в названии.
     * 0=4K/UHD, 1=FHD, 2=HD, 3=SD, 4=остальное (без метки),
     * SEPARATOR (5) = строка-разделитель секций (### ... ###), должна идти в самом конце.
     *
     * Поддерживает Unicode-маскировку (smallCaps, NFKC), разделители [ ] | - _ .
     * и частые написания (FHD/Full HD/1080p, HEVC/H.265/RAW, HD/720p, SD/LQ/480p).
     */
    @JvmStatic
    fun rank(title: String?): Int {
        if (title.isNullOrBlank()) return UNKNOWN
        // Checked on the raw text before normalising, so any ### line sorts last.
        if (sectionLine.containsMatchIn(title)) return SEPARATOR  // ### ... ### в конец
        // NFKC folds fullwidth and similar forms to plain letters; small capitals need the map.
        val norm = java.text.Normalizer.normalize(title, java.text.Normalizer.Form.NFKC)
        val deScripted = buildString(norm.length) {
            for (ch in norm) append(smallCapitals[ch] ?: ch)
        }
        val upper = deScripted.uppercase(Locale.ROOT)
        // Whole tokens only: "HDTV" is not HD, but "[HD]" and "hd-720" yield HD.
        val tokens = separators.split(upper).filter { it.isNotEmpty() }.toHashSet()
        // Dots and spaces are removed so "H.265" and "Full HD" match as substrings.
        val joined = upper.replace(".", "").replace(" ", "")

        // Highest quality is checked first, so "4K FHD" returns UHD.
        if (tokens.any { it == "4K" || it == "8K" || it == "UHD" || it == "2160P" || it == "3840P" }) return UHD

        if (tokens.any { it == "FHD" || it == "RAW" || it == "HEVC" || it == "1080P" }
            || "H265" in joined || "FULLHD" in joined) return FHD

        if (tokens.any { it == "HD" || it == "720P" }) return HD

        if (tokens.any { it == "SD" || it == "LQ" || it == "480P" }) return SD

        return UNKNOWN
    }

    /** Сортирует элементы по рангу качества их названия. */
    inline fun <T> sorted(items: Iterable<T>, crossinline name: (T) -> String?): List<T> =
        items.sortedBy { rank(name(it)) }
}
