/*
 * Keeps the word being composed twice over: for each letter an int array of codes in mCodes, and
 * the primary letters in mTypedWord. add, deleteLast and reset change both together, so size() is
 * also the typed word's length.
 */
package cit.mobidiv.input.multilang;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The word being typed: for each letter the typed code first, then the codes of the keys near it.
 */
public class WordComposer {

	private final ArrayList<int[]> mCodes = new ArrayList<int[]>();
	private final StringBuilder mTypedWord = new StringBuilder();

	/**
	 * Adds a letter. codes are the nearby keys' codes as the KeyboardView gives them, ended by -1;
	 * the primary code is put first.
	 */
	public void add(int primaryCode, int[] codes) {
		int n = 0;
		int[] alternatives = new int[(codes == null ? 0 : codes.length) + 1];
		alternatives[n++] = primaryCode;
		for (int i = 0; codes != null && i < codes.length && codes[i] != -1; i++) {
			// A nearby code equal to the primary is skipped and -1 ends the list: ('b',
			// {'j','b',-1,-1}) gives {'b','j'}.
			if (codes[i] != primaryCode) alternatives[n++] = codes[i];
		}
		mCodes.add(Arrays.copyOf(alternatives, n));
		mTypedWord.append((char) primaryCode);
	}

	public void deleteLast() {
		if (mCodes.size() > 0) {
			mCodes.remove(mCodes.size() - 1);
			mTypedWord.deleteCharAt(mTypedWord.length() - 1);
		}
	}

	public void reset() {
		mCodes.clear();
		mTypedWord.setLength(0);
	}

	public int size() {
		return mCodes.size();
	}

	public int[] getCodesAt(int index) {
		return mCodes.get(index);
	}

	public String getTypedWord() {
		return mTypedWord.toString();
	}
}
