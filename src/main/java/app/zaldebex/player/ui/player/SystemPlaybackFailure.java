/*
 * Value for a playback error: a message plus whether retrying is allowed. Equality needs both to
 * match, so the same message with different retryable flags gives two unequal failures.
 */
package app.zaldebex.player.ui.player;

public final class SystemPlaybackFailure {
    public final String message;
    public final boolean retryable;

    public SystemPlaybackFailure(String message, boolean retryable) {
        this.message = message;
        this.retryable = retryable;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof SystemPlaybackFailure)) {
                return false;
            }
            SystemPlaybackFailure failure = (SystemPlaybackFailure) obj;
            if (!this.message.equals(failure.message) || this.retryable != failure.retryable) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. For example,
        // message hash h with retryable true gives 31h + 1231.
        return (this.message.hashCode() * 31) + (this.retryable ? 1231 : 1237);
    }

    public final String toString() {
        return "SystemPlaybackFailure(message=" + this.message + ", retryable=" + this.retryable + ")";
    }
}
