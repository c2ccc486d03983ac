/*
 * Routes Glide's GlideUrl-to-InputStream loads through one OkHttp client set up with the app's
 * trust setup and 15 s connect and 20 s read timeouts. install builds that client, wraps it in a
 * Factory and swaps it into Glide's registry. The Factory hands out Loaders, and each Loader makes
 * a fresh Fetcher per load, keyed on the URL. Glide calls the Fetcher's loadData, which runs the
 * HTTP call and keeps the Call for cancel and the body for cleanup, then calls cleanup once it has
 * read the stream.
 */
package app.zaldebex.player.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.bumptech.glide.load.model.ModelLoaderRegistry;
import java.util.ArrayList;

/**
 * Routes Glide's {@link GlideUrl} loads through an OkHttp client that uses the app's trust setup
 * and fixed connect/read timeouts. The response body is handed to Glide as a stream.
 */
public final class GlideOkHttp {
    public static final int $stable = 0;
    public static final GlideOkHttp INSTANCE = new GlideOkHttp();

    /**
     * One client is shared by every Loader this factory builds, and teardown leaves it open.
     */
    public static final class Factory implements ModelLoaderFactory {
        private final OkHttpClient client;

        public Factory(OkHttpClient client) {
            // getClass() on a null client throws NullPointerException, so this line works as a
            // null check.
            client.getClass();
            this.client = client;
        }

        @Override
        public final ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // multiFactory is not used, and each call returns a new Loader over the same client.
            return new Loader(client);
        }

        @Override
        public final void teardown() {
        }
    }

    public static final class Loader implements ModelLoader {
        private final OkHttpClient client;

        public Loader(OkHttpClient client) {
            client.getClass();
            this.client = client;
        }

        @Override
        public final ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
            // The disk and memory cache key is ObjectKey(url), so two loads share cache entries
            // when their GlideUrls are equal.
            GlideUrl url = (GlideUrl) model;
            url.getClass();
            options.getClass();
            return new ModelLoader.LoadData(new ObjectKey(url), new Fetcher(this.client, url));
        }

        /**
         * Accepts every GlideUrl, and the cast is its only check on the model.
         */
        @Override
        public final boolean handles(Object model) {
            ((GlideUrl) model).getClass();
            return true;
        }
    }

    public static final class Fetcher implements DataFetcher {
        /**
         * Set only when a successful response is handed to Glide, and stays null on failure.
         */
        private ResponseBody body;
        /**
         * Volatile because cancel can come from a thread other than the one blocked in loadData.
         */
        private volatile Call call;
        private final OkHttpClient client;
        private final GlideUrl url;

        public Fetcher(OkHttpClient client, GlideUrl url) {
            client.getClass();
            url.getClass();
            this.client = client;
            this.url = url;
        }

        /**
         * A cancel before loadData has stored the Call does nothing, and the load then runs in
         * full.
         */
        @Override
        public final void cancel() {
            Call current = this.call;
            if (current != null) {
                current.cancel();
            }
        }

        /**
         * Closing the body also closes the stream passed to onDataReady, and any error from the
         * close is dropped.
         */
        @Override
        public final void cleanup() {
            try {
                ResponseBody responseBody = body;
                if (responseBody != null) {
                    responseBody.close();
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public final Class getDataClass() {
            return InputStream.class;
        }

        @Override
        public final DataSource getDataSource() {
            // REMOTE tells Glide the bytes came over the network, which it weighs when choosing
            // what to cache on disk.
            return DataSource.REMOTE;
        }

        @Override
        public final void loadData(Priority priority, DataFetcher.DataCallback callback) {
            priority.getClass();
            final Request.Builder builder = new Request.Builder();
            // toStringUrl gives the escaped form of the URL, which OkHttp parses.
            String safeStringUrl = this.url.toStringUrl();
            safeStringUrl.getClass();
            builder.url(safeStringUrl);
            Map<String, String> headers = this.url.getHeaders();
            headers.getClass();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                key.getClass();
                value.getClass();
                // header() replaces any earlier value with the same name, so each GlideUrl header
                // ends up with exactly one value.
                builder.header(key, value);
            }
            Request build = builder.build();
            try {
                OkHttpClient okHttpClient = this.client;
                okHttpClient.getClass();
                Call call = okHttpClient.newCall(build);
                // The Call is stored before execute() so that a cancel during the blocking request
                // aborts it; execute() then throws and the catch reports the failure.
                this.call = call;
                Response response = call.execute();
                ResponseBody body = response.body();
                // isSuccessful means a 2xx code: a 404, for example, closes the response and
                // reports IOException("HTTP 404").
                if (response.isSuccessful() && body != null) {
                    this.body = body;
                    // The body stays open here, since Glide reads the stream after this returns
                    // and then calls cleanup.
                    callback.onDataReady(body.byteStream());
                } else {
                    response.close();
                    callback.onLoadFailed(new IOException("HTTP " + response.code()));
                }
            } catch (Exception e) {
                // Catches both I/O errors from execute() and the exception a cancelled call
                // throws.
                callback.onLoadFailed(e);
            }
        }
    }

    private GlideOkHttp() {
    }

    public static void install(ZaldebexApplication application) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final Context applicationContext = application.getApplicationContext();
        applicationContext.getClass();
        LegacyTrustKt.withLegacyZaldebexTrust(builder, applicationContext);
        TimeUnit unit = TimeUnit.SECONDS;
        // The connect limit covers opening the socket, and the read limit covers each wait for
        // data, not the whole download.
        builder.connectTimeout(15L, unit);
        builder.readTimeout(20L, unit);
        final OkHttpClient client = builder.build();
        // Glide.get creates Glide if needed; the application runs lightImageLoading first, so this
        // replacement lands on that instance's registry.
        final Registry registry = Glide.get(application).getRegistry();
        final Factory factory = new Factory(client);
        // Swap in the OkHttp factory for all existing loaders and drop cached loaders.
        registry.replace(GlideUrl.class, InputStream.class, factory);
    }
}
