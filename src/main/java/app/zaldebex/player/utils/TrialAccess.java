/*
 * Immutable value holding whether a trial is active, the days left and the expiry time in
 * milliseconds. equals and hashCode use all three fields, so two instances built from the same
 * values compare equal and hash alike, and toString prints all three.
 */
package app.zaldebex.player.utils;

/* Trial access: whether it is active, days left and when it expires. */
public final class TrialAccess {
    public static final int $stable = 0;
    private final long expiresAtMillis;
    private final boolean isActive;
    private final int remainingDays;

    public TrialAccess(boolean isActive, int remainingDays, long expiresAtMillis) {
        this.isActive = isActive;
        this.remainingDays = remainingDays;
        this.expiresAtMillis = expiresAtMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrialAccess)) {
            return false;
        }
        TrialAccess trialAccess = (TrialAccess) obj;
        if (isActive != trialAccess.isActive) {
            return false;
        }
        if (remainingDays != trialAccess.remainingDays) {
            return false;
        }
        // Expiry times must match exactly, so values built from clocks read a moment apart do not
        // compare equal.
        return expiresAtMillis == trialAccess.expiresAtMillis;
    }

    public final long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    public final int getRemainingDays() {
        return remainingDays;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are Boolean.hashCode's values for true and false, combined with the other
        // fields by multiplying by 31.
        return ((((isActive ? 1231 : 1237) * 31) + remainingDays) * 31) + Long.hashCode(expiresAtMillis);
    }

    public final boolean isActive() {
        return isActive;
    }

    @Override
    public final String toString() {
        return "TrialAccess(isActive=" + isActive + ", remainingDays=" + remainingDays + ", expiresAtMillis=" + expiresAtMillis + ")";
    }
}
