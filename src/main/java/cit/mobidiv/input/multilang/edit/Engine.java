/*
 * Engine is a process-wide singleton: Initialize creates it and getInst returns it, or null before
 * that call. input passes only edit-range key codes to inputEditKey, which mostly forwards key
 * clicks to every registered listener and tracks a selection-mode flag. Home and End instead read
 * up to 100 characters around the cursor through the current InputConnection. They move the caret
 * there directly, using the selection end stored in the shared EditorMode. The static helpers
 * scale layout sizes, padding and button text to the real screen in pixels, using a base of 240 or
 * 320.
 */
package cit.mobidiv.input.multilang.edit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.Button;

import cit.mobidiv.input.multilang.MobidivIME;

import java.util.ArrayList;

public class Engine {
	Context mMobidivIME;
	/**
	 * Assigned by Initialize; getInst returns null until then.
	 */
	static Engine sInst;
	ArrayList<IInputCompleteListener> mInputCompleteListeners;
	/**
	 * True while selection mode is on. SELECT toggles it, DONE clears it and SELECTALL sets it,
	 * and while it is set Home and End leave the caret alone.
	 */
	boolean isSelect;
	private EditorMode editorMode;

	public Engine(Context mobidivIME) {
		mMobidivIME = mobidivIME;
		mInputCompleteListeners = new ArrayList<IInputCompleteListener>();
		isSelect = false;
		editorMode = new EditorMode();
	}

	public static void Initialize(Context mobidivIME) {
		sInst = new Engine(mobidivIME);
	}

	public static Engine getInst() {
		return sInst;
	}

	public Context getContext() {
		return mMobidivIME;
	}

	/**
	 * Scales from a base of 320 rows, or 240 in landscape, to the screen height. For example, 40
	 * on a portrait screen 1280 pixels high gives 40*1280/320 = 160. Negative values such as the
	 * layout constants pass through, and integer division truncates after multiplying.
	 */
	public static int getAdjustedHeightValue(Resources resource, int height) {
		Configuration config = resource.getConfiguration();
		int unit = 320;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			unit = 240;
		}
		int newHeight = height;
		if (height >= 0) {
			DisplayMetrics metrics = resource.getDisplayMetrics();
			newHeight = height * metrics.heightPixels / unit;
		}
		return newHeight;
	}

	/**
	 * Children are scaled before the view itself. Width and horizontal padding scale with screen
	 * width, height by ratio (MATCH_PARENT and WRAP_CONTENT stay), and vertical padding stays as it is.
	 */
	public static void AdjustAboutMetrics(View v, float ratio) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		Context context = v.getContext();
		Resources resource = context.getResources();
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				View next = vg.getChildAt(i);
				AdjustAboutMetrics(next, ratio);
			}
		}
		if (lp != null) {
			lp.width = getAdjustedWidthValue(resource, lp.width);
			lp.height = lp.height >= 0 ? (int) (lp.height * ratio) : lp.height;
			// Setting the params back makes the view lay out again with the changed values.
			v.setLayoutParams(lp);
		}
		int left = v.getPaddingLeft();
		left = getAdjustedWidthValue(resource, left);
		int top = v.getPaddingTop();
		int right = v.getPaddingRight();
		right = getAdjustedWidthValue(resource, right);
		int bottom = v.getPaddingBottom();
		v.setPadding(left, top, right, bottom);
		// getTextSize returns pixels, so the scaled value is set back in COMPLEX_UNIT_PX to avoid
		// converting for density a second time.
		if (v instanceof Button) {
			Button b = (Button) v;
			float textSize = b.getTextSize();
			textSize = getAdjustedTextsizeValue(resource, textSize);
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Scales from a 240-pixel base width in every orientation. For example, 10 on a screen 720
	 * pixels wide gives 10*720/240 = 30. Negative inputs come back unchanged.
	 */
	public static int getAdjustedWidthValue(Resources resource, int width) {
		int unit = 240;

		int newWidth = width;

		if (width >= 0) {
			DisplayMetrics metrics = resource.getDisplayMetrics();
			newWidth = width * metrics.widthPixels / unit;
		}
		return newWidth;
	}
	
	/**
	 * Uses the screen width with a base of 240, or 320 in landscape, the reverse of the height
	 * helper. For example, 20 px at width 1080 in portrait gives 20*1080/240 = 90.
	 */
	public static float getAdjustedTextsizeValue(Resources resource, float textSize) {
		Configuration config = resource.getConfiguration();
		int unit = 240;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			unit = 320;
		}
		float newTextSize = textSize;

		if (textSize >= 0.0f) {
			DisplayMetrics metrics = resource.getDisplayMetrics();
			newTextSize = textSize * metrics.widthPixels / unit;
		}
		return newTextSize;
	}

	/**
	 * Codes outside [KEYCODE_EDIT_KEY_BEGIN, KEYCODE_EDIT_KEY_END) are ignored, but the method
	 * still returns true.
	 */
	public boolean input(InputKey key) {
		int inputCode = key.getCode();
		if (inputCode >= KeyCode.KEYCODE_EDIT_KEY_BEGIN && inputCode < KeyCode.KEYCODE_EDIT_KEY_END) {
			return inputEditKey(inputCode);
		}
		return true;
	}

	private boolean inputEditKey(int code) {
		switch (code) {
		case KeyCode.KEYCODE_EDIT_RIGHT: {
			toClientKeyClick(KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		}
		case KeyCode.KEYCODE_EDIT_LEFT: {
			toClientKeyClick(KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		}
		case KeyCode.KEYCODE_EDIT_UP: {
			toClientKeyClick(KeyEvent.KEYCODE_DPAD_UP);
			break;
		}
		case KeyCode.KEYCODE_EDIT_DOWN: {
			toClientKeyClick(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		}
		case KeyCode.KEYCODE_EDIT_SELECT: {
			// A second press sends DONE instead of SELECT and leaves selection mode.
			if (isSelect == true) {
				toClientKeyClick(KeyCode.KEYCODE_EDIT_DONE);
				isSelect = false;
			} else {
				toClientKeyClick(KeyCode.KEYCODE_EDIT_SELECT);
				isSelect = true;
			}
			break;
		}
		case KeyCode.KEYCODE_EDIT_COPY:
		case KeyCode.KEYCODE_EDIT_CUT:
		case KeyCode.KEYCODE_EDIT_PASTE: {
			toClientKeyClick(code);
			break;
		}
		case KeyCode.KEYCODE_EDIT_DEL: {
			toClientKeyClick(code);
			break;
		}
		case KeyCode.KEYCODE_EDIT_PDOWN: {
			// Page moves are five single arrow presses, not real paging.
			for (int c = 0; c < 5; c++) {
				toClientKeyClick(KeyEvent.KEYCODE_DPAD_DOWN);
			}
			break;
		}
		case KeyCode.KEYCODE_EDIT_PUP: {
			for (int c = 0; c < 5; c++) {
				toClientKeyClick(KeyEvent.KEYCODE_DPAD_UP);
			}
			break;
		}
		case KeyCode.KEYCODE_EDIT_DONE: {
			// DONE is forwarded only while selecting, so outside selection it sends nothing.
			if (isSelect == true) {
				toClientKeyClick(KeyCode.KEYCODE_EDIT_DONE);
				isSelect = false;
			}
			break;
		}

		case KeyCode.KEYCODE_EDIT_HOME: {
			// Move the caret to the start of the current line
			EditorMode mode = getEditorMode();
			
			MobidivIME context = (MobidivIME) getContext();
			InputConnection ic = context.getCurrentInputConnection();
			
			// The stored selection end serves as the caret offset, so it is -1 unless updateMode
			// has run.
			int end = mode.selEnd;
							
			CharSequence before = ic != null ? ic.getTextBeforeCursor(100, 0) : null;
			if (before != null) {
				int blen = before.length();
				if (blen >= 1) {
					int c = 0;
					// Counts characters back to the previous newline, looking at most 100
					// characters back. For example, if the text before the cursor ends in
					// "ab\ncd", c is 2, so a caret at 10 moves to 8.
					for (int i = blen - 1; i >= 0; i--) {
						if (before.charAt(i) == '\n') {
							break;
						}
						c++;
					}
					
					// A target below zero is clamped to the start of the text.
					if(!isSelect)
						if ((end - c) < 0) {
							ic.setSelection(0, 0);
						} else {
							ic.setSelection(end - c, end - c);
						}
				}
			}
		}
			break;

		case KeyCode.KEYCODE_EDIT_END: {
			// Move the caret to the end of the current line
			MobidivIME context = (MobidivIME) getContext();
			InputConnection ic = context.getCurrentInputConnection();
			if(ic != null) {
				EditorMode mode = getEditorMode();
				
				int end = mode.selEnd;
	
				// Counts forward to the next newline, or to all characters read if none appears.
				// For example, "xy\n" after a caret at 5 gives c = 2, so the caret moves to 7.
				CharSequence after = ic.getTextAfterCursor(100, 0);
				if (after != null) {
					int alen = after.length();
					if (alen > 0) {
						int c = 0;
						for (int i = 0; i < alen; i++) {
							if (after.charAt(i) == '\n') {
								break;
							}
							c++;
						}
	
						if (!isSelect && (end + c) >= 0) {
							ic.setSelection(end + c, end + c);
						}
					}
				}
			}
		}
		break;
		case KeyCode.KEYCODE_EDIT_SELECTALL: {
			toClientKeyClick(KeyCode.KEYCODE_EDIT_SELECTALL);
			isSelect = true;
		}
		break;
		}

		return true;
	}

	/**
	 * Calls each listener in the order added, with flag 0. Codes are a mix of Android KeyEvent
	 * codes and this package's edit codes.
	 */
	public void toClientKeyClick(int code) {
		for (int i = 0; i < mInputCompleteListeners.size(); i++) {
			mInputCompleteListeners.get(i).onKeyClick(code, 0);
		}
	}

	public void addInputCompleteListener(IInputCompleteListener listener) {
		mInputCompleteListeners.add(listener);
	}

	public boolean getSelect() {
		return isSelect;
	}

	public EditorMode getEditorMode() {
		return editorMode;
	}

	/**
	 * Receives the key codes forwarded by toClientKeyClick.
	 */
	public interface IInputCompleteListener {
		void onInputString(String inputString, int flag);

		void onKeyClick(int keyCode, int flag);
	}

}
