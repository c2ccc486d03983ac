/*
 * Carries the trial check's outcome and reads the stored server trial. The trial's end is stored
 * as epoch milliseconds. Remaining time is turned into whole days, rounded up.
 */
package app.zaldebex.player.utils

import android.content.Context

/** Outcome of the trial check against the licensing server. */
sealed interface TrialResult {
    data class Success(val access: TrialAccess) : TrialResult

    data class Failure(val message: String) : TrialResult
}

private const val DAY_MS = 86_400_000L

/**
 * The trial as the server last gave it ("server_trial_expiration" in "zaldebex_identity"). Nothing
 * stored, or a zero, means no trial: a trial is never opened on the device itself.
 */
fun readTrialAccess(context: Context): TrialAccess {
    val expiresAt = context.getSharedPreferences("zaldebex_identity", Context.MODE_PRIVATE)
        .getLong("server_trial_expiration", 0L)
    // Negative once the trial has ended. A stored zero also gives a negative value, so no trial is
    // shown.
    val left = expiresAt - System.currentTimeMillis()
    // Days left round up: 1 ms left still shows one day.
    val days = if (left > 0) ((left + DAY_MS - 1) / DAY_MS).toInt() else 0
    return TrialAccess(left > 0, days, expiresAt)
}
