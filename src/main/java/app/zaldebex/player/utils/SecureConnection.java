/*
 * Keeps the secure connection's on/off flag in the "legacy5_secure" preferences, together with its
 * curfew, a shared tunnel state flow and a hand-off window for the consent screen. isOn reads the
 * flag, which defaults to on, and can write to the preferences. It drops a leftover curfew start
 * when the flag is off, and it switches off and closes streams once VpnCurfew reports the curfew
 * expired. turnOff clears the flag, resets the curfew and sends a stop intent to the service. The
 * hand-off window is a deadline on elapsedRealtime, so wall-clock changes do not move it.
 */
package app.zaldebex.player.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import kotlin.Pair;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/* State of the secure connection (VPN): the stored on/off flag with its curfew, the tunnel state
   flow and the consent hand-off window. */
public final class SecureConnection {
    /**
     * Deadline in elapsedRealtime milliseconds, and 0 closes the window.
     */
    private static volatile long consentHandoffUntil;
    private static volatile boolean launchResetDone;
    public static final SecureConnection INSTANCE = new SecureConnection();

    /**
     * Starts as ("OFF", null), and getTunnelState returns this mutable flow itself, so any caller
     * can update it.
     */
    private final static MutableStateFlow<Pair<String, String>> tunnelState = StateFlowKt.MutableStateFlow(new Pair<String, String>("OFF", null));
    public static final int $stable = 8;

    private SecureConnection() {
    }

    public static boolean consentHandoffActive() {
        // Example: beginConsentHandoff(5000) at 100000 sets the deadline to 105000, so this is
        // true until the clock reaches it.
        return SystemClock.elapsedRealtime() < consentHandoffUntil;
    }

    /** Opens the hand-off window while the system's VPN consent screen is shown. */
    public static void beginConsentHandoff(long durationMs) {
        consentHandoffUntil = SystemClock.elapsedRealtime() + durationMs;
    }

    public static void endConsentHandoff() {
        consentHandoffUntil = 0L;
    }

    /** Whether this edition carries the secure connection; Kotlin reads it as {@code available}. */
    public static final boolean available = ZaldebexEdition.SECURE_CONNECTION;

    public static boolean getAvailable() {
        ZaldebexEdition.INSTANCE.getClass();
        return available;
    }

    public static MutableStateFlow<Pair<String, String>> getTunnelState() {
        return tunnelState;
    }

    public static boolean isOn(Context context) {
        context.getClass();
        final VpnCurfew curfew = VpnCurfew.INSTANCE;
        final SharedPreferences preferences = preferences(context);
        ZaldebexEdition.INSTANCE.getClass();
        curfew.getClass();
        // When the key is absent the connection counts as on.
        if (!preferences.getBoolean("enabled", true)) {
            if (preferences.contains("curfew_since")) {
                preferences.edit().remove("curfew_since").apply();
            }
            return false;
        }
        if (!VpnCurfew.expired(preferences)) {
            return true;
        }
        // Curfew ran out: switch off and close open streams.
        preferences.edit().putBoolean("enabled", false).remove("curfew_since").apply();
        VpnCurfew.closeStreams();
        return false;
    }

    public static SharedPreferences preferences(Context context) {
        context.getClass();
        ZaldebexEdition.INSTANCE.getClass();
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("legacy5_secure", 0);
    }

    public static void turnOff(Context context) {
        context.getClass();
        final VpnCurfew curfew = VpnCurfew.INSTANCE;
        final SharedPreferences preferences = preferences(context);
        // The flag is saved before the stop intent, so isOn reports off even when the service
        // cannot be started.
        preferences.edit().putBoolean("enabled", false).apply();
        curfew.getClass();
        VpnCurfew.reset(preferences);
        try {
            ZaldebexEdition edition = ZaldebexEdition.INSTANCE;
            edition.getClass();
            Intent stopIntent = new Intent("app.zaldebex.legacy5.action.STOP_SECURE_CONNECTION");
            String packageName = context.getPackageName();
            edition.getClass();
            // The component is named explicitly; exceptions, such as the IllegalStateException a
            // background start can raise, are swallowed.
            context.startService(stopIntent.setClassName(packageName, "app.zaldebex.player.legacy5.SecureConnectionService"));
        } catch (final Throwable t) {
        }
    }
}
