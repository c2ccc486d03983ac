/*
 * Immutable value for a live channel that holds its title, stream URL and image URL. Equality and
 * hashing use all three fields, so two channels with the same three strings count as one entry in
 * a hash set or map.
 */
package app.zaldebex.player.ui.main;

/**
 * A live channel with a title, stream URL and image URL.
 */
public final class DirectChannel {

    public final String title;
    public final String streamUrl;
    public final String imageUrl;

    public DirectChannel(String title, String streamUrl, String imageUrl) {
        this.title = title;
        this.streamUrl = streamUrl;
        this.imageUrl = imageUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        // The identity check returns true right away; otherwise all three fields must be equal. A
        // null field on this object throws NullPointerException here.
        if (this != obj) {
            if (!(obj instanceof DirectChannel)) {
                return false;
            }
            DirectChannel channel = (DirectChannel) obj;
            if (!this.title.equals(channel.title) || !this.streamUrl.equals(channel.streamUrl)
                    || !this.imageUrl.equals(channel.imageUrl)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computed as (title × 31 + streamUrl) × 31 + imageUrl, with int overflow wrapping.
        return this.imageUrl.hashCode() + (this.title.hashCode() * 31 + this.streamUrl.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "DirectChannel(title=" + this.title + ", streamUrl=" + this.streamUrl
                + ", imageUrl=" + this.imageUrl + ")";
    }
}
