/*
 * Sleep timer state: the chosen minutes plus a Compose state holding the end moment in
 * elapsedRealtime milliseconds, or null when off. set writes both, and remainingMinutes derives
 * the minutes left from the state, so composables that read endsAt update when the timer is set or
 * cleared.
 */
package app.zaldebex.player.utils;

import android.os.SystemClock;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import java.util.List;

import kotlin.collections.CollectionsKt;
import androidx.compose.runtime.Updater;

/* Sleep timer: keeps the chosen minutes and the elapsed-realtime moment at which the timer ends. */
public final class SleepTimer {
    public static final SleepTimer INSTANCE;
    public final static List<Integer> CHOICES;
    /**
     * neverEqualPolicy makes every set notify readers, even one that writes the same value, such
     * as null twice.
     */
    private final static MutableState endsAt;

    public static int minutes;
    public static final int $stable = 8;


    static {
        INSTANCE = new SleepTimer();
        // 0 is the off choice, since set(0) clears endsAt.
        CHOICES = CollectionsKt.listOf(new Integer[]{0, 30, 60, 90});
        endsAt = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.neverEqualPolicy());
    }

    private SleepTimer() {
    }

    public static List getCHOICES() {
        return CHOICES;
    }

    public static MutableState getEndsAt() {
        return endsAt;
    }

    public static int getMinutes() {
        return minutes;
    }

    // Minutes left, rounded up; null when no timer is set.
    public static Long remainingMinutes() {
        Long endsAtValue = (Long) endsAt.getValue();
        if (endsAtValue != null) {
            long remaining = endsAtValue.longValue() - SystemClock.elapsedRealtime();
            if (remaining < 0) {
                remaining = 0;
            }
            // Rounds up: 61000 ms left gives (61000 + 59999) / 60000 = 2, and a timer that is past
            // its end gives 0.
            return (remaining + 59999) / 60000;
        }
        return null;
    }

    public static void set(int minutes) {
        SleepTimer.minutes = minutes;
        // Multiplying by 60000L keeps the product in long: 90 minutes gives 5400000 ms added to
        // the current elapsedRealtime.
        endsAt.setValue(minutes > 0 ? Long.valueOf(minutes * 60000L + SystemClock.elapsedRealtime()) : null);
    }
}
