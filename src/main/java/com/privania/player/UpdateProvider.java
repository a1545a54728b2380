/*
 * Content provider that exposes exactly one file, the cached update package, for read-only
 * opening; query, insert, delete and update do nothing.
 */
package com.privania.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider {
    static final String FILE_NAME = "PrivaNia.apk";

    static File updateFile(Context context) {
        // Resolves to updates/PrivaNia.apk under the cache directory; this provider never creates
        // the file.
        return new File(new File(context.getCacheDir(), "updates"), FILE_NAME);
    }

    @Override public boolean onCreate() {return true;}
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments,
                                  String order) {return null;}
    /**
     * Reports the package-archive type for any URI, even ones that openFile rejects.
     */
    @Override public String getType(Uri uri) {return "application/vnd.android.package-archive";}
    @Override public Uri insert(Uri uri, ContentValues values) {return null;}
    @Override public int delete(Uri uri, String selection, String[] arguments) {return 0;}
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) {return 0;}

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the path /PrivaNia.apk opened with mode "r" passes; /other.apk, or mode "rw",
        // throws.
        if (!("/" + FILE_NAME).equals(uri.getPath()) || !"r".equals(mode))
            throw new FileNotFoundException(uri.toString());
        // A missing file also surfaces as FileNotFoundException from ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(updateFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
