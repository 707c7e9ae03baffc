package font;

import android.graphics.Typeface;

import java.util.concurrent.ThreadPoolExecutor;

import support.MetadataLoader;

/** Passes the font load's outcome on to the MetadataLoader, then shuts the executor down. */
public final class LoadCallback {
    private final MetadataLoader loader;
    private final ThreadPoolExecutor executor;

    public LoadCallback(MetadataLoader loader, ThreadPoolExecutor executor) {
        this.loader = loader;
        this.executor = executor;
    }

    public void onLoaded(Typeface typeface) {
        loader.onLoaded(typeface);
        executor.shutdown();
    }

    public void onFailed(Throwable throwable) {
        loader.onLoadFailed(throwable);
        executor.shutdown();
    }
}
