package app.zaldebex.player.ui.player;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * With one thread, cleanup tasks run one at a time in submission order.
 */
public abstract class PlaybackNetworkCleanup {
    /**
     * Single background worker for playback network cleanup.
     */
    public static final ExecutorService playbackNetworkCleanup = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "playbackNetworkCleanup"));
}
