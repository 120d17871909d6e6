// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a loadable on its own thread and reports the outcome on the Looper of the thread that
 * started it.
 */
public final class Loader {

    public interface Loadable {
        void load() throws IOException, InterruptedException;
    }

    public interface Callback<T extends Loadable> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

        int onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error);
    }

    private final ExecutorService executor;

    public Loader(String threadName) {
        executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
    }

    /**
     * The value onLoadError returns and defaultMinRetryCount are ignored, so a failed load is
     * never retried, unlike ExoPlayer's Loader.
     */
    public <T extends Loadable> long startLoading(final T loadable, final Callback<T> callback, int defaultMinRetryCount) {
        final Handler handler = new Handler(Looper.myLooper());
        final long startTimeMs = SystemClock.elapsedRealtime();
        // A RuntimeException from load() reaches no callback here, while ExoPlayer's Loader wraps
        // it and reports it through onLoadError.
        executor.execute(() -> {
            try {
                loadable.load();
                handler.post(() -> {
                    long now = SystemClock.elapsedRealtime();
                    callback.onLoadCompleted(loadable, now, now - startTimeMs);
                });
            } catch (IOException e) {
                handler.post(() -> {
                    long now = SystemClock.elapsedRealtime();
                    callback.onLoadError(loadable, now, now - startTimeMs, e);
                });
            } catch (InterruptedException e) {
                handler.post(() -> {
                    long now = SystemClock.elapsedRealtime();
                    callback.onLoadCanceled(loadable, now, now - startTimeMs, false);
                });
            }
        });
        return startTimeMs;
    }

    /** Ends the loader's thread once the current load, if any, has finished. */
    public void release() {
        executor.shutdown();
    }
}
