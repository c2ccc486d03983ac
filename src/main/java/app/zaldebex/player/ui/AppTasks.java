/*
 * Bundles several small jobs behind one Runnable, chosen by the caseId fixed at construction. Case
 * 0 closes QuickMenu when it is idle, case 1 returns at once, case 2 collects the previous exit
 * report, and every other value uploads pending reports. Diagnostic failures are swallowed.
 */
package app.zaldebex.player.ui;

import androidx.compose.runtime.MutableState;

import app.zaldebex.player.utils.DiagnosticReporter;

// Shared Runnable; caseId selects which body runs.
public final class AppTasks implements Runnable {

    /**
     * Read on each run and never changed after construction, so one instance always runs the same
     * body.
     */
    public final /* synthetic */ int caseId;

    public /* synthetic */ AppTasks(int caseId) {
        this.caseId = caseId;
    }

    private final void runSurfaceSyncGroup() {
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0: {
                // The menu is closed only when no screens remain and no apply is in progress, so a
                // close cannot cut off an apply that is still running.
                if (QuickMenu.screens.getIntValue() == 0 && !((Boolean) QuickMenu.applying.getValue()).booleanValue()) {
                    QuickMenu.close("no_screen");
                }
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // Any Throwable is swallowed so a failing diagnostic step never escapes run().
                try {
                    DiagnosticReporter.collectPreviousExit();
                } catch (Throwable ignored) {
                }
                return;
            }
            // Negative caseIds also fall through to this upload, as does any value above 2.
            default: {
                try {
                    // Every caseId above 2 uploads pending reports. Failures are dropped for the
                    // same reason as case 2.
                    DiagnosticReporter.uploadPending();
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }

}
