/*
 * Hosts the native engine and acts as its Java bridge. Native code calls the public methods here
 * (keyboard, documents, Google accounts, permissions, clipboard, vibration, shortcuts, update
 * install, folder storage) and gets its answers back through the static native callbacks declared
 * at the end. Work that touches views or starts activities is moved onto the UI thread with
 * runOnUiThread, because these calls may arrive from other threads. Pickers started with
 * startActivityForResult report through onActivityResult, which reads or writes the document bytes
 * on a new thread before calling native. Shared state is small: pendingSave between createDocument
 * and its result, portraitGame for orientation, and the keyboard fields that decide how edits of a
 * hidden EditText reach the engine.
 */
package com.privania.player;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.privania.storage.PrivaNiaDocuments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

// The player's window. The engine runs natively; the Java side bridges the soft
// keyboard, documents, accounts and other system features for it.
public class PrivaNiaActivity extends NativeActivity {
	static {
		// Runs when the class is first initialized, so the static native methods below can be
		// linked as soon as any of them is called.
		System.loadLibrary("privania");
	}

	/**
	 * Values of keyboardMode. HIDDEN makes Back and editor actions do nothing here, STREAM turns
	 * each edit into key and code-point events, and FIELD sends the whole text on every change.
	 */
	private static final int KEYBOARD_HIDDEN = 0;
	private static final int KEYBOARD_STREAM = 1;
	private static final int KEYBOARD_FIELD = 2;

	/**
	 * Action and extra used by pinned game shortcuts; deliverLaunchIntent matches them to hand the
	 * stored game key to native.
	 */
	private static final String ACTION_OPEN_GAME =
		"com.privania.player.OPEN_GAME";
	private static final String EXTRA_GAME =
		"com.privania.player.GAME";
	/**
	 * Request codes that onActivityResult uses to tell the three pickers' results apart.
	 */
	private static final int REQUEST_OPEN_DOCUMENT = 7107;
	private static final int REQUEST_CREATE_DOCUMENT = 7108;
	private static final int REQUEST_GOOGLE_ACCOUNT = 7109;
	/**
	 * Token type passed to AccountManager.getAuthToken; it asks for OAuth2 Drive access limited to
	 * files the app opens or creates.
	 */
	private static final String DRIVE_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";

	/**
	 * Set by createDocument and taken, then cleared, by onActivityResult; a second createDocument
	 * before the first result replaces it.
	 */
	private byte[] pendingSave; // held while the save picker is up
	/**
	 * Written only by setPortrait on the UI thread and read by applyOrientation; it starts false,
	 * so phones begin in landscape.
	 */
	private boolean portraitGame; // the game's own portrait aspect
	private static Thread.UncaughtExceptionHandler crashHandler; // the last one installed

	// Everything a crash report needs is read before the handler is installed.
	private void installCrashHandler() {
		// The previous handler is captured so the chain is kept: after the report is written, the
		// crash is passed on.
		final String folder = getFilesDir().getAbsolutePath();
		final Thread.UncaughtExceptionHandler previous =
			Thread.getDefaultUncaughtExceptionHandler();
		// An activity created again in the same process keeps the installed handler, so a crash
		// is reported once.
		if (previous != null && previous == crashHandler) return;
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable error) {
				try {
					StringWriter stack = new StringWriter();
					error.printStackTrace(new PrintWriter(stack));
					String report = stack.toString();
					// Bounds the stack text sent to native; a 20000-character trace keeps only its
					// first 12000 characters.
					if (report.length() > 12000) report = report.substring(0, 12000);
					nativeOnJavaCrash(folder, String.valueOf(error), report);
				} catch (Throwable ignored) {
					// The crash must still reach the platform handler below.
				}
				// Passing the crash on keeps the platform's usual crash handling; with no previous
				// handler, the process is killed and exit is called so it cannot linger.
				if (previous != null) previous.uncaughtException(thread, error);
				else {
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
			}
		});
	}

	// Native entry: a new HTTP helper.
	Object createHttp() {
		return new PrivaNiaHttp();
	}

	// Native entry: a new TLS helper, or null when it cannot be made.
	Object createTls(String host) {
		try {
			// Any exception from the constructor becomes null, which the native caller has to read
			// as TLS being unavailable for that host.
			return new PrivaNiaTls(host);
		} catch (Exception unavailable) {
			return null;
		}
	}

	/**
	 * Lets native check for live wallpaper support before calling setLiveWallpaper.
	 */
	public boolean supportsLiveWallpaper() {
		return getPackageManager().hasSystemFeature("android.software.live_wallpaper");
	}

	// Opens the live wallpaper preview for this app, else the general chooser.
	public boolean setLiveWallpaper() {
		// The extra names this app's PrivaNiaWallpaper component, so the preview opens on it
		// directly; if no activity takes the action, the general chooser is tried. True only means
		// an activity was started, not that the wallpaper was set.
		Intent preview = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
			.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
				new ComponentName(this, PrivaNiaWallpaper.class));
		try {
			startActivity(preview);
			return true;
		} catch (Exception firstProblem) {
			try {
				startActivity(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
				return true;
			} catch (Exception unavailable) {
				return false;
			}
		}
	}

	// Opens the screen saver settings, else the display settings.
	public boolean setScreenSaver() {
		try {
			// True only means a settings screen was started; the user may still leave without
			// choosing anything.
			startActivity(new Intent("android.settings.DREAM_SETTINGS"));
			return true;
		} catch (Exception firstProblem) {
			try {
				startActivity(new Intent("android.settings.DISPLAY_SETTINGS"));
				return true;
			} catch (Exception unavailable) {
				return false;
			}
		}
	}

	// Install the crash interceptor before any framework or engine code executes.
	protected void onCreate(Bundle savedState) {
		installCrashHandler();
		// Set up before super.onCreate, which starts the native engine, so the storage helper is
		// ready by the time the engine can reach the folder methods below.
		PrivaNiaDocuments.initialize(this);
		// Requested before super.onCreate so the first window already has it; portraitGame is
		// still false here.
		applyOrientation();
		super.onCreate(savedState);
		// Keeps the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hideSystemBars();
		// The intent that created the activity is handled here; intents that arrive while it lives
		// come through onNewIntent.
		deliverLaunchIntent(getIntent());
	}
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return this intent instead of the one the activity was
		// created with.
		setIntent(intent);
		deliverLaunchIntent(intent);
	}
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		// Bars can come back after a dialog, the keyboard or another app takes focus, so they are
		// hidden again each time focus returns.
		if (focused) hideSystemBars();
	}
	/**
	 * Checks three cases in order: the shortcut action with its game extra, a VIEW of a privania
	 * URI (scheme matched without regard to case), and any other VIEW with data, which is passed
	 * on as a document.
	 */
	private void deliverLaunchIntent(Intent intent) {
		if (intent == null) return;
		if (ACTION_OPEN_GAME.equals(intent.getAction())) {
			String game = intent.getStringExtra(EXTRA_GAME);
			// Launches replayed from the recents list carry FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
			// and are skipped, so an old game request is not opened again; an empty or missing key
			// is skipped too.
			if (game != null && !game.isEmpty()
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
				nativeOnOpenGame(game);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& "privania".equalsIgnoreCase(intent.getData().getScheme())) {
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
				nativeOnOpenGame(intent.getData().toString());
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			nativeOnLaunchDocument(intent.getData().toString());
		}
	}

	private void hideSystemBars() {
		Window window = getWindow();
		// API 30 and later use the insets controller; older versions fall back to the system UI
		// visibility flags below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Lets the content draw under the system bars and cutout instead of being inset.
			window.setDecorFitsSystemWindows(false);
			WindowManager.LayoutParams attributes = window.getAttributes();
			// Attributes are written only when the mode differs, so repeated calls from focus
			// changes do not reapply them.
			if (attributes.layoutInDisplayCutoutMode
					!= WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
				attributes.layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
				window.setAttributes(attributes);
			}
			WindowInsetsController insets = window.getInsetsController();
			if (insets != null) {
				// A swipe shows the bars for a short time, and they hide again on their own.
				insets.setSystemBarsBehavior(
					WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				insets.hide(WindowInsets.Type.systemBars());
			}
		} else {
			// IMMERSIVE_STICKY is what makes bars shown by a swipe hide again on older versions.
			window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// Tablets leave the orientation free; phones follow the game's own aspect,
	// either way up.
	private void applyOrientation() {
		// A smallest width of 600dp or more counts as a tablet. For example, a phone with a
		// smallest width of 411dp and portraitGame false gets SENSOR_LANDSCAPE, while an 800dp
		// tablet gets UNSPECIFIED.
		int orientation = getResources()
			.getConfiguration()
			.smallestScreenWidthDp >= 600
				? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: portraitGame
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		// The check stops repeated calls, including the one from onConfigurationChanged, from
		// asking again for the value already in force.
		if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
	}

	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		applyOrientation(); // the smallest screen width may have changed
	}

	// A software keyboard may deliver a whole string as one event, action
	// ACTION_MULTIPLE with KEYCODE_UNKNOWN, carrying it in getCharacters().
	// Forward each code point as Unicode text.
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE
			&& event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
			String text = event.getCharacters();
			if (text != null) {
				// Stepping by charCount sends a surrogate pair as one code point; for example,
				// "a😀" sends 0x61 and then 0x1F600.
				for (int i = 0; i < text.length();) {
					int codepoint = text.codePointAt(i);
					nativeOnText(codepoint);
					i += Character.charCount(codepoint);
				}
			}
			// Returned even when the text is null, so super never sees these events.
			return true; // consumed
		}
		return super.dispatchKeyEvent(event);
	}

	// Keycode -> Unicode for the given device; combining accents give 0.
	public int getUnicodeChar(int deviceId, int keyCode, int metaState) {
		try {
			// load throws for an unknown device id, and that case is turned into 0 below.
			int unicode = KeyCharacterMap.load(deviceId).get(keyCode, metaState);
			// The COMBINING_ACCENT bit marks a dead key, so the engine gets no character for it.
			return (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0 ? 0 : unicode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Sees Back before the input method handles it, so closing the keyboard with Back can also be
	 * reported to native.
	 */
	private final class KeyboardEdit extends EditText {
		KeyboardEdit(Context context) {
			super(context);
		}

		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// Only the key release counts, and only while a keyboard mode is active, so native is
			// told once per close.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
					&& keyboardMode != KEYBOARD_HIDDEN) {
				hideKeyboard();
				nativeOnKeyboardClosed();
			}
			// The event still goes to super, so the default Back handling continues.
			return super.onKeyPreIme(keyCode, event);
		}
	}

	/**
	 * Created on first use by keyboardEdit() and reused for every later keyboard.
	 */
	private KeyboardEdit keyboardEdit;
	private int keyboardMode = KEYBOARD_HIDDEN;
	/**
	 * keyboardSetting is true while showKeyboard replaces the text, so the watcher ignores that
	 * change; keyboardMultiline decides whether Done ends a field.
	 */
	private boolean keyboardSetting, keyboardMultiline;
	/**
	 * The text as of the last change the watcher handled; the stream diff is measured against it.
	 */
	private String keyboardLast = "";
	private View keyboardRest; // holds focus between fields so reopening always opens

	private KeyboardEdit keyboardEdit() {
		if (keyboardEdit != null) return keyboardEdit;
		KeyboardEdit edit = new KeyboardEdit(this);
		// The editor only exists to receive input-method text, so it is kept invisible and tiny.
		edit.setAlpha(0f); // never contributes pixels
		edit.setCursorVisible(false);
		edit.setBackground(null);
		edit.setTextSize(1);
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before,
				int count) {
			}

			public void afterTextChanged(Editable text) {
				// Ignores text put in by showKeyboard so that it is not echoed back to native as
				// typing.
				if (keyboardSetting) return;
				String value = text.toString();
				if (keyboardMode == KEYBOARD_STREAM) {
					// Works out a stream edit as the common prefix, then deletes and new text. For
					// example, with keyboardLast "helo" and value "help", the prefix is 3, one
					// KEYCODE_DEL is sent for "o", and then 'p' is sent. An autocorrected word
					// becomes deletes followed by the retyped word. The prefix never ends inside a
					// surrogate pair, so a swapped emoji is deleted and sent whole.
					int prefix = 0, max = Math.min(value.length(), keyboardLast.length());
					while (prefix < max && value.charAt(prefix) == keyboardLast.charAt(prefix))
						prefix++;
					if (prefix > 0 && Character.isHighSurrogate(value.charAt(prefix - 1))) prefix--;
					for (int i = 0, removed = keyboardLast.codePointCount(prefix, keyboardLast.length());
						i < removed; i++) nativeOnKey(KeyEvent.KEYCODE_DEL);
					for (int i = prefix; i < value.length();) {
						int codepoint = value.codePointAt(i);
						// A newline is sent as an Enter key rather than as a text code point.
						if (codepoint == '\n') nativeOnKey(KeyEvent.KEYCODE_ENTER);
						else nativeOnText(codepoint);
						i += Character.charCount(codepoint);
					}
					// The next diff starts from this text.
					keyboardLast = value;
				} else if (keyboardMode == KEYBOARD_FIELD) {
					// Field mode sends the full current value on every change, not the difference.
					keyboardLast = value;
					nativeOnKeyboardText(value);
				}
			}
		});
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int action, KeyEvent event) {
				// In stream mode, Done sends Enter and keeps the keyboard up. A single-line field
				// sends Enter, closes the keyboard and tells native. A multiline field returns
				// false, so the input method's default action runs.
				if (keyboardMode == KEYBOARD_STREAM) {
					nativeOnKey(KeyEvent.KEYCODE_ENTER);
					return true;
				}
				if (keyboardMode == KEYBOARD_FIELD && !keyboardMultiline) {
					nativeOnKey(KeyEvent.KEYCODE_ENTER);
					hideKeyboard();
					nativeOnKeyboardClosed();
					return true;
				}
				return false;
			}
		});
		// The editor has to be attached to the window to take focus and an input connection; at
		// 1x1 it sits over the native surface without covering it.
		addContentView(edit, new ViewGroup.LayoutParams(1, 1));
		keyboardEdit = edit;
		return edit;
	}

	private void showKeyboard(int mode, String value, boolean multiline,
		boolean password, int maxLength) {
		KeyboardEdit edit = keyboardEdit();
		keyboardMode = mode;
		keyboardMultiline = multiline;
		// Stream mode uses the visible-password variation with no suggestions, so the keyboard
		// does not offer to rewrite text that has already been streamed. The password choice
		// applies only to field mode.
		int inputType = mode == KEYBOARD_STREAM
			? InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
			: password
				? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_CLASS_TEXT;
		if (multiline) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		// keyboardSetting stays true across every change below, so none of them reaches native
		// through the watcher.
		keyboardSetting = true;
		edit.setInputType(inputType);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
			| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// A maxLength of zero or less means no limit; the empty array also removes a limit left by
		// the previous field.
		edit.setFilters(maxLength > 0
			? new InputFilter[] { new InputFilter.LengthFilter(maxLength) }
			: new InputFilter[0]);
		edit.setText(value);
		// Puts the caret at the end so typing appends.
		edit.setSelection(edit.getText().length());
		keyboardSetting = false;
		// Taken after the length filter, so the stream diff starts from what the editor really
		// holds; in stream mode that is "".
		keyboardLast = edit.getText().toString();
		edit.requestFocus();
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Input type and IME options only reach the keyboard once input restarts, so this comes
		// after they are set.
		input.restartInput(edit); // close any previous session before applying new attributes
		// Posted so that showSoftInput runs after the focus and input restart have taken effect.
		edit.post(() -> input.showSoftInput(edit, 0));
	}

	private void hideKeyboard() {
		// Set first, so any Back or editor action that arrives after this point does nothing.
		keyboardMode = KEYBOARD_HIDDEN;
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Before the editor exists, the decor view's window token is used to hide any keyboard.
		View anchor = keyboardEdit == null ? getWindow().getDecorView() : keyboardEdit;
		input.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
		if (keyboardEdit != null) {
			if (keyboardRest == null) {
				keyboardRest = new View(this);
				keyboardRest.setFocusable(true);
				keyboardRest.setFocusableInTouchMode(true);
				addContentView(keyboardRest, new ViewGroup.LayoutParams(1, 1));
			}
			// Moving focus to keyboardRest takes it off the editor, so the next showKeyboard's
			// requestFocus is a real focus change.
			keyboardRest.requestFocus();
		}
		// Closing the keyboard can bring the system bars back.
		hideSystemBars();
	}

	// Native entry: expose or release the system keyboard for stream text input.
	public void showSoftKeyboard(boolean shown) {
		runOnUiThread(() -> {
			// A stream hide is ignored while a field is open, so the engine releasing stream input
			// does not close a field editor.
			if (shown) showKeyboard(KEYBOARD_STREAM, "", false, false, 0);
			else if (keyboardMode != KEYBOARD_FIELD) hideKeyboard();
		});
	}

	// Native entry: expose an ordinary Android editor for a text field.
	public void openTextKeyboard(String text, boolean multiline, boolean password,
		int maxLength) {
		// A null text is treated as an empty field.
		runOnUiThread(() -> showKeyboard(KEYBOARD_FIELD, text == null ? "" : text,
			multiline, password, maxLength));
	}

	public void closeTextKeyboard() {
		runOnUiThread(() -> {
			// Only closes field mode; a stream keyboard stays up.
			if (keyboardMode == KEYBOARD_FIELD) hideKeyboard();
		});
	}

	// Send the task to the background.
	public void leaveApp() {
		runOnUiThread(() -> moveTaskToBack(true));
	}

	public void setPortrait(boolean portrait) {
		runOnUiThread(() -> {
			// The field is written and read on the UI thread, so orientation changes stay in order
			// with applyOrientation's other callers.
			portraitGame = portrait;
			applyOrientation();
		});
	}

	// Native entry: open a URL with whatever app handles it.
	public void openUrl(String url) {
		runOnUiThread(() -> {
			try {
				// If the URL does not parse or no app handles it, nothing happens and no error is
				// reported.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception ignored) {
			}
		});
	}

	public String appUpdateSource() {
		try {
			// Returns "download" when the manifest requests REQUEST_INSTALL_PACKAGES, and "store"
			// otherwise, including when the package cannot be read.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permissions = info.requestedPermissions;
			if (permissions != null) for (String permission : permissions)
				if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission))
					return "download";
		} catch (Exception ignored) {
		}
		return "store";
	}

	public void openStorePage() {
		runOnUiThread(() -> {
			try {
				// Tries a store app through the market scheme first, then the store's web page if
				// no app takes it.
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName()))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception firstProblem) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				} catch (Exception ignored) {
				}
			}
		});
	}

	public String updatePackagePath() {
		// Parent folders are created so native can write the update file straight to the returned
		// path.
		File file = UpdateProvider.updateFile(this);
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		return file.getAbsolutePath();
	}

	/**
	 * Returns 2 when the unknown-sources settings page was opened instead, 1 when the installer
	 * was queued, and 0 on failure. A result of 1 only means the intent was posted; the install
	 * itself is not confirmed.
	 */
	public int installUpdatePackage() {
		try {
			PackageManager manager = getPackageManager();
			if (!manager.canRequestPackageInstalls()) {
				Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + getPackageName()));
				runOnUiThread(() -> {
					try {
						startActivity(settings);
					} catch (Exception ignored) {
					}
				});
				return 2;
			}
			// A content URI under this app's ".update" authority, which the installer reads
			// through the read grant added below rather than through a file path.
			Uri content = new Uri.Builder()
				.scheme("content")
				.authority(getPackageName() + ".update")
				.path("PrivaNia.apk")
				.build();
			Intent install = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(content, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			runOnUiThread(() -> {
				try {
					startActivity(install);
				} catch (Exception ignored) {
				}
			});
			return 1;
		} catch (Exception ignored) {
			return 0;
		}
	}

	private static final int DEVICE_PERMISSION_REQUEST = 7301;
	private static final int CAPTURE_PERMISSION_REQUEST = 7302;

	public boolean hasPermission(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	// Native entry: ask for one permission unless it is already granted.
	public void requestPermission(final String permission) {
		// The check runs on the calling thread; only the prompt is moved to the UI thread.
		if (hasPermission(permission)) return;
		runOnUiThread(new Runnable() {
			public void run() {
				requestPermissions(new String[] { permission }, DEVICE_PERMISSION_REQUEST);
			}
		});
	}

	// Native entry: ask for camera and microphone; once the system stops showing
	// the prompt, open the app's settings page instead.
	public void requestCapturePermissions() {
		runOnUiThread(new Runnable() {
			public void run() {
				String[] needed = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
				SharedPreferences preferences = getSharedPreferences("privania", MODE_PRIVATE);
				// captureAsked records that the prompt has been shown once. After that, a missing
				// permission without a rationale means the system will not prompt again, so the
				// settings page is opened. For example, the first call requests; after "don't ask
				// again", asked is true and the rationale false, so settings open.
				boolean asked = preferences.getBoolean("captureAsked", false);
				ArrayList<String> request = new ArrayList<>();
				boolean openSettings = false;
				for (String permission : needed) {
					if (hasPermission(permission)) continue;
					request.add(permission);
					if (asked && !shouldShowRequestPermissionRationale(permission))
						openSettings = true;
				}
				// Nothing happens when both permissions are already granted.
				if (request.isEmpty()) return;
				if (!openSettings) {
					// The flag is saved before the prompt, so any later call can tell that the
					// system has been asked already.
					preferences.edit().putBoolean("captureAsked", true).apply();
					requestPermissions(request.toArray(new String[0]), CAPTURE_PERMISSION_REQUEST);
					return;
				}
				try {
					Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", getPackageName(), null));
					startActivity(settings);
				} catch (Exception ignored) {
				}
			}
		});
	}

	// The platform's locale and display density for the native side.
	public String getLocaleTag() { return Locale.getDefault().toLanguageTag(); }
	/**
	 * The scale factor over 160 dpi, such as 2.0 on a 320 dpi screen.
	 */
	public float getDisplayDensity() { return getResources().getDisplayMetrics().density; }

	// The per-app external files dir, else the internal one.
	public String getExternalFilesPath() {
		File dir = getExternalFilesDir(null);
		if (dir == null) dir = getFilesDir(); // no external storage: still writable
		return dir.getAbsolutePath();
	}

	// Shared documents folder; empty when it cannot be had.
	public String getPublicDocumentsPath() {
		try { return PrivaNiaDocuments.publicDocumentsPath(); }
		catch (Exception missingStorage) { return ""; }
	}

	// App-owned Documents folder; empty when external storage is missing.
	public String getAppDocumentsPath() {
		File documents =
			getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		return documents == null ? "" : documents.getAbsolutePath();
	}

	// Lists the APK assets under a path; empty on failure.
	public String[] listAssets(String path) {
		try {
			String[] listed = getAssets().list(path);
			// list can return null; that is normalized to an empty array like any failure.
			return listed == null ? new String[0] : listed;
		} catch (Exception missing) {
			return new String[0];
		}
	}

	// Input devices
	public String getInputDeviceName(int deviceId) {
		// An unknown id gives an empty name here and 0 for the vendor and product below.
		InputDevice device = InputDevice.getDevice(deviceId);
		return device == null ? "" : device.getName();
	}
	public int getInputDeviceVendor(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		return device == null ? 0 : device.getVendorId();
	}
	public int getInputDeviceProduct(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		return device == null ? 0 : device.getProductId();
	}

	// A one-shot pulse of duration milliseconds; zero or less stops the vibrator.
	// The amplitude is clamped to 1-255.
	public void vibrate(int duration, int amplitude) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator()) return;
		if (duration <= 0) {
			vibrator.cancel();
			return;
		}
		// Clamps the amplitude; for example, 0 becomes 1 and 300 becomes 255.
		vibrator.vibrate(VibrationEffect.createOneShot(duration, Math.max(1, Math.min(VibrationEffect.MAX_AMPLITUDE, amplitude))));
	}

	// Clipboard text for the native side.
	public String getClipboardText() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
		ClipData data = clipboard.getPrimaryClip();
		if (data == null || data.getItemCount() == 0) return "";
		// Only the first item is read; coerceToText also turns URI or intent items into text.
		CharSequence text = data.getItemAt(0).coerceToText(this);
		return text == null ? "" : text.toString();
	}
	public void setClipboardText(String text) {
		runOnUiThread(() -> {
			ClipboardManager clipboard =
				(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null)
				clipboard.setPrimaryClip(ClipData.newPlainText("PrivaNia", text));
		});
	}

	/**
	 * Returns "ok" on success, and otherwise a message meant to be shown to the user.
	 */
	public String pinGameShortcut(String key, String name, byte[] pngIcon) {
		try {
			ShortcutManager manager = getSystemService(ShortcutManager.class);
			if (manager == null || !manager.isRequestPinShortcutSupported())
				return "Your home screen app cannot add game shortcuts.";
			Intent launch = new Intent(ACTION_OPEN_GAME, null, this, PrivaNiaActivity.class)
				.putExtra(EXTRA_GAME, key)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String label = name == null || name.trim().isEmpty() ? "Flash game" : name.trim();
			// The id comes from the key's hash and length, so the same key always gives the same
			// id. For example, key "abc" has hashCode 96354, hex 17862, so the id is
			// "game-17862-3".
			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this,
				"game-" + Integer.toHexString(key.hashCode()) + "-" + key.length())
				.setShortLabel(label).setLongLabel(label).setIntent(launch);
			Bitmap icon = pngIcon == null ? null
				: BitmapFactory.decodeByteArray(pngIcon, 0, pngIcon.length);
			// A decodable PNG becomes an adaptive icon; a null or undecodable icon falls back to
			// the app's own icon.
			builder.setIcon(icon != null
				? Icon.createWithAdaptiveBitmap(icon)
				: Icon.createWithResource(this,
					getApplicationInfo().icon));
			ShortcutInfo shortcut = builder.build();
			// Refreshes the label and icon of an already pinned shortcut with the same id; when
			// there is none, the exception is ignored.
			try { manager.updateShortcuts(Collections.singletonList(shortcut)); }
			catch (Exception alreadyAbsent) {}
			// True means the launcher accepted the request, not that the user confirmed it.
			return manager.requestPinShortcut(shortcut, null)
				? "ok" : "Your home screen app did not take the shortcut.";
		} catch (Exception unavailable) {
			return "Android did not let PrivaNia make the shortcut.";
		}
	}

	// Native entry: show the system file picker for any extension; delivers the
	// chosen document's bytes (null when cancelled or unreadable) to the engine.
	public void openDocument(String[] mimeTypes) {
		runOnUiThread(() -> {
			try {
				Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				pick.setType("*/*");
				if (mimeTypes != null && mimeTypes.length > 0)
					pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
				startActivityForResult(pick, REQUEST_OPEN_DOCUMENT);
			} catch (Exception unavailable) {
				// A picker that cannot start is reported the same way as a cancel: an empty URI
				// and null bytes.
				nativeOnOpenDocument("", null);
			}
		});
	}

	// Native entry: let the user pick where to save the bytes; the write happens
	// once the picker returns.
	public void createDocument(String name, byte[] data) {
		runOnUiThread(() -> {
			try {
				pendingSave = data;
				Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				save.addCategory(Intent.CATEGORY_OPENABLE);
				String type = null, suffix = "";
				// The MIME type comes from the last extension, lower-cased; for example,
				// "notes.TXT" looks up "txt". With no dot, or an unknown extension, the type is
				// application/octet-stream.
				int dot = name.lastIndexOf('.');
				if (dot >= 0) {
					suffix = name.substring(dot + 1).toLowerCase(Locale.ROOT);
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
				}
				save.setType(type != null ? type : "application/octet-stream");
				save.putExtra(Intent.EXTRA_TITLE, name);
				startActivityForResult(save, REQUEST_CREATE_DOCUMENT);
			} catch (Exception unavailable) {
				// Cleared so that bytes with no picker behind them are not held.
				pendingSave = null;
				nativeOnSaveDocument(false, "");
			}
		});
	}

	// Native entry: the system chooser for Google accounts.
	public void googleChooseAccount() {
		runOnUiThread(() -> {
			try {
				// Lists only Google accounts; the chosen name comes back in onActivityResult.
				startActivityForResult(AccountManager.newChooseAccountIntent(
					null, null, new String[] { "com.google" }, null, null, null, null),
					REQUEST_GOOGLE_ACCOUNT);
			} catch (Exception unavailable) {
				nativeOnGoogleAccount("", "This device has no Google account sign-in (Google Play services are needed).");
			}
		});
	}

	// Native entry: a Drive token for the account, dropping a stale one first.
	public void googleToken(String account, String stale) {
		runOnUiThread(() -> {
			try {
				AccountManager manager = AccountManager.get(this);
				// Dropping the stale token first keeps getAuthToken from returning the same cached
				// token that has already been rejected.
				if (stale != null && !stale.isEmpty())
					manager.invalidateAuthToken("com.google", stale);
				// Passing the activity lets AccountManager show its own consent screen; the null
				// handler makes the callback run on the main thread.
				manager.getAuthToken(new Account(account, "com.google"),
					DRIVE_TOKEN_TYPE, null, this, (AccountManagerFuture<Bundle> result) -> {
					try {
						String token = result.getResult()
							.getString(AccountManager.KEY_AUTHTOKEN);
						if (token == null || token.isEmpty()) nativeOnGoogleToken("",
							"Google did not give PrivaNia access to Drive.");
						else nativeOnGoogleToken(token, "");
					} catch (OperationCanceledException cancelled) {
						// A cancel gives an empty token and an empty message, so native can tell
						// it apart from a failure.
						nativeOnGoogleToken("", "");
					} catch (Exception failed) {
						nativeOnGoogleToken("", failed.getMessage() == null
							? failed.toString() : failed.getMessage());
					}
				}, null);
			} catch (Exception failed) {
				nativeOnGoogleToken("", failed.getMessage() == null
					? failed.toString() : failed.getMessage());
			}
		});
	}

	// The display name of a content URI, or empty.
	public String documentDisplayName(String uri) {
		try (Cursor cursor = getContentResolver().query(Uri.parse(uri),
			new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			// Only the first row is read; a null name column also yields "".
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getString(0);
		} catch (Exception ignored) {
		}
		return "";
	}

	// Reads a content URI whole; null when missing, unreadable or larger than
	// maximumBytes.
	public byte[] readDocument(String uri, int maximumBytes) {
		try (InputStream input =
				getContentResolver().openInputStream(Uri.parse(uri));
			ByteArrayOutputStream output = new ByteArrayOutputStream(64 * 1024)) {
			if (input == null) return null;
			byte[] buffer = new byte[64 * 1024];
			for (int read; (read = input.read(buffer)) != -1;) {
				// Checked before writing, so a document exactly maximumBytes long is accepted. For
				// example, with a maximum of 100, 96 bytes held and 8 read, 8 > 4, so the result
				// is null.
				if (read > maximumBytes - output.size()) return null;
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		} catch (Exception | OutOfMemoryError failed) {
			return null;
		}
	}

	public String gamesFolderSelection() {
		try {
			return PrivaNiaDocuments.getSelection();
		} catch (Exception failed) {
			return "";
		}
	}

	public void selectGamesFolder() {
		PrivaNiaDocuments.selectFolder(this,
			PrivaNiaActivity::nativeOnGamesFolder);
	}

	/**
	 * The operation is always ended in finally, even when scan throws; errors come back as a JSON
	 * object with a quoted Error string.
	 */
	public String scanGamesFolder(String uri, String operationId) {
		try {
			PrivaNiaDocuments.beginOperation(operationId);
			return PrivaNiaDocuments.scan(uri, operationId);
		} catch (Exception failed) {
			return "{\"Error\":" + JSONObject.quote(failed.getMessage() == null
				? failed.toString() : failed.getMessage()) + "}";
		} finally {
			PrivaNiaDocuments.endOperation(operationId);
		}
	}

	public byte[] readGamesFolderDocument(String uri, int maximumBytes,
		String operationId) {
		try {
			// Bracketed the same way as scanGamesFolder, so an operation id is always released.
			PrivaNiaDocuments.beginOperation(operationId);
			return PrivaNiaDocuments.read(uri,
				maximumBytes, operationId);
		} catch (Exception | OutOfMemoryError unavailable) {
			return null;
		} finally {
			PrivaNiaDocuments.endOperation(operationId);
		}
	}

	public void cancelGamesFolderOperation(String operationId) {
		PrivaNiaDocuments.cancelOperation(operationId);
	}

	public String userFolderRoot() {
		try { return PrivaNiaDocuments.grantedPath(); }
		catch (Exception revoked) { return ""; }
	}
	public long[] userFolderStat(String path) {
		return PrivaNiaDocuments.stat(path);
	}
	public byte[] userFolderRead(String path, int maximumBytes) {
		return PrivaNiaDocuments.readFile(path, maximumBytes);
	}
	public boolean userFolderWrite(String path, byte[] data) {
		return PrivaNiaDocuments.writeFile(path, data);
	}
	public boolean userFolderRemove(String path) {
		return PrivaNiaDocuments.remove(path);
	}
	public boolean userFolderMakeDirectories(String path) {
		return PrivaNiaDocuments.makeDirectories(path);
	}
	public boolean userFolderRename(String path, String newPath) {
		return PrivaNiaDocuments.rename(path, newPath);
	}
	public String[] userFolderList(String path, boolean recursive) {
		return PrivaNiaDocuments.list(path, recursive);
	}

	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == REQUEST_GOOGLE_ACCOUNT) {
			String account = result == Activity.RESULT_OK && data != null
				? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
			// A cancel or missing name gives an empty account with no failure message.
			nativeOnGoogleAccount(account == null ? "" : account, "");
			return;
		}
		if (request == REQUEST_OPEN_DOCUMENT) {
			if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
				Uri uri = data.getData();
				// Read on a new thread with a 512 MiB cap, so a large document does not block the
				// UI thread; a larger one arrives as null bytes with its URI.
				new Thread(() -> nativeOnOpenDocument(uri.toString(),
					readDocument(uri.toString(), 512 * 1024 * 1024))).start();
			} else nativeOnOpenDocument("", null);
			return;
		}
		if (request == REQUEST_CREATE_DOCUMENT) {
			// Taken and cleared before any check, so the bytes are never held past this result.
			byte[] content = pendingSave;
			pendingSave = null;
			if (result != Activity.RESULT_OK || data == null
				|| data.getData() == null || content == null) {
				nativeOnSaveDocument(false, "");
				return;
			}
			Uri uri = data.getData();
			new Thread(() -> {
				boolean ok = false;
				// Opened in "wt" mode, which truncates, so saving over a longer document leaves none
				// of its old bytes; ok becomes true only after the whole write has finished.
				try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
					if (output != null) {
						output.write(content);
						ok = true;
					}
				} catch (Exception failed) {
				}
				// The URI is reported even when the write failed.
				nativeOnSaveDocument(ok, uri.toString());
			}).start();
		}
	}

	/**
	 * Callbacks into the engine. They run on whichever thread calls them: the UI thread for most,
	 * and worker threads for document results.
	 */
	private static native void nativeOnKey(int keyCode);
	private static native void nativeOnText(int codepoint);
	private static native void nativeOnKeyboardText(String text);
	private static native void nativeOnKeyboardClosed();
	private static native void nativeOnGoogleAccount(String account, String failure);
	private static native void nativeOnGoogleToken(String token, String failure);
	private static native void nativeOnOpenGame(String uri);
	private static native void nativeOnLaunchDocument(String uri);
	private static native void nativeOnOpenDocument(String uri, byte[] data);
	private static native void nativeOnSaveDocument(boolean ok, String uri);
	private static native void nativeOnGamesFolder(String uri);
	private static native void nativeOnJavaCrash(String privateRoot, String reason, String stack);
}
