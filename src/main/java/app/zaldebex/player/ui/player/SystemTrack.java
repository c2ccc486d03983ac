/*
 * Value for one media track: its index, type code, language and MIME type. Equality and hashing
 * cover all four fields.
 */
package app.zaldebex.player.ui.player;

public final class SystemTrack {
    public final int index;
    public final String language;
    public final String mime;
    public final int type;

    /**
     * The argument order (index, type, language, mime) differs from the field declaration order.
     * Callers must pass type second.
     */
    public SystemTrack(int index, int type, String language, String mime) {
        this.index = index;
        this.type = type;
        this.language = language;
        this.mime = mime;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof SystemTrack)) {
                return false;
            }
            SystemTrack track = (SystemTrack) obj;
            // Comparison runs in order index, type, language, mime and stops at the first
            // mismatch. A null language or mime on this object throws NullPointerException.
            if (this.index != track.index || this.type != track.type || !this.language.equals(track.language) || !this.mime.equals(track.mime)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Computed as ((index × 31 + type) × 31 + language) × 31 + mime. For example, index 2 and
        // type 1 start as 2 × 31 + 1 = 63 before the string hashes are folded in.
        return ((((this.index * 31) + this.type) * 31) + this.language.hashCode()) * 31 + this.mime.hashCode();
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SystemTrack(index=");
        sb.append(this.index);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", language=");
        sb.append(this.language);
        sb.append(", mime=");
        sb.append(this.mime);
        sb.append(")");
        return sb.toString();
    }
}
