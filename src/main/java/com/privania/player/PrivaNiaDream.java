/*
 * Runs a screensaver that plays a stored movie through native code, or shows a centered message
 * when no movie is stored. Attaching to the window creates the native player and a SurfaceView.
 * The dream start/stop callbacks and the surface callbacks each set one flag, and update() keeps
 * native playback visible only while dreaming and a live surface are both true. Every native call
 * after creation is skipped unless creation ran, and destroying the service tears the player down
 * and ends the process.
 */
package com.privania.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Process;
import android.service.dreams.DreamService;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.File;

public class PrivaNiaDream extends DreamService implements SurfaceHolder.Callback {
    /**
     * Set only once nativeCreate has returned, and checked by every later native call, so the
     * empty-message path never reaches native code.
     */
    private boolean started;
    private boolean dreaming;
    private boolean surfaceReady;

    /**
     * Fixed location of the movie in a screensaver folder inside internal storage;
     * onAttachedToWindow checks that it is a regular file before playing it.
     */
    static File movieFile(Context context) {
        return new File(new File(context.getFilesDir(), "screensaver"), "screensaver.swf");
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        File movie = movieFile(this);
        if (!movie.isFile()) {
            TextView text = new TextView(this);
            // getIdentifier returns 0 when no such string resource exists, which leaves the
            // message blank instead of throwing.
            int emptyId = getResources().getIdentifier("dream_empty", "string", getPackageName());
            text.setText(emptyId == 0 ? "" : getString(emptyId));
            text.setTextColor(Color.LTGRAY);
            text.setGravity(Gravity.CENTER);
            text.setBackgroundColor(Color.BLACK);
            // 32 dp converted to pixels, e.g. 64 at density 2.0.
            int pad = (int) (32 * getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            setContentView(text);
            return;
        }
        // getExternalFilesDir can return null when external storage is unavailable, and the
        // internal files directory is then passed instead.
        File externalFiles = getExternalFilesDir(null);
        PrivaNiaWallpaper.nativeCreate(new PrivaNiaWallpaperHost(this), getAssets(),
                getFilesDir().getAbsolutePath(),
                (externalFiles != null ? externalFiles : getFilesDir()).getAbsolutePath(), movie.getAbsolutePath(), Build.VERSION.SDK_INT, 1);
        started = true;
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override public void onDreamingStarted() {
        super.onDreamingStarted();
        dreaming = true;
        update();
    }

    @Override public void onDreamingStopped() {
        dreaming = false;
        update();
        super.onDreamingStopped();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (!started) return;
        PrivaNiaWallpaper.nativeSurface(holder.getSurface());
        surfaceReady = true;
        update();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (started && surfaceReady) PrivaNiaWallpaper.nativeSurfaceChanged();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (!started) return;
        surfaceReady = false;
        // Playback is hidden before the surface is released, so native code stops drawing before
        // it loses the surface.
        PrivaNiaWallpaper.nativeVisible(false);
        PrivaNiaWallpaper.nativeSurface(null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (started) {
            PrivaNiaWallpaper.nativeDestroy();
            started = false;
        }
        // Runs even when no player was created, so every dream ends the process.
        Process.killProcess(Process.myPid());
    }

    private void update() {
        if (started) PrivaNiaWallpaper.nativeVisible(dreaming && surfaceReady);
    }
}
