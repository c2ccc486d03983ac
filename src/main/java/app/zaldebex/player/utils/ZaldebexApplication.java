package app.zaldebex.player.utils;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.zaldebex.player.ui.AppTasks;
import okhttp3.ConnectionPool;

public final class ZaldebexApplication extends Application {
    public static final int $stable = 8;

    /**
     * Rebuilds Glide with a smaller memory footprint. It can run after Glide already exists,
     * because the old instance is torn down first.
     */
    public final void lightImageLoading() {
        final GlideBuilder builder = new GlideBuilder();

        // Decode bitmaps as RGB_565 to keep image memory low.
        final RequestOptions options = (RequestOptions) new RequestOptions()
                .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565);

        builder.setDefaultRequestOptions(options);

        // Fixed caps whatever the device memory: 12 * 1024 * 1024 = 12,582,912 bytes for resources
        // and 16 MiB for the bitmap pool.
        builder.setMemoryCache(new LruResourceCache(12 * 1024 * 1024));
        builder.setBitmapPool(new LruBitmapPool(16 * 1024 * 1024));

        // Replace any Glide instance that was already set up with one using this builder.
        synchronized (Glide.class) {
            if (Glide.isInitialized()) {
                Glide.tearDown();
            }
            Glide.init(this, builder);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Each startup step is wrapped on its own, so a failing step neither stops the later ones
        // nor crashes the process.
        try {
            DiagnosticReporter.install(this);
        } catch (Throwable t) {
        }
        // The previous run's native crash or ANR is collected, then pending reports are sent: once
        // at start, off the main thread (AppTasks cases 2 and 3).
        final ExecutorService diagnosticsStart = Executors.newSingleThreadExecutor();
        diagnosticsStart.execute(new AppTasks(2));
        diagnosticsStart.execute(new AppTasks(3));
        diagnosticsStart.shutdown();
        try {
            ProviderLine.init(this);
        } catch (Throwable t) {
        }
        ZaldebexEdition.INSTANCE.getClass();
        try {
            this.lightImageLoading();
        } catch (Throwable ex) {
        }
        // This must run after lightImageLoading. Rebuilding Glide there would replace the registry
        // that install swaps the loader in.
        try {
            GlideOkHttp.install(this);
        } catch (Throwable t2) {
        }
    }
}
