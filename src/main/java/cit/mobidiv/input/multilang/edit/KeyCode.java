/*
 * Defines the edit-key codes as offsets from one base value. Engine.input treats every code from
 * the base up to, but not including, KEYCODE_EDIT_KEY_END as an edit key.
 */
package cit.mobidiv.input.multilang.edit;

public class KeyCode {
    /**
     * Every edit code derives from this base, so changing it shifts the whole range together.
     */
    public static final int KEYCODE_EDIT_KEY_BEGIN = 65601;
	public static final int KEYCODE_EDIT_COPY = KEYCODE_EDIT_KEY_BEGIN;
	public static final int KEYCODE_EDIT_PASTE = KEYCODE_EDIT_KEY_BEGIN + 1;
	public static final int KEYCODE_EDIT_CUT = KEYCODE_EDIT_KEY_BEGIN + 2;

	public static final int KEYCODE_EDIT_UP = KEYCODE_EDIT_KEY_BEGIN + 3;
	public static final int KEYCODE_EDIT_DOWN = KEYCODE_EDIT_KEY_BEGIN + 4;
	public static final int KEYCODE_EDIT_LEFT = KEYCODE_EDIT_KEY_BEGIN + 5;
	public static final int KEYCODE_EDIT_RIGHT = KEYCODE_EDIT_KEY_BEGIN + 6;

	public static final int KEYCODE_EDIT_PDOWN = KEYCODE_EDIT_KEY_BEGIN + 7;
	public static final int KEYCODE_EDIT_PUP = KEYCODE_EDIT_KEY_BEGIN + 8;
	
	public static final int KEYCODE_EDIT_HOME = KEYCODE_EDIT_KEY_BEGIN + 9;
	public static final int KEYCODE_EDIT_END = KEYCODE_EDIT_KEY_BEGIN + 10;

	public static final int KEYCODE_EDIT_SELECT = KEYCODE_EDIT_KEY_BEGIN + 11;
	/**
	 * This is offset 19, which leaves offsets 14 to 18 unassigned. KEYCODE_EDIT_KEY_END is one
	 * past it.
	 */
	public static final int KEYCODE_EDIT_DONE = KEYCODE_EDIT_KEY_BEGIN + 19;
	public static final int KEYCODE_EDIT_DEL = KEYCODE_EDIT_KEY_BEGIN + 12;
	public static final int KEYCODE_EDIT_SELECTALL = KEYCODE_EDIT_KEY_BEGIN + 13;
	/**
	 * Codes at the free offsets 14 to 18 still fall inside this range and reach Engine's switch,
	 * where no case matches them and nothing is sent.
	 */
	public static final int KEYCODE_EDIT_KEY_END = KEYCODE_EDIT_DONE + 1;
}
