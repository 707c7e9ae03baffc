/*
 * Runs the provider fetch and the Typeface build on the executor, which must be set before load is
 * called. Once the task runs, a failed fetch, an empty font list, an unreadable font or any thrown
 * error goes to onFailed. Only a built typeface goes to onLoaded.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.Executor;

/** Fetches a font from a font provider on its executor. */
public final class FontLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final Context context;
    private final FontRequest request;

    public FontLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    public void load(LoadCallback callback) {
        Executor target;
        // The lock guards only this read; the fetch itself runs without it.
        synchronized (lock) {
            target = executor;
        }
        target.execute(() -> {
            Typeface typeface;
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                FontsContract.FontInfo[] fonts = result.getFonts();
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK || fonts.length == 0) {
                    throw new IllegalStateException("Font fetch failed, status " + result.getStatusCode());
                }
                typeface = FontsContract.buildTypeface(context, null, fonts);
                if (typeface == null) {
                    throw new IllegalStateException("Font file could not be read, result " + fonts[0].getResultCode());
                }
            } catch (Throwable throwable) {
                callback.onFailed(throwable);
                return;
            }
            // This call sits outside the try, so an exception from onLoaded is not turned into an
            // onFailed call.
            callback.onLoaded(typeface);
        });
    }
}
