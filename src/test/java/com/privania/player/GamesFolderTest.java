/*
 * Robolectric tests of the games folder: choosing a tree with the document-tree picker, scanning
 * it for games, and reading and writing files through the granted tree. Before each test the stub
 * storage provider is registered and the activity is started. choose drives the picker and returns
 * the JSON the engine received. folder and write create real files under Documents/PrivaNia, which
 * the provider serves. The tests check which grants and folders are accepted, what the scan
 * reports for each SWF, and which relative paths the user-folder methods refuse.
 */
package com.privania.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;

import com.privania.storage.PrivaNiaDocuments;
import com.privania.stubs.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesFolderTest {
    /**
     * Both read and write grants together make a usable tree grant. Tests pass GRANT or read alone
     * to see the difference.
     */
    private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private PrivaNiaActivity activity;
    private Intent picker;

    @Before
    public void startWithStorage() {
        ExternalStorageProvider.register();
        activity = Engines.start();
    }

    /** Runs the folder picker, the user choosing documentId, and returns what the engine got. */
    private JSONObject choose(String documentId, int flags) throws Exception {
        activity.selectGamesFolder();
        // With a count of zero, await makes one idle pass of the main looper, which lets the
        // picker start before the test looks for its intent.
        Engines.await(0);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId);
        // The persistable flag is always added to the grant the test passes, so that the activity
        // can keep the permission.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(flags | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Exactly one engine line is expected: nativeOnGamesFolder followed by a JSON description
        // of the choice.
        String[] received = Engines.await(1).get(0).split("\t");
        assertEquals("nativeOnGamesFolder", received[0]);
        return new JSONObject(received[1]);
    }

    private File folder(String path) {
        return new File(activity.getPublicDocumentsPath(), "PrivaNia/" + path);
    }

    private void write(String path, String text) throws IOException {
        File file = folder(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void chosenFolderIsKeptAndItsGamesAreScanned() throws Exception {
        JSONObject chosen = choose("primary:Documents", GRANT);
        // The picker must open inside Documents/PrivaNia, even though the user then picks
        // Documents itself.
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents/PrivaNia"),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertTrue(chosen.getBoolean("HasReadAccess"));
        String tree = chosen.getString("Uri");
        // Choosing the folder creates Games, Saves and Controls under Documents/PrivaNia.
        for (String made : new String[] {"Games", "Saves", "Controls"}) assertTrue(folder(made).isDirectory());
        // A second activity start reads back the same tree URI, so the choice outlives this
        // activity instance.
        assertEquals(tree, new JSONObject(Engines.start().gamesFolderSelection()).getString("Uri"));

        // The layout covers several grouping cases: a folder with one SWF, a cover image and a
        // nested extra; a folder whose game.json names the main SWF; a loose SWF with a JSON file
        // of the same name; and a folder holding two SWFs.
        write("Games/Alpha/alpha.swf", "FWS-alpha");
        write("Games/Alpha/cover.png", "png");
        write("Games/Alpha/extras/bonus.swf", "FWS");
        write("Games/Beta/game.json", "{\"main\":\"bin/Beta.swf\"}");
        write("Games/Beta/bin/Beta.swf", "FWS");
        write("Games/Beta/bin/tool.swf", "FWS");
        write("Games/loose.swf", "FWS");
        write("Games/loose.json", "{\"title\":\"Loose\"}");
        write("Games/Pack/one.swf", "FWS");
        write("Games/Pack/two.swf", "FWS");
        JSONArray entries = new JSONObject(activity.scanGamesFolder(tree, "scan")).getJSONArray("Entries");
        Map<String, JSONObject> byPath = new HashMap<>();
        for (int i = 0; i < entries.length(); i++)
            byPath.put(entries.getJSONObject(i).getString("RelativePath"), entries.getJSONObject(i));
        // The scan must give one entry per game: Alpha's nested bonus.swf and Beta's tool.swf are
        // not listed. GameFolder names the folder only when it has a single game, so Pack's two
        // SWFs and the loose one each get an empty string.
        assertEquals(new HashMap<>(Map.of("Alpha/alpha.swf", "Alpha", "Beta/bin/Beta.swf", "Beta",
                "loose.swf", "", "Pack/one.swf", "", "Pack/two.swf", "")), gameFolders(byPath));
        // The cover URI carries the document path with its slashes encoded as %2F.
        assertTrue(byPath.get("Alpha/alpha.swf").getString("CoverUri").endsWith("Games%2FAlpha%2Fcover.png"));
        // MetadataJson is the raw text of game.json in the folder, or of the JSON file beside a
        // loose SWF.
        assertEquals("{\"main\":\"bin/Beta.swf\"}", byPath.get("Beta/bin/Beta.swf").getString("MetadataJson"));
        assertEquals("{\"title\":\"Loose\"}", byPath.get("loose.swf").getString("MetadataJson"));

        String alpha = byPath.get("Alpha/alpha.swf").getString("Uri");
        // alpha.swf holds nine bytes, so a limit of 9 reads it and a limit of 8 gives null.
        assertEquals("FWS-alpha", new String(activity.readGamesFolderDocument(alpha, 9, "read"), StandardCharsets.UTF_8));
        assertNull(activity.readGamesFolderDocument(alpha, 8, "read"));
        // The operation id is begun before it is cancelled. After cancellation, reads tagged with
        // that id throw OperationCanceledException, and endOperation then releases the id.
        PrivaNiaDocuments.beginOperation("cancelled");
        activity.cancelGamesFolderOperation("cancelled");
        assertThrows(OperationCanceledException.class, () -> PrivaNiaDocuments.read(alpha, 9, "cancelled"));
        PrivaNiaDocuments.endOperation("cancelled");
    }

    private static Map<String, String> gameFolders(Map<String, JSONObject> byPath) throws Exception {
        Map<String, String> folders = new HashMap<>();
        for (Map.Entry<String, JSONObject> entry : byPath.entrySet())
            folders.put(entry.getKey(), entry.getValue().getString("GameFolder"));
        return folders;
    }

    /** Entries as "type|path", the size and time left out. */
    private static List<String> kinds(String[] listed) {
        List<String> kinds = new ArrayList<>();
        // The greedy regex removes everything between the first and last bar, so an entry such as
        // 2|0|123|Saves/slot1 becomes 2|Saves/slot1.
        for (String entry : listed) kinds.add(entry.replaceAll("\\|.*\\|", "|"));
        return kinds;
    }

    @Test
    public void userFolderFilesGoThroughTheGrant() throws Exception {
        // Choosing Documents/PrivaNia itself is also accepted, and userFolderRoot then returns its
        // plain file path.
        assertTrue(choose("primary:Documents/PrivaNia", GRANT).getBoolean("HasReadAccess"));
        assertEquals(activity.getPublicDocumentsPath() + "/PrivaNia", activity.userFolderRoot());
        assertTrue(activity.userFolderWrite("Saves/slot1/state.bin", new byte[] {1, 2, 3}));
        long[] stat = activity.userFolderStat("Saves/slot1/state.bin");
        // The first two values of stat are the type, 1 for a file, and the size, here 3 bytes.
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(stat[0], stat[1]));
        assertArrayEquals(new byte[] {1, 2, 3}, activity.userFolderRead("Saves/slot1/state.bin", 3));
        // Two dots inside a name are allowed. Only a whole .. path segment is refused, as
        // grantAndPathsFollowTheirRules checks.
        assertTrue(activity.userFolderWrite("Saves/a..b.bin", new byte[] {4}));
        assertArrayEquals(new byte[] {4}, activity.userFolderRead("Saves/a..b.bin", 1));
        assertTrue(activity.userFolderRemove("Saves/a..b.bin"));
        // A non-recursive listing returns only the slot1 directory, type 2. A recursive listing
        // adds its file after it.
        assertEquals(Arrays.asList("2|Saves/slot1"), kinds(activity.userFolderList("Saves", false)));
        assertEquals(Arrays.asList("2|Saves/slot1", "1|Saves/slot1/state.bin"), kinds(activity.userFolderList("Saves", true)));

        // Renaming a file onto its own path must leave its content intact.
        activity.userFolderRename("Saves/slot1/state.bin", "Saves/slot1/state.bin");
        assertArrayEquals(new byte[] {1, 2, 3}, activity.userFolderRead("Saves/slot1/state.bin", 3));
        assertTrue(activity.userFolderRename("Saves/slot1/state.bin", "Saves/slot1/renamed.bin"));
        // A rename can move a file into another top-level folder, which leaves slot1 empty.
        assertTrue(activity.userFolderRename("Saves/slot1/renamed.bin", "Controls/moved.bin"));
        assertEquals(Arrays.asList("1|Controls/moved.bin"), kinds(activity.userFolderList("Controls", true)));
        assertEquals(Arrays.asList(), kinds(activity.userFolderList("Saves/slot1", true)));
        assertTrue(activity.userFolderMakeDirectories("Saves/a/b"));
        assertTrue(folder("Saves/a/b").isDirectory());
        assertTrue(activity.userFolderRemove("Controls/moved.bin"));
        assertFalse(folder("Controls/moved.bin").exists());
    }

    @Test
    public void grantAndPathsFollowTheirRules() throws Exception {
        // Choosing Download reports no read access.
        assertFalse(choose("primary:Download", GRANT).getBoolean("HasReadAccess"));
        // A read-only grant is refused with an error message and leaves no root set.
        JSONObject readOnly = choose("primary:Documents", Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("Android did not allow PrivaNia to read and write that folder.", readOnly.getString("Error"));
        assertEquals("", activity.userFolderRoot());

        assertTrue(choose("primary:Documents", GRANT).getBoolean("HasReadAccess"));
        // A path with a .. segment, an empty segment or a leading slash is refused, while a plain
        // relative path is written.
        for (String unsafe : new String[] {"../escape.bin", "Saves//a.bin", "/Saves/a.bin"})
            assertFalse(unsafe, activity.userFolderWrite(unsafe, new byte[] {1}));
        assertTrue(activity.userFolderWrite("Saves/a.bin", new byte[] {1}));
    }
}
