/*
 * DefaultRenderersFactory subclass that replaces two build hooks. Video renderers are built with
 * extension renderer mode off, whatever mode the caller passes. The audio sink is a plain
 * DefaultAudioSink with fixed default audio capabilities. Legacy5Playback.renderersFactory creates
 * this factory and then sets its codec selector.
 */
package app.zaldebex.player.ui.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.Set;

/**
 * Renderers factory for the legacy edition: the audio sink uses the default audio capabilities and
 * video renderers are built without extension renderers.
 */
public final class LegacyRenderersFactory extends DefaultRenderersFactory {

    public LegacyRenderersFactory(final Context context) {
        super(context);
    }

    /**
     * The incoming extensionRendererMode is ignored and EXTENSION_RENDERER_MODE_OFF is passed
     * instead, so only the platform MediaCodec video renderers are added to out.
     */
    @Override
    protected void buildVideoRenderers(final Context context, final int extensionRendererMode, final MediaCodecSelector mediaCodecSelector, final boolean enableDecoderFallback, final Handler eventHandler, final VideoRendererEventListener eventListener, final long allowedVideoJoiningTimeMs, final ArrayList out) {
        // extension renderer mode is always off
        super.buildVideoRenderers(context, EXTENSION_RENDERER_MODE_OFF, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    }

    @Override
    protected DefaultAudioSink buildAudioSink(final Context context, final boolean enableFloatOutput, final boolean enableAudioTrackPlaybackParams) {
        Set set = TvAudio.FFMPEG_ONLY;
        // Neither enableFloatOutput nor enableAudioTrackPlaybackParams reaches the builder, so
        // both keep the builder's defaults. Capabilities are set to DEFAULT_AUDIO_CAPABILITIES
        // rather than detected from the device outputs.
        return new DefaultAudioSink.Builder(context).setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES).build();
    }

}
