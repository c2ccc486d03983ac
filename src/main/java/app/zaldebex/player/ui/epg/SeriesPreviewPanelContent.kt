/*
 * Wraps one SeriesPreviewPanel call in a composable lambda object that holds the series, title and
 * modifier. Each time the object is invoked, it renders the panel with those captured values.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.Composable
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This re-runs SeriesPreviewPanel with the captured arguments.
        SeriesPreviewPanel(series = series, title = title, modifier = modifier)
    }
}
