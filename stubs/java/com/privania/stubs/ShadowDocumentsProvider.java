/*
 * Part of the Android host stand-in: on a device, ContentResolver.query hands a DocumentsProvider
 * its arguments as a query Bundle, while Robolectric's content resolver calls the older query
 * forms, which DocumentsProvider refuses. This shadow passes those on in the Bundle form, as
 * Android's ContentResolver does.
 */
package com.privania.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                           CancellationSignal cancellationSignal) {
        return realProvider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), cancellationSignal);
    }
}
