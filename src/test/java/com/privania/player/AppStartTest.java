/*
 * Robolectric tests of how PrivaNiaActivity starts and which launch intents it passes to the
 * engine. Intents go through resolved first, so they reach the activity only if the manifest's
 * filters would route them there. Engine.received is drained before the checks, so that only the
 * calls caused by each test are compared.
 */
package com.privania.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import com.privania.stubs.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The intent as the system would deliver it: resolved through the manifest's filters. */
    private static Intent resolved(Intent intent) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The test fails here if the manifest would send the intent to any other activity.
        assertEquals(PrivaNiaActivity.class.getName(), target.activityInfo.name);
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void launcherIntentStartsThePlayer() throws Exception {
        // A do-nothing handler is installed first so the test can see that starting the activity
        // replaces it.
        Thread.UncaughtExceptionHandler before = (thread, error) -> {};
        Thread.setDefaultUncaughtExceptionHandler(before);
        PrivaNiaActivity activity = Engines.start();

        assertTrue(activity.isResumed());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        // A fresh start has no games folder grant, so read access is reported as false.
        assertFalse(new JSONObject(activity.gamesFolderSelection()).getBoolean("HasReadAccess"));
    }

    @Test
    public void shortcutsLinksAndDocumentsReachTheEngine() {
        // Draining the engine first removes calls left over from earlier activity starts.
        Engine.received();
        Intent shortcut = resolved(new Intent("com.privania.player.OPEN_GAME")
                .putExtra("com.privania.player.GAME", "game-key"));
        ActivityController<PrivaNiaActivity> controller =
                Robolectric.buildActivity(PrivaNiaActivity.class, shortcut).setup();
        assertArrayEquals(new String[] {"nativeOnOpenGame\tgame-key"}, Engine.received());

        // A privania link opens a game with the whole URI as its key, while a viewed SWF document
        // is passed on as a launch document.
        controller.newIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("privania://play/42"))));
        controller.newIntent(resolved(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://downloads/7"), "application/x-shockwave-flash")));
        // A relaunch from recents carries the old shortcut extras again and must not reopen the
        // game, which is why only two calls are expected.
        controller.newIntent(new Intent(shortcut).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertArrayEquals(new String[] {"nativeOnOpenGame\tprivania://play/42",
                "nativeOnLaunchDocument\tcontent://downloads/7"}, Engine.received());
    }
}
