/*
 * Drives MobidivIME under Robolectric the way the system would: an EditText gets focus in an
 * Activity, the service is created, bound and started on the field's InputConnection, and its
 * window is shown. Tests then press keys through touch events on the KeyboardView, so onKey runs
 * as on a device, and read the field's text and the candidate view. start() resets
 * KeyboardLanguages first, because the service's onCreate loads the languages and picks the
 * starting one.
 */
package cit.mobidiv.input.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import cit.mobidiv.input.multilang.edit.Engine;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MobidivIMETest {

	private EditText field;
	private MobidivIME ime;
	private View input;
	private KeyboardView keyboardView;
	private TextView candidates;

	/** Starts the keyboard service as the system does for a focused text field, and shows its window. */
	private void start() throws Exception {
		KeyboardLanguagesTest.reset();
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		field = new EditText(controller.get());
		controller.get().setContentView(field);
		field.requestFocus();
		controller.windowFocusChanged(true);
		ime = Robolectric.buildService(MobidivIME.class).create().get();
		InputMethod method = (InputMethod) ime.onCreateInputMethodInterface();
		// the system's window token for the keyboard's window
		Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
		setToken.setAccessible(true);
		setToken.invoke(ime.getWindow(), new Binder());
		EditorInfo info = new EditorInfo();
		InputConnection connection = field.onCreateInputConnection(info);
		method.bindInput(new InputBinding(connection, null, 0, 0));
		method.startInput(connection, info);
		ime.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		View window = ime.getWindow().getWindow().getDecorView();
		keyboardView = (KeyboardView) window.findViewById(R.id.KeyboardPad);
		input = (View) keyboardView.getParent();
		// The candidate view is the first child of the framework's candidates area.
		candidates = (TextView) ((ViewGroup) window.findViewById(android.R.id.candidatesArea)).getChildAt(0);
	}

	private Keyboard.Key key(int code) {
		for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
			// Found by the key's first code; letter keys carry their character as that code.
			if (key.codes[0] == code) return key;
		}
		throw new AssertionError("no key " + code);
	}

	/** Touches a key on the keyboard view. */
	private void tap(int code) {
		Keyboard.Key key = key(code);
		long now = SystemClock.uptimeMillis();
		// A press and a release at the key's centre, 10 ms apart, make a tap; idling then delivers
		// what it posts.
		float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
		keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(String letters) {
		for (int i = 0; i < letters.length(); i++) tap(letters.charAt(i));
	}

	private String text() {
		return field.getText().toString();
	}

	@Test
	public void startsWithTheDefaultLanguageEditPanelAndKeyboardWithoutTakenOffLanguages() throws Exception {
		ShadowSystemProperties.override("ro.bidi.Russian", "off");
		ShadowSystemProperties.override("ro.bidi.Hebrew", "Default");
		start();

		assertTrue(keyboardView.getKeyboard() instanceof LatinKeyboard);
		// Russian is off, so its key -202 sits at x -1000, and -203 begins where -201 ends.
		assertEquals(-1000, key(-202).x);
		assertEquals(key(-201).x + key(-201).width, key(-203).x);
		assertTrue(input.findViewById(R.id.Edit15) instanceof cit.mobidiv.input.multilang.edit.ui.Button);
		// the Hebrew layout and dictionary
		type("של");
		assertEquals("של שלום", candidates.getText().toString());
		// after the settings changed, the next start reloads the keyboard in the same language
		Keyboard keyboard = keyboardView.getKeyboard();
		MobidivIME.setLoadSettings(true);
		ime.onStartInputView(new EditorInfo(), false);
		// A new Keyboard object, still with Hebrew keys.
		assertNotSame(keyboard, keyboardView.getKeyboard());
		assertEquals("ש", key('ש').label);
	}

	@Test
	public void typingSuggestsWordsAndTouchCommitsTheBest() throws Exception {
		start();

		type("hel");
		assertEquals("hel", text());
		// The composing "hel" is already in the field, and "here" drops out of the suggestions.
		assertEquals("help hello held hell helmet", candidates.getText().toString());
		tap(Keyboard.KEYCODE_DELETE);
		assertEquals("he", text());
		// The suggestions are now those for "he", the first being "here", which the click commits
		// in place of "he".
		candidates.performClick();
		assertEquals("here", text());
		tap(' ');
		type("go");
		// Enter commits "go" and then a line break.
		tap('\n');
		assertEquals("here go\n", text());
		// With nothing composed, Delete removes the line break through a DEL key event.
		tap(Keyboard.KEYCODE_DELETE);
		assertEquals("here go", text());
	}

	@Test
	public void languageKeysSwitchTheLayoutAndDictionary() throws Exception {
		start();

		tap(-200);
		type("كت");
		assertEquals("كتاب كتب كتابة", candidates.getText().toString());
		tap(-210);
		type("gü");
		assertEquals("gün güzel", candidates.getText().toString());
		tap(-211);
		type("سل");
		// Persian has no dictionary here, so the strip stays empty.
		assertEquals("", candidates.getText().toString());
		tap(-203);
		type("th");
		assertTrue(candidates.getText().toString().startsWith("the that this"));
		// Installed after start: French is still found, because every language switch opens its
		// dictionary again.
		DictDownloadTest.installFrenchDictionary();
		tap(-205);
		type("bo");
		assertEquals("bonjour bon bonne bonsoir", candidates.getText().toString());
	}

	private void editKey(int id) {
		// Reports the current selection to the Engine first, as the field would after a change,
		// since the Engine's moves start from it.
		ime.onUpdateSelection(0, 0, field.getSelectionStart(), field.getSelectionEnd(), -1, -1);
		input.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editPanelMovesSelectsCopiesPastesAndDeletes() throws Exception {
		start();
		field.setText("ab\ncde");
		field.setSelection(6);

		// From caret 6 in "ab\ncde": one step left to 5, back to 6, then to the line's start at 3.
		editKey(R.id.Edit6);
		assertEquals(5, field.getSelectionStart());
		editKey(R.id.Edit11);
		assertEquals(6, field.getSelectionStart());
		editKey(R.id.Edit10);
		assertEquals(3, field.getSelectionStart());
		// in select mode the cursor keys select
		editKey(R.id.Edit12);
		// Two moves right with Shift held select "cd", from 3 to 5.
		editKey(R.id.Edit7);
		editKey(R.id.Edit7);
		assertEquals(3, field.getSelectionStart());
		assertEquals(5, field.getSelectionEnd());
		// Copying and leaving select mode, then moving to the end and pasting, appends "cd".
		editKey(R.id.Edit1);
		editKey(R.id.Edit15);
		assertFalse(Engine.getInst().getSelect());
		editKey(R.id.Edit11);
		editKey(R.id.Edit2);
		assertEquals("ab\ncdecd", text());
		// After the paste the caret is at 8.
		editKey(R.id.Edit6);
		// out of select mode again, Left moves the caret
		assertEquals(7, field.getSelectionStart());
		assertEquals(7, field.getSelectionEnd());
		// Select all turns select mode on, and the next key removes all the text.
		editKey(R.id.Edit14);
		assertTrue(Engine.getInst().getSelect());
		editKey(R.id.Edit13);
		assertEquals("", text());
	}
}
