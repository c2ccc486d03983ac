package app.zaldebex.player.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import kotlin.UnsignedKt

/**
 * Holds the arguments of one WgmInfoSheet call so the same call can be replayed when its scope is
 * recomposed.
 */
class `WgmInfoSheetKt$$ExternalSyntheticLambda1`(
    @JvmField val title: String?,
    @JvmField val onClose: Function0<Unit>?,
    @JvmField val subtitle: String?,
    @JvmField val imageUrl: String?,
    @JvmField val tags: List<String>?,
    @JvmField val isLive: Boolean,
    @JvmField val progress: Float?,
    @JvmField val description: String?,
    @JvmField val infoLines: List<InfoLine>?,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, flags: Any?): Any? {
        val composer = composerArg as ComposerImpl
        // Setting the lowest bit marks the replay as forced, so WgmInfoSheet recomposes instead of
        // skipping. Defaults pass through unchanged, so omitted parameters stay defaulted.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        UnsignedKt.WgmInfoSheet(title, onClose, subtitle, imageUrl, tags, isLive, progress, description, infoLines,
                composer, updateChangedFlags, defaults)
        return Unit
    }
}
