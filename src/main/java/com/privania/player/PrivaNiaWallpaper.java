/*
 * Runs a native movie player as a live wallpaper. Once an engine's surface is valid and it becomes
 * visible, the engine starts the shared native player on first use, hands it its surface, and
 * feeds it visibility, pan offset and taps. The native player is process-wide and draws to one
 * surface at a time. The owner field records which engine currently drives it, and only that
 * engine forwards events. The movie file's modification time is tracked so that a replaced file is
 * reopened on the next show, and service teardown destroys the player before ending the process.
 */
package com.privania.player;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;

public class PrivaNiaWallpaper extends WallpaperService {
    static {
        System.loadLibrary("privania");
    }

    /**
     * Engine whose surface the native player currently renders into, or null when there is none;
     * all engines share it, so ownership passes between them.
     */
    private MovieEngine owner;
    private Handler handler;
    private boolean started;
    /**
     * Modification time of the movie last given to the native player; show compares against it to
     * detect a replaced file.
     */
    private long movieStamp;

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override public Engine onCreateEngine() {return new MovieEngine();}

    @Override public void onDestroy() {
        super.onDestroy();
        // Native teardown runs only if startPlayer ran; afterwards the whole process is ended.
        if (started) {nativeDestroy(); started = false;}
        Process.killProcess(Process.myPid());
    }

    /**
     * Creates the native player at most once until onDestroy; recording the stamp here keeps the
     * following show from reopening the same movie.
     */
    private void startPlayer(File wallpaper) {
        if (started) return;
        movieStamp = wallpaper.lastModified();
        File external = getExternalFilesDir(null);
        // External storage falls back to the internal files directory when getExternalFilesDir
        // returns null.
        nativeCreate(new PrivaNiaWallpaperHost(this), getAssets(), getFilesDir().getAbsolutePath(),
                (external == null ? getFilesDir() : external).getAbsolutePath(),
                wallpaper.getAbsolutePath(), Build.VERSION.SDK_INT, 0);
        started = true;
    }

    final class MovieEngine extends Engine {
        private SurfaceHolder surface;
        private boolean visible;
        private float pan = .5f;

        @Override public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(false);
        }

        @Override public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            surface = holder;
        }

        @Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surface = holder;
            // A resize of the owned surface is only reported to the player; a visible non-owner
            // tries show instead, because its surface may only now be valid.
            if (owner == this) nativeSurfaceChanged(); else if (visible) show();
        }

        @Override public void onSurfaceDestroyed(SurfaceHolder holder) {
            release();
            surface = null;
            super.onSurfaceDestroyed(holder);
        }

        @Override public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Hiding a non-owner leaves the native player untouched, so it cannot blank another
            // engine's output.
            if (visible) show(); else if (owner == this) nativeVisible(false);
        }

        @Override public void onDestroy() {
            release();
            super.onDestroy();
        }

        @Override public void onOffsetsChanged(float x, float y, float xStep, float yStep, int xPixels, int yPixels) {
            // Example: x 0.25 with xStep 0.25 gives pan 0.625 left-to-right and 0.125
            // right-to-left; xStep 0 or above 1 keeps the centre, 0.5.
            float home = Math.max(0f, Math.min(1f, x));
            boolean rtl = getResources().getConfiguration().getLayoutDirection() ==
                    View.LAYOUT_DIRECTION_RTL;
            // Pan within one half of the movie, mirrored for right-to-left layouts
            pan = xStep > 0 && xStep <= 1 ? rtl ? .5f * home : .5f + .5f * home : .5f;
            if (owner == this) nativeOffset(pan);
        }

        @Override public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                                          boolean result) {
            // A tap becomes a pointer press now and a release 80 ms later on the main thread; the
            // release is skipped if the player was destroyed in between.
            if (owner == this && WallpaperManager.COMMAND_TAP.equals(action)) {
                nativePointer(true, x, y);
                handler.postDelayed(() -> {
                    if (started) nativePointer(false, x, y);
                }, 80);
            }
            return null;
        }

        private void show() {
            SurfaceHolder target = surface;
            // Nothing happens until the surface is valid and the movie file exists, so an early
            // visibility event waits for a later onSurfaceChanged.
            if (target == null || target.getSurface() == null || !target.getSurface().isValid())
                return;
            File wallpaper = PrivaNiaWallpaper.movieFile(PrivaNiaWallpaper.this);
            if (!wallpaper.isFile()) return;
            startPlayer(wallpaper);
            long stamp = wallpaper.lastModified();
            if (stamp != movieStamp) {
                movieStamp = stamp;
                nativeOpenMovie(wallpaper.getAbsolutePath());
            }
            // Taking ownership hides the previous owner's output before swapping in this surface;
            // offset and visibility are resent on every show.
            if (owner != this) {
                if (owner != null) nativeVisible(false);
                nativeSurface(surface.getSurface());
                owner = this;
            }
            nativeOffset(pan);
            nativeVisible(true);
        }

        private void release() {
            // Only the owner detaches the native surface; release on any other engine does
            // nothing.
            if (owner != this) return;
            nativeVisible(false);
            nativeSurface(null);
            owner = null;
        }
    }

    /**
     * The movie lives at wallpaper/wallpaper.swf under the internal files directory.
     */
    static File movieFile(Context context) {
        return new File(new File(context.getFilesDir(), "wallpaper"), "wallpaper.swf");
    }

    static native void nativeCreate(Object host, Object assets, String files, String external,
                                    String wallpaper, int sdk, int screensaver);
    static native void nativeDestroy();
    static native void nativeSurface(Surface surface);
    static native void nativeSurfaceChanged();
    static native void nativeVisible(boolean visible);
    static native void nativeOpenMovie(String path);
    static native void nativeOffset(float offset);
    static native void nativePointer(boolean isDown, float x, float y);
}
