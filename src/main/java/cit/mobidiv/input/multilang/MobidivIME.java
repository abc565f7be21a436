package cit.mobidiv.input.multilang;

import android.inputmethodservice.InputMethodService;

/**
 * The input method service of Mobidiv.
 */
public class MobidivIME extends InputMethodService {

	/** false: the dictionaries compare ASCII letters without case. */
	public static boolean isUnicode = false;
	private static boolean mLoadSettings = false;

	/**
	 * Makes the keyboard reload on its next start, after the settings changed.
	 */
	public static void setLoadSettings(boolean load) {
		mLoadSettings = load;
	}

	public static String getDictPackageName(String dictName) {
		return "cit.mobidiv.input.multilang." + dictName + "dictionary";
	}
}
