/*
 * Robolectric tests that call PrivaNiaActivity's bridge methods directly and check what reaches
 * the platform or the engine. Each test starts the activity with Engines.start, which also clears
 * anything the engine already received. Some calls are checked through the shadowed platform
 * state: started intents, requested permissions, the vibrator, pinned shortcuts and the clipboard.
 * Calls that report back later, such as account choice, token fetch and crash reports, are read as
 * tab-separated engine lines with Engines.await, which idles the main looper until they arrive.
 * The crash test replaces the process-wide default uncaught-exception handler and restores it in a
 * finally block.
 */
package com.privania.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ActivityBridgeTest {
    @Test
    public void googleAccountAndDriveToken() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        // The chooser is expected to be started for a result, so the test takes that intent and
        // answers it with RESULT_OK and an account name; the engine must get one line holding the
        // name and an empty error field.
        activity.googleChooseAccount();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals(Arrays.asList("nativeOnGoogleAccount\tplayer@example.com\t"), Engines.await(1));

        Account account = new Account("player@example.com", "com.google");
        AccountManager accounts = AccountManager.get(activity);
        // Robolectric's account manager only holds an account whose type has an authenticator, so
        // the authenticator is added first and the token is then stored under the Drive file
        // scope.
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "token-1");
        // With an empty second argument, the stored token comes back as token-1 with no error.
        // With the second argument equal to that token, the engine gets an empty token and the
        // Drive access message instead.
        activity.googleToken(account.name, "");
        assertEquals(Arrays.asList("nativeOnGoogleToken\ttoken-1\t"), Engines.await(1));
        activity.googleToken(account.name, "token-1");
        assertEquals(Arrays.asList("nativeOnGoogleToken\t\tGoogle did not give PrivaNia access to Drive."),
                Engines.await(1));
    }

    @Test
    public void permissionsArePromptedOnceThenSettingsOpen() {
        PrivaNiaActivity activity = Engines.start();
        ShadowActivity shadow = shadowOf(activity);
        // CAMERA is not granted yet, so this first request must open the system permission dialog.
        activity.requestPermission(Manifest.permission.CAMERA);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // VIBRATE is granted beforehand, so requesting it opens no dialog and the last request
        // recorded is still the CAMERA one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        activity.requestPermission(Manifest.permission.VIBRATE);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.hasPermission(Manifest.permission.VIBRATE));

        // Capture asks for camera and audio together, in one request.
        activity.requestCapturePermissions();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Clearing the started activities makes sure the next intent read comes from the second
        // capture request. That request, made after the permissions were already asked for once,
        // must open this package's app-details settings page instead of prompting again.
        shadow.clearNextStartedActivities();
        activity.requestCapturePermissions();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.privania.player", settings.getData().toString());
    }

    /**
     * The cast relies on createOneShot giving a Composed effect in this environment. Comparing
     * segment lists lets an effect built by the test be checked with equals against what the
     * vibrator recorded.
     */
    private static List<?> segments(VibrationEffect effect) {
        return ((VibrationEffect.Composed) effect).getSegments();
    }

    /** The segments of the last vibration, which Robolectric's vibrator keeps but does not expose. */
    private static List<?> vibrated() throws ReflectiveOperationException {
        // setAccessible lets the test read a field that is not public, and get(null) works because
        // the field is static.
        Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        segments.setAccessible(true);
        return (List<?>) segments.get(null);
    }

    @Test
    public void clipboardVibrationAndShortcut() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        // The clipboard is written and then read back through the activity's own pair of methods.
        activity.setClipboardText("level 3");
        assertEquals("level 3", activity.getClipboardText());

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The amplitude is clamped into the 1..255 range that createOneShot accepts: 300 becomes
        // 255 and 0 becomes 1. A zero duration cancels the vibrator instead of starting a
        // vibration.
        activity.vibrate(40, 300);
        assertEquals(segments(VibrationEffect.createOneShot(40, 255)), vibrated());
        activity.vibrate(40, 0);
        assertEquals(segments(VibrationEffect.createOneShot(40, 1)), vibrated());
        activity.vibrate(0, 100);
        assertTrue(shadowOf(vibrator).isCancelled());

        // The call returns ok, accepts a null third argument and trims the label, so " Space Game
        // " becomes "Space Game".
        assertEquals("ok", activity.pinGameShortcut("abc", " Space Game ", null));
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The expected id is fixed for the key abc, so any change in how shortcut ids are built
        // breaks this assertion.
        assertEquals("game-17862-3", pinned.get(0).getId());
        assertEquals("Space Game", pinned.get(0).getShortLabel().toString());
        // Launching the shortcut must carry the OPEN_GAME action and the game key. AppStartTest
        // sends this same intent back through the manifest.
        Intent launch = pinned.get(0).getIntent();
        assertEquals("com.privania.player.OPEN_GAME", launch.getAction());
        assertEquals("abc", launch.getStringExtra("com.privania.player.GAME"));
    }

    @Test
    public void updateIsDownloadedServedAndInstalled() throws Exception {
        // The update source is expected to be download. The test then writes a two-byte package
        // file, PK being the start of a zip archive, which is the format of an APK.
        PrivaNiaActivity activity = Engines.start();
        assertEquals("download", activity.appUpdateSource());
        try (FileOutputStream output = new FileOutputStream(activity.updatePackagePath())) {
            output.write(new byte[] {'P', 'K'});
        }
        // The update authority must serve the very file written at updatePackagePath, checked byte
        // by byte.
        Uri served = Uri.parse("content://com.privania.player.update/PrivaNia.apk");
        try (InputStream input = activity.getContentResolver().openInputStream(served)) {
            assertEquals('P', input.read());
            assertEquals('K', input.read());
        }

        // When installs may be requested, the call returns 1 and starts an installer intent with
        // the served URI, the APK MIME type and a read grant so the installer can open the content
        // URI.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(1, activity.installUpdatePackage());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(served, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Without that permission the call returns 2 and opens this package's unknown-sources
        // settings instead.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(2, activity.installUpdatePackage());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.privania.player", settings.getData().toString());

        // The store page opens as a market details URI for this package.
        activity.openStorePage();
        assertEquals("market://details?id=com.privania.player",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void urlLeavingAndOrientation() {
        // The activity is built directly from the launcher intent, not through Engines.start,
        // because the controller is needed later to apply a configuration change.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privania.player");
        ActivityController<PrivaNiaActivity> controller =
                Robolectric.buildActivity(PrivaNiaActivity.class, launcher).setup();
        PrivaNiaActivity activity = controller.get();
        // openUrl starts a plain ACTION_VIEW intent with the given address, and leaveApp moves the
        // task to the back instead of finishing it.
        activity.openUrl("https://example.com/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        activity.leaveApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A small screen starts locked to sensor landscape, and setPortrait switches it to sensor
        // portrait. After the configuration becomes sw600dp, the same instance must remain, not a
        // recreated one, and its orientation is left unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.setPortrait(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("sw600dp");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(activity, controller.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void deviceFactsComeFromThePlatform() {
        PrivaNiaActivity activity = Engines.start();
        // Robolectric's locale here is English (US), which the tag must report in hyphenated form.
        assertEquals("en-US", activity.getLocaleTag());
        assertEquals(activity.getResources().getDisplayMetrics().density, activity.getDisplayDensity(), 0f);
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.getExternalFilesPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
                activity.getPublicDocumentsPath());
        assertEquals(new File(activity.getExternalFilesDir(null), "Documents").getAbsolutePath(),
                activity.getAppDocumentsPath());
        // A missing asset folder, an unknown input device id and the device's vendor are all
        // answered with empty or zero values instead of exceptions.
        assertEquals(0, activity.listAssets("missing").length);
        assertEquals("", activity.getInputDeviceName(12345));
        assertEquals(0, activity.getInputDeviceVendor(12345));
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        // The handler installed here is the one the activity must pass crashes on to; it stores
        // the error in passedOn so the test can check it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
        try {
            PrivaNiaActivity activity = Engines.start();
            // The exception is thrown on its own thread so that it reaches the default handler.
            // join waits for that thread before the engine is polled.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("engine lost");
            });
            crashing.start();
            crashing.join();
            List<String> received = Engines.await(1);
            // The report has four tab-separated fields: the call name, the app's files directory,
            // the exception's toString, and a stack trace that begins with that same text.
            String[] report = received.get(0).split("\t");
            assertEquals("nativeOnJavaCrash", report[0]);
            assertEquals(activity.getFilesDir().getAbsolutePath(), report[1]);
            assertEquals("java.lang.IllegalStateException: engine lost", report[2]);
            assertTrue(report[3].startsWith("java.lang.IllegalStateException: engine lost"));
            assertEquals("engine lost", passedOn[0].getMessage());
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the replaced handler
            // installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertFalse(original != Thread.getDefaultUncaughtExceptionHandler());
    }
}
