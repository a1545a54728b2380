/*
 * Bridges a native caller to one user-chosen folder, Documents/PrivaNia on shared storage, through
 * the Storage Access Framework. initialize stores the application context, releases an older read
 * grant and restores the saved tree grant. selectFolder runs a headless fragment that opens the
 * system tree picker and passes the result to grant, which checks it, takes a persistable
 * read-write permission, creates the subfolders and saves the tree and root ids. The path methods
 * map slash-separated relative paths to document ids below that root, while scan walks Games into
 * a JSON game list under a cancellation signal from beginOperation.
 */
package com.privania.storage;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is static: the context, tree and root live in volatile fields, so a grant made on the
 * UI thread by the picker is seen by worker threads calling the path and scan methods.
 */
public final class PrivaNiaDocuments {
    /**
     * The external storage provider authority; grant rejects trees from any other provider, and
     * the picker's initial location is built with it.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Path of the root below the volume, compared ignoring case in grant; it also serves as the
     * display label in every selection result.
     */
    private static final String FOLDER = "Documents/PrivaNia";
    private static final String DISPLAY_NAME = FOLDER;
    private static final String PICKER_TAG = "PrivaNia.FolderPicker";
    private static final String PREFS = "PrivaNia.Folder";
    private static final String TREE_KEY = "tree";
    private static final String ROOT_KEY = "root";
    /**
     * Created both through plain File calls and through the tree; grant fails if any of them
     * cannot be made through the tree.
     */
    private static final String[] SUBFOLDERS = {"Games", "Saves", "Controls"};
    /**
     * An older preferences file whose saved tree has its read grant released and is then cleared
     * during initialize.
     */
    private static final String LEGACY_PREFS = "PrivaNia.GamesFolder";
    private static final String LEGACY_TREE_KEY = "treeUri";
    private static final int REQUEST_TREE = 7106;
    /**
     * Both access bits together; grant requires both in the picker result flags and hasGrant
     * requires both on the persisted permission.
     */
    private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Upper bound on SWF entries collected by scan; further candidates only set Truncated.
     */
    private static final int MAX_GAMES = 1000;
    /**
     * Bounds both the distinct folders scan visits and the size of its pending stack.
     */
    private static final int MAX_DIRECTORIES = 2048;
    /**
     * Counts every cursor row scan reads, files and folders alike, across all folders.
     */
    private static final int MAX_DOCUMENTS = 20000;
    /**
     * Caps the entries list returns, across all folders it visits.
     */
    private static final int MAX_LIST = 20000;
    /**
     * In scan this is folder depth below Games; in list it is the number of path segments of a
     * folder that may still be descended.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Per-file byte limit for game.json and per-SWF metadata reads.
     */
    private static final int MAX_METADATA = 256 * 1024;
    /**
     * Cap on the summed JSON text length of scan entries; the entry that would cross it is left
     * out.
     */
    private static final int JNI_MAX_PAYLOAD_BYTES = 7 * 1024 * 1024;

    /**
     * Receives the selection JSON text; the picker path calls it at most once through finish.
     */
    public interface Callback {
        void onResult(String json);
    }

    /**
     * Application context, never the activity, so the static field does not hold a finishing
     * activity; every platform call goes through requireContext.
     */
    private static volatile Context context;
    /**
     * The tree URI the user granted; null means no usable grant, and every path method then fails
     * or returns empty.
     */
    private static volatile Uri grantedTree;
    /**
     * Document id of the PrivaNia root, such as the tree id plus "/PrivaNia" when Documents itself
     * was granted; it is always set and cleared together with grantedTree.
     */
    private static volatile String grantedRoot;

    /**
     * The context must be stored first because the three following steps all go through
     * requireContext and would throw otherwise.
     */
    public static void initialize(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("No Android activity is available.");
        context = activity.getApplicationContext();
        releaseLegacyGrant();
        refreshGrant();
        createLocalFolders();
    }

    public static String publicDocumentsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    /**
     * Only reports whether a grant exists; the returned path is always the Documents/PrivaNia
     * folder, whichever tree was granted.
     */
    public static String grantedPath() {
        return grantedTree == null ? "" : publicDocumentsPath() + "/PrivaNia";
    }

    /**
     * HasReadAccess is true exactly when a tree is granted; this result is never marked cancelled
     * and carries no error.
     */
    public static String getSelection() {
        Uri selected = grantedTree;
        return selection(selected == null ? "" : selected.toString(), FOLDER, selected != null, false, "").toString();
    }

    /**
     * The context is stored before posting so the fragment's createLocalFolders and grant can use
     * requireContext. Failures before the fragment is added, a closing activity or a picker
     * already open under PICKER_TAG, reach the callback directly as a selection carrying the error
     * text.
     */
    public static void selectFolder(Activity activity, Callback callback) {
        context = activity.getApplicationContext();
        activity.runOnUiThread(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) throw new IllegalStateException("The app is closing.");
                if (activity.getFragmentManager().findFragmentByTag(PICKER_TAG) != null) {
                    throw new IllegalStateException("The folder picker is already open.");
                }
                PickerFragment picker = new PickerFragment();
                picker.callback = callback;
                activity.getFragmentManager().beginTransaction().add(picker, PICKER_TAG).commit();
            } catch (Exception e) {
                callback.onResult(selection("", FOLDER, false, false, message(e)).toString());
            }
        });
    }

    /**
     * Headless fragment that owns one picker round trip; it is retained across configuration
     * changes so the callback field survives, and only launched is saved to the bundle.
     */
    public static final class PickerFragment extends Fragment {
        private Callback callback;
        private boolean launched;
        private boolean completed;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            // A fragment rebuilt from saved state has launched restored but no callback, so
            // onResume removes it instead of opening a second picker.
            if (savedInstanceState != null) launched = savedInstanceState.getBoolean("launched", false);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("launched", launched);
        }

        @Override
        public void onResume() {
            super.onResume();
            // With no callback there is nobody to report to, so the fragment removes itself
            // without launching.
            if (callback == null) {
                removeSelf();
                return;
            }
            // onResume also runs when returning from the picker; this flag keeps the picker from
            // opening again.
            if (launched) return;
            launched = true;
            try {
                // The local folders are made first so the picker can start inside
                // Documents/PrivaNia when it exists.
                createLocalFolders();
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                request.addFlags(GRANT | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                File docs = new File(publicDocumentsPath());
                String initialDocumentId = null;
                // Start location preference: the PrivaNia folder if it already exists, else
                // Documents, else the picker's own default with no extra.
                if (new File(docs, "PrivaNia").isDirectory()) {
                    initialDocumentId = "primary:Documents/PrivaNia";
                } else if (docs.isDirectory()) {
                    initialDocumentId = "primary:Documents";
                }
                if (initialDocumentId != null) {
                    request.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri(AUTHORITY, initialDocumentId));
                }
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(request, REQUEST_TREE);
            } catch (Exception e) {
                finish(selection("", FOLDER, false, false, message(e)));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The completed flag drops results that arrive after a result was already reported.
            if (requestCode != REQUEST_TREE || completed) return;
            // Any outcome other than OK with a URI is reported as cancelled with an empty error.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                try {
                    finish(grant(data.getData(), data.getFlags()));
                } catch (Exception e) {
                    finish(selection("", FOLDER, false, false, message(e)));
                }
            } else {
                finish(selection("", FOLDER, false, true, ""));
            }
        }

        /**
         * The callback is cleared before removal and invocation, so a repeated result or
         * re-entrant call can never report twice.
         */
        private void finish(JSONObject result) {
            if (completed) return;
            completed = true;
            Callback target = callback;
            callback = null;
            removeSelf();
            if (target != null) target.onResult(result.toString());
        }

        private void removeSelf() {
            if (isAdded()) {
                // commitAllowingStateLoss is used because this can run after the activity saved
                // its state, where a plain commit throws.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Maps the tree id to the root id: "primary:Documents" gives "primary:Documents/PrivaNia",
     * "primary:" (empty path) gives "primary:Documents/PrivaNia", and a tree whose trimmed path
     * equals Documents/PrivaNia ignoring case becomes the root itself. Any other folder is refused
     * before any permission is taken.
     */
    private static JSONObject grant(Uri uri, int flags) throws Exception {
        if (!"content".equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority()) || !DocumentsContract.isTreeUri(uri)) {
            throw new IllegalArgumentException("Choose the PrivaNia folder in Documents on this device's storage.");
        }
        // The picker's result intent must carry both read and write bits, otherwise the
        // persistable permission for both cannot be taken.
        if ((flags & GRANT) != GRANT) throw new SecurityException("Android did not allow PrivaNia to read and write that folder.");
        String documentId = DocumentsContract.getTreeDocumentId(uri);
        int colon = documentId.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("Choose the PrivaNia folder in Documents.");
        String volume = documentId.substring(0, colon);
        String path = trimSlashes(documentId.substring(colon + 1));
        String rootId;
        if (path.equalsIgnoreCase(FOLDER)) {
            rootId = documentId;
        } else if (path.equalsIgnoreCase("Documents") || path.isEmpty()) {
            // A grant on Documents (or the volume root) covers the PrivaNia folder below it.
            rootId = volume + ':' + (path.isEmpty() ? FOLDER : path + "/PrivaNia");
        } else {
            throw new IllegalArgumentException("That is not Documents/PrivaNia. Open Documents, choose the PrivaNia folder and tap Use this folder.");
        }

        // The fields are installed before makeDirectories because documentUri and makeRoot read
        // them; the prefs commit comes last so a failure leaves the saved pair untouched.
        requireContext().getContentResolver().takePersistableUriPermission(uri, GRANT);
        Uri previousTree = grantedTree;
        grantedTree = uri;
        grantedRoot = rootId;
        try {
            if (!makeDirectories("")) {
                throw new IOException("The PrivaNia folder could not be created in Documents.");
            }
            for (String folder : SUBFOLDERS) {
                if (!makeDirectories(folder)) {
                    throw new IOException("The " + folder + " folder could not be created in " + FOLDER + ".");
                }
            }
            if (!prefs().edit().putString(TREE_KEY, uri.toString()).putString(ROOT_KEY, rootId).commit()) {
                throw new IOException("Android could not remember the folder access.");
            }
        } catch (Exception e) {
            // Rollback: refreshGrant reloads both fields from the saved prefs, which still hold
            // the earlier pair, and the new permission is released only when it is a different
            // tree, so reselecting the current folder keeps its grant.
            grantedTree = previousTree;
            refreshGrant();
            if (previousTree == null || !previousTree.equals(uri)) release(uri);
            throw e;
        }
        // The previous tree's permission is dropped only after the new one is fully set up and
        // saved.
        if (previousTree != null && !previousTree.equals(uri)) release(previousTree);
        return selection(uri.toString(), FOLDER, true, false, "");
    }

    /**
     * A saved pair is used only if the persisted permission list still holds read and write for
     * that exact URI string; otherwise both fields are cleared while the prefs stay as they are.
     */
    private static void refreshGrant() {
        SharedPreferences prefs = prefs();
        String saved = prefs.getString(TREE_KEY, "");
        String root = prefs.getString(ROOT_KEY, "");
        if (saved.isEmpty() || root.isEmpty() || !hasGrant(saved)) {
            grantedTree = null;
            grantedRoot = null;
            return;
        }
        grantedTree = Uri.parse(saved);
        grantedRoot = root;
    }

    /**
     * Only the read flag is released for the old entry; failures are ignored and the prefs are
     * cleared regardless, so this has effect once.
     */
    private static void releaseLegacyGrant() {
        SharedPreferences old = requireContext().getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        String saved = old.getString(LEGACY_TREE_KEY, "");
        if (saved.isEmpty()) return;
        try {
            requireContext().getContentResolver().releasePersistableUriPermission(
                    Uri.parse(saved), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        old.edit().clear().apply();
    }

    private static void release(Uri uri) {
        try {
            requireContext().getContentResolver().releasePersistableUriPermission(uri, GRANT);
        } catch (Exception ignored) {}
    }

    /**
     * Uses plain File calls outside the granted tree; any failure is ignored, and mkdirs on an
     * existing folder changes nothing.
     */
    private static void createLocalFolders() {
        try {
            File privaNia = new File(publicDocumentsPath(), "PrivaNia");
            for (String folder : SUBFOLDERS) {
                new File(privaNia, folder).mkdirs();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns {0, 0, 0} both for a path documentUri rejects and for a missing or unreadable
     * document, so callers cannot tell these apart.
     */
    public static long[] stat(String path) {
        Uri uri = documentUri(path);
        if (uri == null) return new long[] {0, 0, 0};
        return statDocument(uri);
    }

    // Returns {type (0 missing, 1 file, 2 directory), size, last modified}.
    private static long[] statDocument(Uri uri) {
        // A single-row metadata query; any exception is mapped to the missing result.
        try (Cursor c = requireContext().getContentResolver().query(uri,
                new String[] {DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return new long[] {0, 0, 0};
            // The type comes from the MIME type alone: everything that is not the directory type
            // counts as a file.
            int type = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(0)) ? 2 : 1;
            return new long[] {type, c.isNull(1) ? 0 : c.getLong(1), c.isNull(2) ? 0 : c.getLong(2)};
        } catch (Exception e) {
            return new long[] {0, 0, 0};
        }
    }

    /**
     * Returns null for a rejected path, a missing document, a directory, content over maxBytes or
     * any read error. The check before each write keeps output within maxBytes without overflow:
     * with maxBytes 10, 8 bytes held and 3 read, 3 > 2 rejects, while a file of exactly 10 bytes
     * passes.
     */
    public static byte[] readFile(String path, int maxBytes) {
        Uri uri = documentUri(path);
        if (uri == null || stat(path)[0] != 1) return null;
        try (InputStream input = requireContext().getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream(32 * 1024)) {
            if (input == null) return null;
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > maxBytes - output.size()) return null;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The empty path is the root itself and is refused; an existing directory is refused too.
     */
    public static boolean writeFile(String path, byte[] value) {
        Uri uri = documentUri(path);
        if (uri == null || path.isEmpty()) return false;
        try {
            long type = stat(path)[0];
            if (type == 2) return false;
            // A missing file gets its parent chain made first, then is created under that parent
            // with the last path segment as its display name.
            if (type == 0) {
                int slash = path.lastIndexOf('/');
                String parent = slash < 0 ? "" : path.substring(0, slash);
                if (!makeDirectories(parent)) return false;
                uri = DocumentsContract.createDocument(requireContext().getContentResolver(),
                        documentUri(parent), "application/octet-stream", path.substring(slash + 1));
                if (uri == null) return false;
                // The provider may rename on conflict; only accept the exact requested id.
                if (!DocumentsContract.getDocumentId(uri).equals(documentId(path))) {
                    // The document created under another id is removed again so no stray file
                    // remains.
                    DocumentsContract.deleteDocument(requireContext().getContentResolver(), uri);
                    return false;
                }
            }
            // Mode "wt" truncates, so a shorter write leaves no old bytes behind; a null value
            // writes an empty file.
            try (OutputStream output = requireContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) return false;
                output.write(value == null ? new byte[0] : value);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing document counts as removed, which lets rename clear a destination that does not
     * exist; the root can never be removed. After an exception, success is reported only if the
     * document is gone.
     */
    public static boolean remove(String path) {
        Uri uri = documentUri(path);
        if (uri == null || path.isEmpty()) return false;
        try {
            if (stat(path)[0] == 0) return true;
            return DocumentsContract.deleteDocument(requireContext().getContentResolver(), uri);
        } catch (Exception e) {
            return stat(path)[0] == 0;
        }
    }

    /**
     * Ensures the root chain first, then walks the segments from the root: for "Saves/slot1" an
     * existing "Saves" folder is kept and a missing "slot1" is created under documentId("Saves").
     * A file anywhere on the way fails the call; the empty path only ensures the root.
     */
    public static boolean makeDirectories(String path) {
        if (documentUri(path) == null || !makeRoot()) return false;
        if (path.isEmpty()) return true;
        String[] parts = path.split("/");
        String parentId = "";
        for (String part : parts) {
            String current = parentId.isEmpty() ? part : parentId + "/" + part;
            long type = stat(current)[0];
            if (type == 1) return false;
            if (type == 0 && !createFolder(documentId(parentId), part)) return false;
            parentId = current;
        }
        return true;
    }

    // Creates the folders between the granted tree and the PrivaNia root when needed.
    private static boolean makeRoot() {
        Uri tree = grantedTree;
        String root = grantedRoot;
        if (tree == null || root == null) return false;
        String parent = DocumentsContract.getTreeDocumentId(tree);
        if (root.equals(parent)) {
            return statDocument(DocumentsContract.buildDocumentUriUsingTree(tree, root))[0] == 2;
        }
        // Volume-root ids end in ":" and take no slash before the next name; other ids need one.
        String prefix = parent.endsWith(":") ? parent : parent + "/";
        // A root outside the granted tree cannot be reached through it, so nothing is created.
        if (!root.startsWith(prefix)) return false;
        for (String part : root.substring(prefix.length()).split("/")) {
            String current = parent.endsWith(":") ? parent + part : parent + "/" + part;
            long type = statDocument(DocumentsContract.buildDocumentUriUsingTree(tree, current))[0];
            if (type == 1) return false;
            if (type == 0 && !createFolder(parent, part)) return false;
            parent = current;
        }
        return true;
    }

    /**
     * Only files are moved. The destination is removed before the move begins; a missing
     * destination counts as removed. A destination that differs from the source only in letter
     * case, or not at all, may be the source itself on case-insensitive storage, so neither is
     * removed, before the move or after a copy.
     */
    public static boolean rename(String from, String to) {
        Uri source = documentUri(from);
        Uri destination = documentUri(to);
        if (source == null || destination == null || from.isEmpty() || to.isEmpty()
                || stat(from)[0] != 1) return false;
        int fromSlash = from.lastIndexOf('/');
        int toSlash = to.lastIndexOf('/');
        String fromParent = fromSlash < 0 ? "" : from.substring(0, fromSlash);
        String toParent = toSlash < 0 ? "" : to.substring(0, toSlash);
        try {
            if (!from.equalsIgnoreCase(to) && !remove(to)) return false;
            if (fromParent.equals(toParent)) {
                // Within one folder the provider rename is used; if the resulting id differs from
                // the requested one, the file is renamed back to its old name and the call fails.
                Uri renamedUri = DocumentsContract.renameDocument(
                        requireContext().getContentResolver(), source, to.substring(toSlash + 1));
                if (renamedUri == null || !DocumentsContract.getDocumentId(renamedUri).equals(documentId(to))) {
                    if (renamedUri != null) {
                        DocumentsContract.renameDocument(requireContext().getContentResolver(),
                                renamedUri, from.substring(fromSlash + 1));
                    }
                    return false;
                }
                return true;
            }
            // Moving across folders is done as copy and delete.
            byte[] content = readFile(from, 512 * 1024 * 1024);
            // The source is removed only after the copy was written; content over 512 MiB gives
            // null and the move fails.
            return content != null && writeFile(to, content) && (from.equalsIgnoreCase(to) || remove(from));
        } catch (Exception ignored) {
            return false;
        }
    }

    // Each entry is "type|size|lastModified|relativePath".
    public static String[] list(String root, boolean recursive) {
        // Depth-first walk over a stack with paths relative to the PrivaNia root; "" lists the
        // root itself. Unreadable folders are skipped silently.
        ArrayList<String> output = new ArrayList<>();
        if (documentUri(root) == null) return new String[0];
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.push(root);
        int emitted = 0;
        while (!pending.isEmpty() && emitted < MAX_LIST) {
            String parent = pending.pop();
            Uri children;
            try {
                // Any failure building the child URI ends the walk and returns what has been
                // gathered.
                children = DocumentsContract.buildChildDocumentsUriUsingTree(grantedTree, documentId(parent));
            } catch (Exception e) {
                break;
            }
            try (Cursor c = requireContext().getContentResolver().query(children,
                    new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
                if (c == null) continue;
                while (c.moveToNext() && emitted < MAX_LIST) {
                    String name = c.getString(0);
                    // Names that fail safeName are neither listed nor descended into.
                    if (!safeName(name)) continue;
                    String relative = parent.isEmpty() ? name : parent + "/" + name;
                    boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1));
                    output.add((directory ? 2 : 1) + "|" + (c.isNull(2) ? 0 : c.getLong(2))
                            + "|" + (c.isNull(3) ? 0 : c.getLong(3)) + "|" + relative);
                    emitted++;
                    // For "Games/a", the split gives 2 segments, so it is queued while that count
                    // is at most MAX_DEPTH.
                    if (directory && recursive && relative.split("/").length <= MAX_DEPTH) pending.push(relative);
                }
            } catch (Exception ignored) {}
        }
        return output.toArray(new String[0]);
    }

    /**
     * Accepts only a folder whose id is exactly parent plus name: parent "primary:" with
     * "Documents" expects "primary:Documents", while parent "primary:Documents" with "PrivaNia"
     * expects "primary:Documents/PrivaNia". A folder created under any other id is deleted and the
     * call fails.
     */
    private static boolean createFolder(String parentId, String name) {
        try {
            ContentResolver resolver = requireContext().getContentResolver();
            Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(grantedTree, parentId);
            Uri folderUri = DocumentsContract.createDocument(resolver, parentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
            if (folderUri == null) return false;
            String expected = parentId + (parentId.endsWith(":") ? "" : "/") + name;
            if (DocumentsContract.getDocumentId(folderUri).equals(expected)) return true;
            DocumentsContract.deleteDocument(resolver, folderUri);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Plain concatenation with no checks; callers go through documentUri first, which validates
     * every segment.
     */
    private static String documentId(String relativePath) {
        return relativePath.isEmpty() ? grantedRoot : grantedRoot + "/" + relativePath;
    }

    /**
     * The gate for every path method: null when there is no grant, a null path, more than 16384
     * characters, a leading or trailing slash, or any segment failing safeName, which also catches
     * the empty segment in "a//b".
     */
    private static Uri documentUri(String relativePath) {
        Uri tree = grantedTree;
        String root = grantedRoot;
        if (tree == null || root == null || relativePath == null || relativePath.length() > 16384) return null;
        if (!relativePath.isEmpty()) {
            if (relativePath.startsWith("/") || relativePath.endsWith("/")) return null;
            for (String part : relativePath.split("/")) if (!safeName(part)) return null;
        }
        return DocumentsContract.buildDocumentUriUsingTree(tree, documentId(relativePath));
    }

    /**
     * Maps operation ids to their signals; guarded by the class lock and capped at 64 entries, so
     * each beginOperation needs a matching endOperation.
     */
    private static final HashMap<String, CancellationSignal> operations = new HashMap<>();

    /**
     * A null, empty or over-limit id all give the same error; reusing an id replaces its signal.
     */
    public static synchronized void beginOperation(String id) {
        if (id == null || id.isEmpty() || operations.size() >= 64) {
            throw new IllegalStateException("Too many pending folder operations.");
        }
        operations.put(id, new CancellationSignal());
    }

    /**
     * The signal is fetched under the lock but cancelled outside it, so cancel listeners such as
     * the descriptor close in readDocument run without holding the class lock; an unknown id is
     * ignored.
     */
    public static void cancelOperation(String id) {
        CancellationSignal signal;
        synchronized (PrivaNiaDocuments.class) {
            signal = operations.get(id);
        }
        if (signal != null) signal.cancel();
    }

    public static synchronized void endOperation(String id) {
        operations.remove(id);
    }

    /**
     * scan and read require a prior beginOperation for their id and throw otherwise.
     */
    private static synchronized CancellationSignal signal(String id) {
        CancellationSignal value = operations.get(id);
        if (value == null) throw new IllegalStateException("Unknown folder operation.");
        return value;
    }

    /**
     * The tree string must equal the current grant exactly. The walk fills byRelative with every
     * file below Games, then one SWF is chosen per game folder, and finally each kept SWF gets
     * metadata and a cover.
     */
    public static String scan(String treeUri, String operationId) throws Exception {
        Uri tree = requireSelectedTree(treeUri);
        CancellationSignal signal = signal(operationId);
        if (!makeDirectories("Games")) {
            throw new IOException("Documents/PrivaNia/Games could not be opened. Allow folder access again.");
        }
        ContentResolver resolver = requireContext().getContentResolver();
        ArrayDeque<Folder> pending = new ArrayDeque<>();
        HashSet<String> directories = new HashSet<>();
        HashSet<String> ids = new HashSet<>();
        HashMap<String, Entry> byRelative = new HashMap<>();
        ArrayList<Entry> swfs = new ArrayList<>();
        HashMap<String, Entry> mainByFolder = new HashMap<>();
        HashMap<Entry, String> folderByMain = new HashMap<>();
        // The walk starts at Games with an empty relative path and depth 0, so all relative paths
        // here are relative to Games.
        pending.push(new Folder(documentId("Games"), "", 0));
        boolean truncated = false;
        int denied = 0;
        int documentCount = 0;

        // The walk stops once the document budget has been exceeded.
        while (!pending.isEmpty() && documentCount <= MAX_DOCUMENTS) {
            signal.throwIfCanceled();
            Folder folder = pending.pop();
            // Folders are keyed by document id, so a folder reached twice is listed once.
            if (!directories.add(folder.id)) continue;
            if (directories.size() > MAX_DIRECTORIES) {
                truncated = true;
                break;
            }
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder.id);
            int added = 0;
            try (Cursor c = resolver.query(children,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE}, null, null, null, signal)) {
                // A null cursor counts as an error: at depth 0 it reaches the caller, deeper it
                // only raises denied.
                if (c == null) throw new IOException("Android did not list Documents/PrivaNia/Games. Allow folder access again.");
                while (c.moveToNext() && documentCount <= MAX_DOCUMENTS) {
                    signal.throwIfCanceled();
                    // Every row counts toward the budget, including rows skipped below; the row
                    // after the budget sets Truncated.
                    documentCount++;
                    if (documentCount > MAX_DOCUMENTS) {
                        truncated = true;
                        break;
                    }
                    String id = c.getString(0);
                    String name = c.getString(1);
                    if (id == null || !safeName(name)) continue;
                    String relative = folder.relative.isEmpty() ? name : folder.relative + "/" + name;
                    // Overlong paths or ids are skipped but still mark the result as truncated.
                    if (relative.length() > 16384 || id.length() > 8192) {
                        truncated = true;
                        continue;
                    }
                    String mime = c.getString(2);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                        // Subfolders past MAX_DEPTH, or arriving while the stack is full, are
                        // dropped and set Truncated.
                        if (folder.depth >= MAX_DEPTH || pending.size() >= MAX_DIRECTORIES) {
                            truncated = true;
                        } else {
                            pending.push(new Folder(id, relative, folder.depth + 1));
                            added++;
                        }
                        continue;
                    }
                    Entry entry = new Entry();
                    entry.id = id;
                    entry.name = name;
                    entry.mime = mime;
                    entry.relative = relative;
                    entry.uri = DocumentsContract.buildDocumentUriUsingTree(tree, id).toString();
                    entry.size = c.isNull(3) ? -1 : c.getLong(3);
                    // Every file is kept by its Games-relative path for later game.json, per-SWF
                    // JSON and cover lookups; a later duplicate path overwrites an earlier one.
                    byRelative.put(relative, entry);
                    if (name.toLowerCase(Locale.ROOT).endsWith(".swf")) {
                        // Document ids deduplicate SWFs, so one reached both by the walk and by
                        // findBelow is counted once.
                        if (ids.add(id)) {
                            if (swfs.size() < MAX_GAMES) swfs.add(entry);
                            else truncated = true;
                        }
                    }
                }
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Exception e) {
                // A failure listing Games itself stops the scan; deeper failures are counted and
                // the walk continues.
                if (folder.depth == 0) throw e;
                denied++;
            }

            // A game.json with a nested "main" path marks this folder as one game.
            Entry metadata = folder.depth > 0 ? byRelative.get(folder.relative + "/game.json") : null;
            // A size of -1 means unknown and is still read, bounded by readDocument's own limit;
            // Games itself is never treated as a game folder.
            if (metadata == null || metadata.size >= 0 && metadata.size > MAX_METADATA) continue;
            String main = "";
            try {
                JSONObject document = new JSONObject(new String(
                        readDocument(metadata.uri, MAX_METADATA, signal), StandardCharsets.UTF_8));
                main = document.optString("main", "");
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Exception ignored) {}
            // Only nested paths qualify here, such as "bin/Game.swf": a slash after the first
            // character, no "..", no backslash and a .swf ending. A bare "Game.swf" is handled by
            // the grouping step below.
            if (main.indexOf('/') <= 0 || main.contains("..") || main.indexOf('\\') >= 0
                    || !main.toLowerCase(Locale.ROOT).endsWith(".swf")) continue;
            Entry selected = findBelow(tree, resolver, folder.id, folder.relative, main, signal);
            if (selected == null) continue;
            // Skip the subfolders just queued for this game folder.
            for (int i = 0; i < added && !pending.isEmpty(); i++) pending.pop();
            // Keys end with a slash, such as "MyGame/", the same form parent() returns, so
            // insideGameFolder's prefix test matches the folder and everything below it.
            mainByFolder.put(folder.relative + "/", selected);
            folderByMain.put(selected, folder.relative + "/");
            // The chosen file may lie in a subfolder that was just dropped from the stack, so it
            // is added to the lookup map here.
            byRelative.put(selected.relative, selected);
            if (ids.add(selected.id)) {
                if (swfs.size() < MAX_GAMES) swfs.add(selected);
                else truncated = true;
            }
        }

        // Groups the SWFs by parent folder, keyed with a trailing slash.
        HashMap<String, List<Entry>> grouped = new HashMap<>();
        for (Entry entry : swfs) {
            String parent = parent(entry.relative);
            List<Entry> siblings = grouped.get(parent);
            if (siblings == null) grouped.put(parent, siblings = new ArrayList<>());
            siblings.add(entry);
        }
        ArrayList<String> parents = new ArrayList<>(grouped.keySet());
        // Shorter keys are outer folders, so they are decided first and insideGameFolder then
        // skips folders nested inside a chosen one.
        Collections.sort(parents, (left, right) -> Integer.compare(left.length(), right.length()));
        HashMap<String, Entry> selectedByFolder = new HashMap<>(mainByFolder);
        for (String parent : parents) {
            signal.throwIfCanceled();
            // SWFs directly in Games have parent "" and are never grouped, so each is always
            // listed on its own.
            if (parent.isEmpty() || insideGameFolder(parent, selectedByFolder)) continue;
            List<Entry> candidates = grouped.get(parent);
            // Here main is compared by name, ignoring case, only against the SWFs in this same
            // folder.
            Entry metadata = byRelative.get(parent + "game.json");
            Entry selected = null;
            if (metadata != null && (metadata.size < 0 || metadata.size <= MAX_METADATA)) {
                try {
                    JSONObject document = new JSONObject(new String(
                            readDocument(metadata.uri, MAX_METADATA, signal), StandardCharsets.UTF_8));
                    String main = document.optString("main", "");
                    for (Entry candidate : candidates) {
                        if (candidate.name.equalsIgnoreCase(main)) {
                            selected = candidate;
                            break;
                        }
                    }
                } catch (OperationCanceledException e) {
                    throw e;
                } catch (Exception ignored) {}
            }
            // A folder holding exactly one SWF becomes a game folder; several SWFs with no
            // matching main leave the folder unchosen, and each is listed.
            if (selected == null && candidates.size() == 1) selected = candidates.get(0);
            if (selected != null) selectedByFolder.put(parent, selected);
        }
        // Keeps each folder's chosen SWF, the nested mains from game.json, and SWFs outside every
        // game folder. Example: if "Pack/" chose "Pack/a.swf", then "Pack/extras/b.swf" is dropped
        // because "Pack/extras/" starts with "Pack/".
        if (!selectedByFolder.isEmpty()) {
            ArrayList<Entry> filtered = new ArrayList<>();
            for (Entry entry : swfs) {
                String parent = parent(entry.relative);
                if (selectedByFolder.get(parent) == entry || folderByMain.containsKey(entry)
                        || !insideGameFolder(parent, selectedByFolder)) filtered.add(entry);
            }
            swfs = filtered;
        }

        JSONArray array = new JSONArray();
        // A 4 MiB budget shared by all metadata reads; actual bytes read are subtracted, and once
        // it reaches 0 no further metadata is read.
        int metadataBudget = 4 * 1024 * 1024;
        int payloadBytes = 0;
        for (Entry entry : swfs) {
            signal.throwIfCanceled();
            // A nested main uses its game folder as parent, so "MyGame/bin/Game.swf" looks for
            // "MyGame/Game.json", then "MyGame/game.json", and covers in "MyGame/". The stem drops
            // the four-character ".swf" ending.
            String parent = folderByMain.containsKey(entry) ? folderByMain.get(entry) : parent(entry.relative);
            String stem = entry.name.substring(0, entry.name.length() - 4);
            Entry metadata = byRelative.get(parent + stem + ".json");
            if (metadata == null) metadata = byRelative.get(parent + "game.json");
            String text = "";
            String coverName = "";
            int metadataCap = Math.min(MAX_METADATA, metadataBudget);
            if (metadata != null && metadataCap > 0 && (metadata.size < 0 || metadata.size <= metadataCap)) {
                try {
                    byte[] bytes = readDocument(metadata.uri, metadataCap, signal);
                    metadataBudget -= bytes.length;
                    text = new String(bytes, StandardCharsets.UTF_8);
                    coverName = new JSONObject(text).optString("cover", "");
                } catch (OperationCanceledException e) {
                    throw e;
                } catch (Exception ignored) {
                    text = "";
                    coverName = "";
                }
            }

            Entry cover = null;
            // A cover named in the JSON is resolved against the parent and must be an image;
            // otherwise stem.png, .jpg or .jpeg, then cover.png, .jpg or .jpeg, each looked up
            // case-sensitively.
            String requested = normalizeRelative(parent, coverName);
            if (requested != null) cover = image(byRelative.get(requested));
            if (cover == null) {
                for (String suffix : new String[] {".png", ".jpg", ".jpeg"}) {
                    cover = image(byRelative.get(parent + stem + suffix));
                    if (cover != null) break;
                }
            }
            if (cover == null) {
                for (String suffix : new String[] {".png", ".jpg", ".jpeg"}) {
                    cover = image(byRelative.get(parent + "cover" + suffix));
                    if (cover != null) break;
                }
            }

            JSONObject result = new JSONObject();
            result.put("Uri", entry.uri);
            result.put("RelativePath", entry.relative);
            result.put("DisplayName", entry.name);
            result.put("Size", entry.size);
            result.put("MetadataJson", text);
            result.put("CoverUri", cover == null ? "" : cover.uri);
            // Only the SWF chosen for its folder carries the folder name, trimmed from "MyGame/"
            // to "MyGame"; all others carry "".
            result.put("GameFolder", selectedByFolder.get(parent) == entry ? trimSlashes(parent) : "");
            // The size is measured as JSON text length in characters; the entry that crosses the
            // cap is not added.
            payloadBytes += result.toString().length();
            if (payloadBytes > JNI_MAX_PAYLOAD_BYTES) {
                truncated = true;
                break;
            }
            array.put(result);
        }
        JSONObject output = new JSONObject();
        output.put("Entries", array);
        output.put("Truncated", truncated);
        // The warning is empty unless some subfolders failed to list.
        output.put("Warning", denied == 0 ? "" : denied
                + " subfolder(s) could not be read; accessible games are still shown.");
        return output.toString();
    }

    /**
     * The limit must be between 1 byte and 512 MiB, and the operation id must be registered.
     */
    public static byte[] read(String uri, int maxBytes, String operationId) throws Exception {
        if (maxBytes < 1 || maxBytes > 512 * 1024 * 1024) throw new IllegalArgumentException("Invalid document read limit.");
        return readDocument(uri, maxBytes, signal(operationId));
    }

    /**
     * Accepts only content URIs with the grant's authority and the same tree document id, as in
     * the URIs scan returns. A declared length of -1 (unknown) passes the first check, so the
     * streaming check enforces maxBytes as well.
     */
    private static byte[] readDocument(String uriText, int maxBytes, CancellationSignal signal) throws Exception {
        Uri uri = Uri.parse(uriText);
        Uri tree = grantedTree;
        if (tree == null) throw new SecurityException("Folder access is missing. Tap Allow folder access.");
        if (!"content".equals(uri.getScheme()) || !tree.getAuthority().equals(uri.getAuthority())
                || !DocumentsContract.getTreeDocumentId(tree).equals(DocumentsContract.getTreeDocumentId(uri))) {
            throw new SecurityException("Document is outside Documents/PrivaNia.");
        }
        signal.throwIfCanceled();
        try (AssetFileDescriptor descriptor = requireContext().getContentResolver().openAssetFileDescriptor(uri, "r", signal)) {
            if (descriptor == null) throw new IOException("The selected game could not be opened.");
            if (descriptor.getLength() > maxBytes) {
                throw new IOException("Document exceeds the configured " + maxBytes + " byte limit.");
            }
            // Closing the descriptor unblocks a pending read when the operation is cancelled.
            signal.setOnCancelListener(() -> {
                try {
                    descriptor.close();
                } catch (IOException ignored) {}
            });
            try (InputStream input = descriptor.createInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream(32 * 1024)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    signal.throwIfCanceled();
                    if (read > maxBytes - output.size()) {
                        throw new IOException("Document exceeds the configured " + maxBytes + " byte limit.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            } finally {
                // The listener is cleared when the read ends, so a later cancel of the same signal
                // does not act on this descriptor.
                signal.setOnCancelListener(null);
            }
        }
    }

    /**
     * Checks the extension only, ignoring case; a null entry passes through as null.
     */
    private static Entry image(Entry entry) {
        if (entry == null) return null;
        String name = entry.name.toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") ? entry : null;
    }

    // Resolves a relative path below a folder, preferring exact-case matches.
    private static Entry findBelow(Uri tree, ContentResolver resolver, String rootId, String rootRelative,
                                   String main, CancellationSignal signal) {
        // Each segment is matched by a child query ignoring case; every segment but the last must
        // be a folder and the last must be a file. An exact-case match ends that segment's search,
        // otherwise the last case-insensitive match wins. Any miss, unsafe segment or query
        // failure gives null, while cancellation propagates.
        String[] parts = main.split("/");
        String parentId = rootId;
        String relative = rootRelative;
        for (int index = 0; index < parts.length; index++) {
            String name = parts[index];
            if (name.isEmpty() || !safeName(name)) return null;
            boolean needFile = index == parts.length - 1;
            String foundId = null;
            String foundName = null;
            String foundMime = null;
            long foundSize = -1;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
            try (Cursor c = resolver.query(children,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE}, null, null, null, signal)) {
                if (c == null) return null;
                while (c.moveToNext()) {
                    String candidate = c.getString(1);
                    String mime = c.getString(2);
                    if (candidate == null || !candidate.equalsIgnoreCase(name)
                            || (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) == needFile) continue;
                    foundId = c.getString(0);
                    foundName = candidate;
                    foundMime = mime;
                    foundSize = c.isNull(3) ? -1 : c.getLong(3);
                    if (candidate.equals(name)) break;
                }
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Exception ignored) {
                return null;
            }
            if (foundId == null) return null;
            parentId = foundId;
            relative = relative.isEmpty() ? foundName : relative + "/" + foundName;
            if (needFile) {
                Entry entry = new Entry();
                entry.id = foundId;
                entry.name = foundName;
                entry.mime = foundMime;
                entry.relative = relative;
                entry.uri = DocumentsContract.buildDocumentUriUsingTree(tree, foundId).toString();
                entry.size = foundSize;
                return entry;
            }
        }
        return null;
    }

    // Parent folder including the trailing slash, or "" at the top level.
    private static String parent(String relative) {
        // Example: "a/b.swf" gives "a/", and "b.swf" gives "".
        int slash = relative.lastIndexOf('/');
        return slash < 0 ? "" : relative.substring(0, slash + 1);
    }

    /**
     * Keys end with a slash, so "ab/" does not count as inside "a/", while "a/" and "a/x/" do.
     */
    private static boolean insideGameFolder(String parent, HashMap<String, Entry> selected) {
        for (String root : selected.keySet()) if (parent.startsWith(root)) return true;
        return false;
    }

    /**
     * Walk item: the document id, the path relative to Games without a trailing slash, and the
     * depth with Games at 0.
     */
    private static final class Folder {
        String id;
        String relative;
        int depth;

        Folder(String id, String relative, int depth) {
            this.id = id;
            this.relative = relative;
            this.depth = depth;
        }
    }

    /**
     * Size is -1 when the provider reports none. Entries are compared by identity in folderByMain
     * and in the == checks, because equals is not overridden.
     */
    private static final class Entry {
        String id;
        String uri;
        String name;
        String mime;
        String relative;
        long size;
    }

    /**
     * Example: "/Documents/PrivaNia/" gives "Documents/PrivaNia", and a string of only slashes
     * gives "".
     */
    private static String trimSlashes(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == '/') start++;
        while (end > start && value.charAt(end - 1) == '/') end--;
        return value.substring(start, end);
    }

    /**
     * Rule for one path segment: non-empty, at most 1024 characters, not "." or "..", and no
     * slash, backslash or NUL.
     */
    private static boolean safeName(String name) {
        return name != null && !name.isEmpty() && name.length() <= 1024 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    // Resolves a path relative to a folder; null if it leaves the folder tree or is unsafe.
    private static String normalizeRelative(String folder, String requested) {
        // Example: folder "MyGame/" with "art/../cover.png" gives "MyGame/cover.png", and
        // "../x.png" gives "x.png" at the Games level. Folder "" with "../x.png" gives null, as
        // does any colon or a leading slash or backslash.
        if (requested == null || requested.isEmpty() || requested.startsWith("/")
                || requested.startsWith("\\") || requested.indexOf(':') >= 0) return null;
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String part : (folder + requested.replace('\\', '/')).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (parts.isEmpty()) return null;
                parts.removeLast();
            } else if (safeName(part)) {
                parts.addLast(part);
            } else {
                return null;
            }
        }
        StringBuilder output = new StringBuilder();
        for (String part : parts) {
            if (output.length() > 0) output.append('/');
            output.append(part);
        }
        return output.toString();
    }

    /**
     * The caller's tree string must equal the current grant exactly, so a scan started for an
     * earlier grant fails.
     */
    private static Uri requireSelectedTree(String treeUri) {
        Uri active = grantedTree;
        if (active == null || treeUri == null || !active.toString().equals(treeUri)) {
            throw new SecurityException("Folder access is missing. Tap Allow folder access to grant it again.");
        }
        return active;
    }

    /**
     * Requires one persisted permission with both read and write whose URI string equals the saved
     * one exactly.
     */
    private static boolean hasGrant(String treeUri) {
        if (treeUri == null || treeUri.isEmpty()) return false;
        for (UriPermission permission : requireContext().getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission() && permission.isWritePermission()
                    && treeUri.equals(permission.getUri().toString())) return true;
        }
        return false;
    }

    private static SharedPreferences prefs() {
        return requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context requireContext() {
        Context current = context;
        if (current == null) throw new IllegalStateException("The Android folder bridge is not initialized.");
        return current;
    }

    /**
     * HasReadAccess is true only when a read-write tree grant is present; the error field is "" on
     * success.
     */
    private static JSONObject selection(String uri, String label, boolean readWrite, boolean cancelled, String error) {
        JSONObject output = new JSONObject();
        try {
            output.put("Uri", uri);
            output.put("DisplayName", label);
            output.put("HasReadAccess", readWrite);
            output.put("Cancelled", cancelled);
            output.put("Error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return output;
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so the error text is
     * never null.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private PrivaNiaDocuments() {}
}
