package com.privania.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.privania.stubs.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: starting the player as the launcher does, and reading what the engine got. */
final class Engines {
    /** Starts PrivaNiaActivity from its launcher intent, with nothing left over in the engine. */
    static PrivaNiaActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privania.player");
        PrivaNiaActivity activity = Robolectric.buildActivity(PrivaNiaActivity.class, launcher).setup().get();
        Engine.received();
        return activity;
    }

    /** Idles the main looper until the engine has received count calls, or five seconds pass. */
    static List<String> await(int count) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            lines.addAll(Arrays.asList(Engine.received()));
        } while (lines.size() < count && System.currentTimeMillis() < end && sleep());
        return lines;
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(10);
        return true;
    }

    private Engines() {}
}
