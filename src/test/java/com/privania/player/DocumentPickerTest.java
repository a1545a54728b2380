/*
 * Robolectric tests of the document picker bridge. openDocument and createDocument start the
 * system picker for a result, and the test answers it through the shadow activity. The engine then
 * receives one tab-separated line: for an open, the URI and the content as lowercase hex; for a
 * save, whether it succeeded and the URI. The stub ExternalStorageProvider serves document URIs
 * from files that the tests write into public storage.
 */
package com.privania.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.privania.stubs.ExternalStorageProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {
    private static final Uri DOCUMENT = Uri.parse("content://com.example.documents/document/7");

    @Test
    public void openedDocumentReachesTheEngineWithItsBytes() throws Exception {
        ExternalStorageProvider.register();
        PrivaNiaActivity activity = Engines.start();
        // The file is placed beside the Documents folder, at the storage root that the document id
        // primary:level.swf refers to.
        File downloads = new File(activity.getPublicDocumentsPath()).getParentFile();
        Files.write(new File(downloads, "level.swf").toPath(), new byte[] {1, 2, (byte) 0xfe});
        Uri document = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:level.swf");
        activity.openDocument(new String[] {"application/x-shockwave-flash"});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[] {"application/x-shockwave-flash"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The bytes 1, 2 and 0xfe arrive as 0102fe, one two-digit hex pair per byte.
        assertEquals(Arrays.asList("nativeOnOpenDocument\t" + document + "\t0102fe"), Engines.await(1));
        assertEquals("level.swf", activity.documentDisplayName(document.toString()));

        // A null MIME list is accepted. A cancelled pick gives an empty URI and the literal text
        // null in place of the content.
        activity.openDocument(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("nativeOnOpenDocument\t\tnull"), Engines.await(1));
    }

    @Test
    public void savedDocumentIsWrittenToTheChosenPlace() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Anything written to the DOCUMENT URI lands in the in-memory stream, which the test reads
        // afterwards.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, written);
        activity.createDocument("notes.TXT", new byte[] {'h', 'i'});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The picker's MIME type comes from the file extension regardless of case, so .TXT gives
        // text/plain, while the suggested title keeps its original case.
        assertEquals("text/plain", picker.intent.getType());
        assertEquals("notes.TXT", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        assertEquals(Arrays.asList("nativeOnSaveDocument\ttrue\t" + DOCUMENT), Engines.await(1));
        assertEquals("hi", written.toString("UTF-8"));

        // The existing file holds five bytes and is overwritten with two. Reading back exactly
        // those two bytes shows that the save truncates the old content instead of writing over
        // its start.
        ExternalStorageProvider.register();
        File longer = new File(new File(activity.getPublicDocumentsPath()).getParentFile(), "notes.txt");
        Files.write(longer.toPath(), new byte[] {1, 2, 3, 4, 5});
        activity.createDocument("notes.txt", new byte[] {9, 8});
        Uri existing = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:notes.txt");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(existing));
        assertEquals(Arrays.asList("nativeOnSaveDocument\ttrue\t" + existing), Engines.await(1));
        assertArrayEquals(new byte[] {9, 8}, Files.readAllBytes(longer.toPath()));

        // A name with no extension falls back to application/octet-stream. Cancelling reports
        // false with an empty URI.
        activity.createDocument("notes", new byte[] {1});
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/octet-stream", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("nativeOnSaveDocument\tfalse\t"), Engines.await(1));
    }

    @Test
    public void readDocumentStopsPastItsLimit() {
        PrivaNiaActivity activity = Engines.start();
        // The supplier gives a fresh stream on each read. The limit is inclusive: the 100-byte
        // document is read with a limit of 100 but gives null at 99.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(DOCUMENT,
                () -> new ByteArrayInputStream(new byte[100]));
        assertEquals(100, activity.readDocument(DOCUMENT.toString(), 100).length);
        assertNull(activity.readDocument(DOCUMENT.toString(), 99));
    }
}
