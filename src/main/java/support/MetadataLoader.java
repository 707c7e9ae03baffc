/*
 * Subclasses receive an emoji font load's outcome through the two abstract callbacks. The static
 * helpers find a system app's emoji font provider and build the FontConfig whose FontLoader
 * requests the font from it with that package's signing certificates. They also support string
 * joining and line reading.
 */
package support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.provider.FontRequest;

import font.FontConfig;
import font.FontLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** The emoji font load's callback, handed in by its caller, and the helpers that go with it. */
public abstract class MetadataLoader {
    public abstract void onLoaded(Typeface typeface);

    public abstract void onLoadFailed(Throwable throwable);

    /**
     * The font config of the system's emoji font provider: the content provider of a system app
     * that answers the emoji font action. Null when the device has none.
     */
    public static FontConfig createFontConfig(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        for (ResolveInfo resolveInfo : packageManager.queryIntentContentProviders(intent, 0)) {
            ProviderInfo provider = resolveInfo.providerInfo;
            // Providers of non-system apps are skipped, as are entries without provider or
            // application info.
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            // A package that cannot be found escapes as NameNotFoundException.
            Signature[] signatures = packageManager.getPackageInfo(provider.packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            List<byte[]> certificates = new ArrayList<>();
            for (Signature signature : signatures) {
                certificates.add(signature.toByteArray());
            }
            FontRequest request = new FontRequest(provider.authority, provider.packageName,
                    "emojicompat-emoji-font", Collections.singletonList(certificates));
            // The first system provider found is used; any later ones are ignored.
            return new FontConfig(new FontLoader(context, request));
        }
        return null;
    }

    public static void appendElement(StringBuilder builder, Object element,
            Function<Object, ? extends CharSequence> transform) {
        // Without a transform the element itself is appended through append(Object), so null
        // prints as 'null'.
        builder.append(transform != null ? transform.apply(element) : element);
    }

    /** Reads every line, then closes the reader. */
    public static ArrayList<String> readLines(BufferedReader reader) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } finally {
            // Closing in finally also covers a readLine that throws, and that exception still
            // propagates.
            reader.close();
        }
        return lines;
    }
}
