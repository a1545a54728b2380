package com.privania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privania.stubs.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class WallpaperAndDreamTest {
    /** A holder on a valid surface, as the wallpaper system gives one. */
    private static SurfaceHolder liveSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
    }

    private static String store(File movie) throws IOException {
        movie.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(movie)) {
            output.write(new byte[] {'F', 'W', 'S'});
        }
        return movie.getAbsolutePath();
    }

    private static String created(Context context, String movie, int dream) {
        return "nativeCreate\tcom.privania.player.PrivaNiaWallpaperHost\tandroid.content.res.AssetManager\t"
                + context.getFilesDir() + "\t" + context.getExternalFilesDir(null) + "\t" + movie + "\t"
                + Build.VERSION.SDK_INT + "\t" + dream;
    }

    @Test
    public void liveWallpaperPlaysTheStoredMovie() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.live_wallpaper", true);
        assertTrue(activity.supportsLiveWallpaper());
        assertTrue(activity.setLiveWallpaper());
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", preview.getAction());
        assertEquals(PrivaNiaWallpaper.class.getName(), ((android.content.ComponentName) preview.getParcelableExtra(
                "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")).getClassName());

        PrivaNiaWallpaper service = Robolectric.buildService(PrivaNiaWallpaper.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = liveSurface();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        assertEquals(Arrays.asList(), Engines.await(0));

        String movie = store(PrivaNiaWallpaper.movieFile(service));
        engine.onSurfaceChanged(holder, 0, 640, 480);
        assertEquals(Arrays.asList(created(service, movie, 0), "nativeSurface\tandroid.view.Surface",
                "nativeOffset\t0.5", "nativeVisible\ttrue"), Engines.await(0));

        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 20, 0, null, true);
        assertEquals(Arrays.asList("nativePointer\ttrue\t10.0\t20.0"), Arrays.asList(Engine.received()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(79));
        assertEquals(0, Engine.received().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("nativePointer\tfalse\t10.0\t20.0"), Engines.await(0));

        engine.onVisibilityChanged(false);
        assertTrue(new File(movie).setLastModified(new File(movie).lastModified() - 60000));
        engine.onVisibilityChanged(true);
        assertEquals(Arrays.asList("nativeVisible\tfalse", "nativeOpenMovie\t" + movie,
                "nativeOffset\t0.5", "nativeVisible\ttrue"), Engines.await(0));
    }

    @Test
    public void panAndOwnershipFollowTheirRules() throws Exception {
        PrivaNiaWallpaper service = Robolectric.buildService(PrivaNiaWallpaper.class).create().get();
        store(PrivaNiaWallpaper.movieFile(service));
        WallpaperService.Engine first = service.onCreateEngine();
        WallpaperService.Engine second = service.onCreateEngine();
        first.onSurfaceCreated(liveSurface());
        first.onVisibilityChanged(true);
        Engines.await(0);
        first.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        first.onOffsetsChanged(0.25f, 0, 0, 0, 0, 0);
        assertEquals(Arrays.asList("nativeOffset\t0.625", "nativeOffset\t0.5"), Engines.await(0));

        second.onSurfaceCreated(liveSurface());
        second.onVisibilityChanged(true);
        assertEquals(Arrays.asList("nativeVisible\tfalse", "nativeSurface\tandroid.view.Surface",
                "nativeOffset\t0.5", "nativeVisible\ttrue"), Engines.await(0));
        first.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        first.onCommand(WallpaperManager.COMMAND_TAP, 1, 1, 0, null, true);
        first.onVisibilityChanged(false);
        assertEquals(Arrays.asList(), Engines.await(0));

        RuntimeEnvironment.setQualifiers("ar");
        second.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        assertEquals(Arrays.asList("nativeOffset\t0.125"), Engines.await(0));
    }

    @Test
    public void screenSaverPlaysWhileDreamingOnALiveSurface() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        assertTrue(activity.setScreenSaver());
        assertEquals("android.settings.DREAM_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        PrivaNiaDream empty = Robolectric.buildService(PrivaNiaDream.class).create().get();
        empty.onAttachedToWindow();
        empty.onDreamingStarted();
        ViewGroup content = empty.getWindow().getDecorView().findViewById(android.R.id.content);
        assertEquals("No screen saver movie is chosen yet. Choose one in PrivaNia.",
                ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList(), Engines.await(0));

        PrivaNiaDream dream = Robolectric.buildService(PrivaNiaDream.class).create().get();
        String movie = store(PrivaNiaDream.movieFile(dream));
        dream.onAttachedToWindow();
        assertEquals(Arrays.asList(created(dream, movie, 1)), Engines.await(0));
        content = dream.getWindow().getDecorView().findViewById(android.R.id.content);
        SurfaceView view = (SurfaceView) content.getChildAt(0);
        assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().contains(dream));

        SurfaceHolder holder = liveSurface();
        dream.onDreamingStarted();
        dream.surfaceCreated(holder);
        dream.onDreamingStopped();
        dream.onDreamingStarted();
        dream.surfaceDestroyed(holder);
        assertEquals(Arrays.asList("nativeVisible\tfalse", "nativeSurface\tandroid.view.Surface", "nativeVisible\ttrue",
                "nativeVisible\tfalse", "nativeVisible\ttrue", "nativeVisible\tfalse", "nativeSurface\tnull"), Engines.await(0));
    }

    @Test
    public void wallpaperHostAnswersForRealAndReportsAbsence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrivaNiaWallpaperHost host = new PrivaNiaWallpaperHost(context);
        assertEquals(context.getResources().getDisplayMetrics().density, host.getDisplayDensity(), 0f);
        assertEquals("en-US", host.getLocaleTag());
        assertEquals(0, host.listAssets("missing").length);
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), host.getExternalFilesPath());
        assertEquals(new File(context.getExternalFilesDir(null), "Documents").getAbsolutePath(), host.getAppDocumentsPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(host.hasPermission(Manifest.permission.INTERNET));
        assertFalse(host.hasPermission(Manifest.permission.CAMERA));
        assertTrue(host.createHttp() instanceof PrivaNiaHttp);
        assertTrue(host.createTls("example.com") instanceof PrivaNiaTls);

        assertFalse(host.supportsLiveWallpaper());
        assertEquals("", host.getPublicDocumentsPath());
        assertEquals("", host.getClipboardText());
        assertEquals("This is not available in a wallpaper.", host.pinGameShortcut("key", "name", null));
        assertNull(host.userFolderStat("Saves"));
        assertEquals(0, host.userFolderList("", true).length);
        assertFalse(host.userFolderWrite("Saves/a", new byte[] {1}));
    }
}
