/*
 * Stand-in for the system's emoji font provider, an app of its own on a device, which this machine
 * has none of. It answers the emoji font query with one font file: the emoji font that
 * Robolectric's runtime carries on the class path, copied to a file and opened read-only. The
 * host (the example, the tests) registers it with the package manager.
 */
package emoji;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class EmojiFontProvider extends ContentProvider {
    private static final String FONT = "fonts/NotoColorEmoji.ttf";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row, the font file, for the emoji font; none for any other query. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX,
                Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE});
        if (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].equals("emojicompat-emoji-font")) {
            cursor.addRow(new Object[]{1, 1, 0, null, 400, 0, Columns.RESULT_CODE_OK});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "NotoColorEmoji.ttf");
        try (InputStream font = getClass().getClassLoader().getResourceAsStream(FONT)) {
            if (font == null) {
                throw new FileNotFoundException(FONT);
            }
            Files.copy(font, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
