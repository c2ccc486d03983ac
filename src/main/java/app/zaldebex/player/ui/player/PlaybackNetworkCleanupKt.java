package app.zaldebex.player.ui.player;

import androidx.media3.common.util.Util$$ExternalSyntheticLambda2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * With one thread, cleanup tasks run one at a time in submission order.
 */
public abstract class PlaybackNetworkCleanupKt {
    /**
     * Single background worker for playback network cleanup.
     */
    public static final ExecutorService playbackNetworkCleanup = Executors.newSingleThreadExecutor(new Util$$ExternalSyntheticLambda2(1));
}
