/*
 * Callback object handed to the native player at creation, giving it device facts, storage paths
 * and network objects. In the wallpaper, nearly every interactive feature is a no-op or reports
 * absence with false, an empty string, null, zero or an empty array. Only permission checks,
 * display density, locale, asset listing, storage paths and network object creation do real work,
 * all through the Context passed to the constructor.
 */
package com.privania.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

final class PrivaNiaWallpaperHost {
    private final Context context;

    PrivaNiaWallpaperHost(Context context) {this.context = context;}

    public boolean supportsLiveWallpaper() {return false;}
    public void setPortrait(boolean portrait) {}
    public void requestPermission(String permission) {}
    public boolean hasPermission(String permission) {
        // Reports the real grant state, but requestPermission does nothing, so a permission that
        // is not granted stays that way.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    public String appUpdateSource() {return "";}
    public String updatePackagePath() {return "";}
    public int installUpdatePackage() {return 0;}
    public void leaveApp() {}
    public void requestCapturePermissions() {}
    public float getDisplayDensity() {return context.getResources().getDisplayMetrics().density;}
    public String getLocaleTag() {return Locale.getDefault().toLanguageTag();}
    public void showSoftKeyboard(boolean show) {}
    public void vibrate(int duration, int strength) {}
    public void setClipboardText(String text) {}
    public String getClipboardText() {return "";}
    public boolean setScreenSaver() {return false;}
    public boolean setLiveWallpaper() {return false;}
    public void openUrl(String url) {}
    public String pinGameShortcut(String id, String name, byte[] png) {
        // Unlike the other stubs, shortcut pinning returns a message string rather than an empty
        // value.
        return "This is not available in a wallpaper.";
    }

    public String[] listAssets(String path) {
        // A null listing or any exception yields an empty array, so callers never receive null.
        try {
            String[] values = context.getAssets().list(path);
            return values == null ? new String[0] : values;
        } catch (Exception failure) {
            return new String[0];
        }
    }

    public String getExternalFilesPath() {
        File folder = context.getExternalFilesDir(null);
        // Uses the same fallback as the player's startup: the internal files directory when
        // external storage is unavailable.
        return (folder == null ? context.getFilesDir() : folder).getAbsolutePath();
    }

    public String getPublicDocumentsPath() {return "";}

    public String getAppDocumentsPath() {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Returns an empty string, with no fallback, when the external documents folder is
        // unavailable.
        return folder == null ? "" : folder.getAbsolutePath();
    }

    public void openStorePage() {}

    public void googleChooseAccount() {}
    public void googleToken(String account, String stale) {}
    Object createHttp() {return new PrivaNiaHttp();}
    Object createTls(String host) {
        // A failed TLS object construction yields null instead of propagating the exception.
        try {return new PrivaNiaTls(host);} catch (Exception failure) {return null;}
    }

    public void selectGamesFolder() {}
    /**
     * The games-folder, document and user-folder calls below are stubs: reads give null, listings
     * give empty arrays or strings, and writes report false.
     */
    public String scanGamesFolder(String uri, String operationId) {return "";}
    public String gamesFolderSelection() {return "";}
    public byte[] readGamesFolderDocument(String uri, int maximumBytes, String operationId) {return null;}
    public void cancelGamesFolderOperation(String operationId) {}
    public byte[] readDocument(String uri, int maximumBytes) {return null;}
    public void openDocument(String[] types) {}
    public String documentDisplayName(String uri) {return "";}
    public void createDocument(String name, byte[] data) {}
    public String userFolderRoot() {return "";}
    public String[] userFolderList(String path, boolean recursive) {return new String[0];}
    public long[] userFolderStat(String path) {return null;}
    public byte[] userFolderRead(String path, int maximumBytes) {return null;}
    public boolean userFolderWrite(String path, byte[] data) {return false;}
    public boolean userFolderRename(String path, String newPath) {return false;}
    public boolean userFolderRemove(String path) {return false;}
    public boolean userFolderMakeDirectories(String path) {return false;}

    public void openTextKeyboard(String text, boolean multiline, boolean password, int maxLength) {}
    public void closeTextKeyboard() {}
    public String getInputDeviceName(int device) {return "";}
    public int getInputDeviceVendor(int device) {return 0;}
    public int getInputDeviceProduct(int device) {return 0;}
    public int getUnicodeChar(int deviceId, int keyCode, int metaState) {return 0;}
}
