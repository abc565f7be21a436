/*
 * An Android input method. Taps on the KeyboardView come to onKey, which builds the word in a
 * WordComposer and shows it as composing text. It then asks the current BinaryDictionary for
 * suggestions, which arrive through addWord and appear, joined, in the candidate TextView.
 * Language keys pick a layout and reopen the dictionary for that language. The edit panel's
 * buttons send InputKeys to the Engine singleton, which answers through onKeyClick and
 * onInputString on the current InputConnection; onCreate must set up the Engine and the starting
 * language before any view is built.
 */
package cit.mobidiv.input.multilang;

import android.content.pm.PackageManager.NameNotFoundException;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import cit.mobidiv.input.multilang.edit.Engine;
import cit.mobidiv.input.multilang.edit.InputKey;
import cit.mobidiv.input.multilang.edit.KeyCode;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The input method service of Mobidiv: the keyboard with its language keys, the suggestions of
 * the current language's dictionary, and the edit panel, whose keys go through the edit Engine.
 */
public class MobidivIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener,
		Dictionary.WordCallback, Engine.IInputCompleteListener {

	/** The language of each language key, from code -200 down to -211 (see LatinKeyboard). */
	private static final int[] LANGUAGE_KEYS = { KeyboardLanguages.AR_LANG_CODE, KeyboardLanguages.HE_LANG_CODE,
			KeyboardLanguages.RU_LANG_CODE, KeyboardLanguages.EN_LANG_CODE, KeyboardLanguages.GR_LANG_CODE,
			KeyboardLanguages.FR_LANG_CODE, KeyboardLanguages.DE_LANG_CODE, KeyboardLanguages.SP_LANG_CODE,
			KeyboardLanguages.IT_LANG_CODE, KeyboardLanguages.SV_LANG_CODE, KeyboardLanguages.TR_LANG_CODE,
			KeyboardLanguages.FA_LANG_CODE };
	/** The layout of each language key's language, in the same order. */
	private static final int[] LAYOUTS = { R.xml.kbd_arabic, R.xml.kbd_hebrew, R.xml.kbd_russian, R.xml.kbd_qwerty,
			R.xml.kbd_greek, R.xml.kbd_french, R.xml.kbd_german, R.xml.kbd_spanish, R.xml.kbd_italian,
			R.xml.kbd_swedish, R.xml.kbd_turkish, R.xml.kbd_persian };
	/**
	 * onKey turns a key code into an index as -200 minus the code: -200 gives 0 (Arabic), -203
	 * gives 3 (English), -211 gives 11, and other codes fall outside 0 to 11.
	 */
	private static final int KEYCODE_FIRST_LANGUAGE = -200;

	/** The edit panel's buttons: the KeyCode edit codes in order, the last one DONE. */
	private static final int[] EDIT_BUTTONS = { R.id.Edit1, R.id.Edit2, R.id.Edit3, R.id.Edit4, R.id.Edit5,
			R.id.Edit6, R.id.Edit7, R.id.Edit8, R.id.Edit9, R.id.Edit10, R.id.Edit11, R.id.Edit12, R.id.Edit13,
			R.id.Edit14, R.id.Edit15 };

	/** false: the dictionaries compare ASCII letters without case. */
	public static boolean isUnicode = false;
	/**
	 * Static so setLoadSettings works without the service instance; onStartInputView clears it
	 * only once it has rebuilt the keyboard.
	 */
	private static boolean mLoadSettings = false;

	private KeyboardLanguages mLanguages;
	private KeyboardView mInputView;
	private TextView mCandidateView;
	private BinaryDictionary mDictionary;
	/**
	 * Kept while the view is recreated, and unchanged when a language's code is not in
	 * LANGUAGE_KEYS.
	 */
	private int mLayout = R.xml.kbd_qwerty;
	private final WordComposer mWord = new WordComposer();
	/**
	 * Filled by addWord in the dictionary's order, so index 0 is the best, the one a tap on the
	 * candidate view commits.
	 */
	private final ArrayList<String> mSuggestions = new ArrayList<String>();

	/**
	 * Makes the keyboard reload on its next start, after the settings changed.
	 */
	public static void setLoadSettings(boolean load) {
		mLoadSettings = load;
	}

	/**
	 * The name is appended as given, without a case change: "French" gives
	 * cit.mobidiv.input.multilang.Frenchdictionary.
	 */
	public static String getDictPackageName(String dictName) {
		return "cit.mobidiv.input.multilang." + dictName + "dictionary";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLanguages = KeyboardLanguages.getInstance(this);
		mLanguages.load();
		// The Engine must exist before the edit buttons or onUpdateSelection call
		// Engine.getInst().
		Engine.Initialize(this);
		Engine.getInst().addInputCompleteListener(this);
		// mInputView is still null here, so setLanguage only sets mLayout and opens the
		// dictionary; with no match the layout stays qwerty with no dictionary, and with several
		// matches the last wins.
		for (int i = 0; i < mLanguages.length(); i++) {
			if (mLanguages.get(i).getId() == KeyboardLanguages.TEXT_MODE_FROM_LOCALE) {
				setLanguage(mLanguages.get(i));
			}
		}
	}

	@Override
	public View onCreateInputView() {
		View input = getLayoutInflater().inflate(R.layout.input, null);
		mInputView = (KeyboardView) input.findViewById(R.id.KeyboardPad);
		mInputView.setOnKeyboardActionListener(this);
		mInputView.setKeyboard(new LatinKeyboard(this, mLayout));
		for (int i = 0; i < EDIT_BUTTONS.length; i++) {
			// Buttons 0 to 13 send consecutive codes from KEYCODE_EDIT_KEY_BEGIN, and the last
			// one, Edit15, sends KEYCODE_EDIT_DONE; the final local gives each listener its own
			// code.
			final int code = i < EDIT_BUTTONS.length - 1 ? KeyCode.KEYCODE_EDIT_KEY_BEGIN + i : KeyCode.KEYCODE_EDIT_DONE;
			input.findViewById(EDIT_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Engine answers through onKeyClick or onInputString, this service being
					// registered as its listener in onCreate.
					Engine.getInst().input(new InputKey(code, (char) 0, false, false, false));
				}
			});
		}
		return input;
	}

	@Override
	public View onCreateCandidatesView() {
		mCandidateView = (TextView) getLayoutInflater().inflate(R.layout.candidates, null);
		mCandidateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputConnection ic = getCurrentInputConnection();
				if (ic != null && !mSuggestions.isEmpty()) {
					// commitText replaces the composing word with the best suggestion; the reset
					// and update then empty and hide the candidates.
					ic.commitText(mSuggestions.get(0), 1);
					mWord.reset();
					updateCandidates();
				}
			}
		});
		return mCandidateView;
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		// A word left from an earlier field is dropped, so the next letter starts a new one.
		mWord.reset();
		// Without a view the flag stays set, and onCreateInputView builds the keyboard from
		// mLayout anyway.
		if (mLoadSettings && mInputView != null) {
			mInputView.setKeyboard(new LatinKeyboard(this, mLayout));
			mLoadSettings = false;
		}
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		// Keeps the Engine's editor mode in step with the field's selection, which its edit keys
		// start from.
		Engine.getInst().getEditorMode().updateMode(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);
	}

	/**
	 * Makes the language current: its layout on the keyboard and its dictionary.
	 */
	private void setLanguage(Language lang) {
		for (int i = 0; i < LANGUAGE_KEYS.length; i++) {
			if (LANGUAGE_KEYS[i] == lang.getCode()) mLayout = LAYOUTS[i];
		}
		// Before the view exists only mLayout changes; onCreateInputView uses it later.
		if (mInputView != null) mInputView.setKeyboard(new LatinKeyboard(this, mLayout));
		openDictionary(lang);
	}

	/**
	 * Opens the language's dictionary: its raw resource, else the one in its installed package.
	 * Without either there are no suggestions.
	 */
	private void openDictionary(Language lang) {
		// The old dictionary is closed first, and mDictionary stays null on every path below that
		// finds nothing.
		if (mDictionary != null) mDictionary.close();
		mDictionary = null;
		String dictName = lang.getDictName();
		// Lower case with Locale.ENGLISH, because the device's locale can change letters such as
		// I; "Turkish" finds the raw resource turkish, and getIdentifier returns 0 when there is
		// none.
		int resId = getResources().getIdentifier(dictName.toLowerCase(Locale.ENGLISH), "raw", getPackageName());
		if (resId != 0) {
			mDictionary = new BinaryDictionary(getResources(), resId);
		} else {
			String pkgName = getDictPackageName(dictName);
			// Without a raw resource the dictionary comes from the installed package named by
			// getDictPackageName; getResId gives 0 when that package is not installed.
			resId = new FindDictionary(this).getResId(pkgName);
			try {
				if (resId != 0) mDictionary = new BinaryDictionary(getPackageManager().getResourcesForApplication(pkgName), resId);
			} catch (NameNotFoundException e) {}
		}
	}

	private void updateCandidates() {
		mSuggestions.clear();
		// Only a word of one letter or more is looked up, each suggestion arriving through
		// addWord; for "hel" the view shows "help hello held hell helmet".
		if (mDictionary != null && mWord.size() > 0) mDictionary.getWords(mWord, this);
		if (mCandidateView != null) mCandidateView.setText(TextUtils.join(" ", mSuggestions));
		// The candidate strip hides when there is nothing to offer.
		setCandidatesViewShown(!mSuggestions.isEmpty());
	}

	private void commitTyped(InputConnection ic) {
		// Commits the letters as typed, not a suggestion; with nothing composed, nothing is sent.
		if (mWord.size() > 0) {
			ic.commitText(mWord.getTypedWord(), 1);
			mWord.reset();
			updateCandidates();
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		InputConnection ic = getCurrentInputConnection();
		// Without a connection to a field the key is dropped.
		if (ic == null) return;
		int language = KEYCODE_FIRST_LANGUAGE - primaryCode;
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			// While composing, Delete removes the last letter and rewrites the composing text;
			// otherwise a DEL key event deletes in the field.
			if (mWord.size() > 0) {
				mWord.deleteLast();
				ic.setComposingText(mWord.getTypedWord(), 1);
				updateCandidates();
			} else {
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			}
		} else if (language >= 0 && language < LANGUAGE_KEYS.length) {
			// The word typed so far is committed first so it stays as typed; a code whose language
			// is not in mLanguages changes nothing.
			commitTyped(ic);
			for (int i = 0; i < mLanguages.length(); i++) {
				if (mLanguages.get(i).getCode() == LANGUAGE_KEYS[language]) setLanguage(mLanguages.get(i));
			}
		} else if (Character.isLetter(primaryCode)) {
			// Letters of any script extend the word, together with the codes of the keys near
			// them.
			mWord.add(primaryCode, keyCodes);
			ic.setComposingText(mWord.getTypedWord(), 1);
			updateCandidates();
		} else {
			// space, enter and the other signs finish the word
			commitTyped(ic);
			sendKeyChar((char) primaryCode);
		}
	}

	@Override
	public void onText(CharSequence text) {}

	@Override
	public void onPress(int primaryCode) {}

	@Override
	public void onRelease(int primaryCode) {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}

	@Override
	public void swipeDown() {}

	@Override
	public void swipeUp() {}

	@Override
	public void addWord(char[] word, int wordOffset, int wordLength, int frequency) {
		// The frequency is not kept: the order of the calls is the ranking.
		mSuggestions.add(new String(word, wordOffset, wordLength));
	}

	@Override
	public void onInputString(String inputString, int flag) {
		InputConnection ic = getCurrentInputConnection();
		// Text from the Engine is committed at the cursor, and dropped without a connection.
		if (ic != null) ic.commitText(inputString, 1);
	}

	/**
	 * The Engine's keys acted on in the text field: the DPAD codes as key events, the edit codes
	 * as context menu actions.
	 */
	@Override
	public void onKeyClick(int keyCode, int flag) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		// SELECT and DONE only start and stop the field's selecting, and DEL is sent as a key
		// event rather than a menu action.
		switch (keyCode) {
		case KeyCode.KEYCODE_EDIT_SELECT:
			ic.performContextMenuAction(android.R.id.startSelectingText);
			break;
		case KeyCode.KEYCODE_EDIT_DONE:
			ic.performContextMenuAction(android.R.id.stopSelectingText);
			break;
		case KeyCode.KEYCODE_EDIT_COPY:
			ic.performContextMenuAction(android.R.id.copy);
			break;
		case KeyCode.KEYCODE_EDIT_CUT:
			ic.performContextMenuAction(android.R.id.cut);
			break;
		case KeyCode.KEYCODE_EDIT_PASTE:
			ic.performContextMenuAction(android.R.id.paste);
			break;
		case KeyCode.KEYCODE_EDIT_SELECTALL:
			ic.performContextMenuAction(android.R.id.selectAll);
			break;
		case KeyCode.KEYCODE_EDIT_DEL:
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			break;
		default:
			// in select mode the cursor moves extend the selection, with Shift held
			boolean select = Engine.getInst().getSelect();
			if (select) ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
			sendDownUpKeyEvents(keyCode);
			if (select) ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
		}
	}
}
