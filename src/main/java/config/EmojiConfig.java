package config;

import android.content.Context;

import app.vpn.ReplyTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import support.MetadataLoader;

/** The emoji font's configuration, and the start of its load. */
public final class EmojiConfig {
    public final Context context;

    public EmojiConfig(Context context) {
        this.context = context;
    }

    /** Loads the emoji font in the background; the outcome goes to the loader. */
    public void load(MetadataLoader loader) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executor.execute(new ReplyTask(this, loader, executor, 2));
    }
}
