/*
 * Holds one app-wide notice in Compose state: show() writes the instance into current, and
 * AppNoticeHost draws it and clears it after durationMillis. A newer notice replaces the one on
 * screen.
 */
package app.zaldebex.player.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * The app's own toast. `AppNotice.makeText(context, text, duration).show()` posts the text, and
 * AppNoticeHost shows the notice last posted for its duration.
 */
class AppNotice private constructor(val text: String, val duration: Int) {

    fun show() {
        current.value = this
    }

    companion object {
        const val LENGTH_SHORT = 0
        const val LENGTH_LONG = 1

        /** The notice on screen, or null; AppNoticeHost clears it once shown long enough. */
        @JvmField
        val current = mutableStateOf<AppNotice?>(null)

        /** Shown for 2 s (LENGTH_SHORT) or 3.5 s (LENGTH_LONG), like a toast. */
        fun durationMillis(notice: AppNotice): Long = if (notice.duration == LENGTH_LONG) 3_500L else 2_000L

        /**
         * Any CharSequence is flattened with toString, so styled spans are dropped and only the
         * characters are kept.
         */
        @JvmStatic
        fun makeText(context: Context, text: CharSequence, duration: Int): AppNotice =
            AppNotice(text.toString(), duration)
    }
}
