package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import app.zaldebex.player.data.model.Series

import kotlin.Unit

internal class SeriesPreviewPanelContent(
    private val series: Series,
    private val title: String,
    private val modifier: Modifier,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int): Unit {
        // This re-runs SeriesPreviewPanel with the captured arguments. Setting bit 0 of the
        // changed flags forces the call instead of letting it be skipped.
        return SeriesPreviewPanel(series = series, title = title, modifier = modifier, composer = composer, `$changed` = Updater.updateChangedFlags(changed or 1))
    }
}
