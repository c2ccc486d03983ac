package app.zaldebex.player.ui.player;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.zaldebex.player.utils.LegacyTrustKt;
import app.zaldebex.player.utils.ZaldebexEdition;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;

import okhttp3.OkHttpClient;

/**
 * Player policy for the legacy edition: buffer limits, track preferences, codec selection and the
 * HTTP client used for playback.
 */
public abstract class Legacy5Playback {

    /**
     * One shared instance; every factory from renderersFactory wraps this same selector as its
     * media codec selector.
     */
    public static final MediaCodecSelector codecSelector = MediaCodecUtil::getDecoderInfos;

    /** Audio MIME types blocked on this platform. */
    public static final Set PLATFORM_BLOCKED_AUDIO =
        ArraysKt.toSet(new String[]{
            "audio/mpeg", "audio/mpeg-L1", "audio/mpeg-L2", "audio/ac3", "audio/eac3"
        });

    /**
     * Disables audio tracks for preview playback and stops the selector from exceeding renderer
     * capabilities.
     */
    public static void mutePreview(ExoPlayer player) {
        // The cast requires DefaultTrackSelector$Parameters; any other parameters type throws
        // ClassCastException.
        DefaultTrackSelector.Parameters parameters = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
        DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
        // Track type 1 is C.TRACK_TYPE_AUDIO.
        builder.setTrackTypeDisabled(1, true);
        player.setTrackSelectionParameters(builder.build());
        // Throws or warns off the player's application thread, before trackSelector is read
        // directly.
        Object selector = player.getTrackSelector();
        // With any other selector type the second step is skipped and audio is still disabled.
        DefaultTrackSelector trackSelector = selector instanceof DefaultTrackSelector ? (DefaultTrackSelector) selector : null;
        if (trackSelector != null) {
            // Building from the current parameters keeps every other setting; only
            // exceedRendererCapabilitiesIfNecessary changes.
            DefaultTrackSelector.Parameters.Builder selectorBuilder = trackSelector.getParameters().buildUpon();
            selectorBuilder.setExceedRendererCapabilitiesIfNecessary(false);
            trackSelector.setParameters(selectorBuilder.build());
        }
    }

    /**
     * Needs at least four values, otherwise ArrayIndexOutOfBoundsException; only indices 0 to 3
     * are returned. Example: {15000, 50000, 2500, 5000} gives {8000, 20000, 2500, 5000}, while
     * values under the caps stay unchanged.
     */
    public static int[] adjustBuffer(int[] buf) {
        getEnabled();
        // clamp the first two values to safe maxima; the rest pass through
        final int maxPlayback = 8000;
        final int maxRebuffer = 20000;
        return new int[]{
            (buf[0] > maxPlayback) ? maxPlayback : buf[0],
            (buf[1] > maxRebuffer) ? maxRebuffer : buf[1],
            buf[2],
            buf[3]
        };
    }

    /**
     * True when there are tracks but no video track is selected; false while no tracks are known.
     */
    public static boolean previewHasNoPicture(final Tracks tracks) {
        ImmutableList groups = tracks.getGroups();
        // With no groups yet, the preview is not reported as missing a picture.
        if (groups.isEmpty()) {
            return false;
        }
        Iterator iterator = groups.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            Tracks.Group group = (Tracks.Group) next;
            // Type 2 is C.TRACK_TYPE_VIDEO; one selected video track is enough to return false.
            if (group.getMediaTrackGroup().type == C.TRACK_TYPE_VIDEO) {
                int length = group.length;
                for (int i = 0; i < length; i++) {
                    if (group.isTrackSelected(i)) {
                        return false;
                    }
                }
            }
        }
        // Also reached when no video group exists at all, such as audio-only streams.
        return true;
    }

    /**
     * Each call builds a new factory, but all of them share codecSelector.
     */
    public static LegacyRenderersFactory renderersFactory(final Context context) {
        getEnabled();
        LegacyRenderersFactory legacyRenderersFactory = new LegacyRenderersFactory(context);
        Set set = TvAudio.FFMPEG_ONLY;
        legacyRenderersFactory.setMediaCodecSelector(codecSelector);
        return legacyRenderersFactory;
    }

    public static OkHttpDataSource.Factory httpDataSourceFactory(final Context context) {
        getEnabled();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        // Read timeout is 15 seconds.
        builder.readTimeout(15L, TimeUnit.SECONDS);
        builder.followRedirects(true);
        // OkHttp also follows redirects that switch between https and http.
        builder.followSslRedirects(true);
        // The application context is passed rather than the caller's context.
        LegacyTrustKt.withLegacyZaldebexTrust(builder, context.getApplicationContext());
        // The client takes the builder's settings at this point, so all settings above must come
        // first.
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(builder.build());
        factory.setUserAgent("okhttp/4.12.0");
        return factory;
    }

    /** Caps the buffer at 32 MB. */
    public static void applyBufferBytes(final DefaultLoadControl.Builder builder) {
        getEnabled();
        // 33554432 bytes = 32 × 1024 × 1024.
        builder.setTargetBufferBytes(33554432);
    }

    /** Prefers AVC video up to 1920x1080, exceeding the constraints when nothing else fits. */
    public static void applyTrackPreferences(final DefaultTrackSelector.Parameters.Builder builder) {
        getEnabled();
        builder.setPreferredVideoMimeTypes(new String[]{"video/avc"});
        // Tracks over 1920x1080 are excluded unless nothing else fits.
        builder.setMaxVideoSize(1920, 1080);
        // When no track meets the constraints, one is still selected instead of none.
        builder.setExceedVideoConstraintsIfNecessary(true);
    }

    /**
     * Only reads ZaldebexEdition.INSTANCE, which makes sure that class is initialised; it checks
     * and returns nothing.
     */
    public static void getEnabled() {
        ZaldebexEdition.INSTANCE.getClass();
    }
}
