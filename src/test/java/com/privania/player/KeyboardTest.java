package com.privania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.privania.stubs.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private static List<String> received() {
        return Arrays.asList(Engine.received());
    }

    private static boolean keyboardShown(PrivaNiaActivity activity) {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    /** The hidden editor, found as the input method finds it: the focused view. */
    private static EditText editor(PrivaNiaActivity activity) {
        return (EditText) activity.getWindow().getDecorView().findFocus();
    }

    @Test
    public void streamKeyboardTurnsEditsIntoKeysAndText() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        activity.showSoftKeyboard(true);
        Engines.await(0);
        assertTrue(keyboardShown(activity));
        EditText edit = editor(activity);
        edit.getText().append("hi");
        edit.getText().delete(1, 2);
        edit.getText().append("\n");
        assertEquals(Arrays.asList("nativeOnText\t104", "nativeOnText\t105", "nativeOnKey\t67", "nativeOnKey\t66"), received());

        activity.closeTextKeyboard();
        assertTrue(keyboardShown(activity));
        edit.getText().append("!");
        assertEquals(Arrays.asList("nativeOnText\t33"), received());
    }

    @Test
    public void fieldKeyboardSendsTheWholeTextAndDoneClosesIt() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        activity.openTextKeyboard("ab", false, false, 0);
        Engines.await(0);
        EditText edit = editor(activity);
        assertEquals("ab", edit.getText().toString());
        edit.getText().append("c");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("nativeOnKeyboardText\tabc", "nativeOnKey\t66", "nativeOnKeyboardClosed"), received());
        assertFalse(keyboardShown(activity));
    }

    @Test
    public void streamDiffAndBackFollowTheirRules() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        activity.showSoftKeyboard(true);
        Engines.await(0);
        EditText edit = editor(activity);
        edit.getText().append("helo");
        received();
        edit.getText().replace(0, 4, "help");
        assertEquals(Arrays.asList("nativeOnKey\t67", "nativeOnText\t112"), received());
        edit.getText().append("\uD83D\uDC4D");
        received();
        edit.getText().replace(4, 6, "\uD83D\uDC4E");
        assertEquals(Arrays.asList("nativeOnKey\t67", "nativeOnText\t128078"), received());

        activity.openTextKeyboard("", false, false, 0);
        Engines.await(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Arrays.asList("nativeOnKeyboardClosed"), received());
    }

    @Test
    public void hardwareKeysBecomeCodePoints() {
        PrivaNiaActivity activity = Engines.start();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "a\uD83D\uDE00",
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0)));
        assertEquals(Arrays.asList("nativeOnText\t97", "nativeOnText\t128512"), received());
        assertEquals('a', activity.getUnicodeChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A, 0));
        assertEquals('A', activity.getUnicodeChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A,
                KeyEvent.META_SHIFT_ON));
    }
}
