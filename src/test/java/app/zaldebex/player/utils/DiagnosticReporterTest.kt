/*
 * Checks that DiagnosticReporter.playbackError leaves a report file in pendingReports holding
 * "kind":"playback_error". It also checks that uploadPending, which is expected to throw while the
 * upload host cannot be reached, keeps that file.
 */
package app.zaldebex.player.utils

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticReporterTest {
    @Test
    fun aReportStaysPendingWhileTheUploadHostCannotBeReached() {
        // Names that were pending beforehand are kept, so the new report can be told apart from
        // files that earlier runs left behind.
        val before = DiagnosticReporter.pendingReports().map { it.name }
        DiagnosticReporter.playbackError(DiagnosticReporter.Engine.EXO, 404, 0, IllegalStateException("refused"))
        val deadline = System.currentTimeMillis() + 20_000
        while (DiagnosticReporter.pendingReports().none { it.name !in before } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val written = DiagnosticReporter.pendingReports().first { it.name !in before }
        assertTrue(written.readText().contains("\"kind\":\"playback_error\""))
        assertTrue(runCatching { DiagnosticReporter.uploadPending() }.isFailure)
        assertTrue(written.exists())
    }
}
