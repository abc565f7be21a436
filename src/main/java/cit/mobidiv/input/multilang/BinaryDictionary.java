/*
 * Wraps a native dictionary engine behind the Dictionary interface. The constructor opens the
 * engine from an asset named by a string resource and keeps the returned handle. Every lookup
 * passes that handle, plus preallocated buffers, to a native method. getWords packs the composer's
 * per-position key alternatives into a flat array and turns the zero-terminated words written back
 * into callback calls. getChars fills a prediction buffer that callers later read through
 * getPredictedChars. The handle stays usable until close.
 */
package cit.mobidiv.input.multilang;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;

/**
 * Implements a static, compacted, binary dictionary of standard words.
 */
public class BinaryDictionary extends Dictionary {

	public static final int MAX_WORD_LENGTH = 48;
	private static final int MAX_ALTERNATIVES = 16;
	private static final int MAX_WORDS = 16;
	private static final int TYPED_LETTER_MULTIPLIER = 2;
	
	/* Space for accessing characters in words (both input & output) when using JNI */
	private int [] mInputCodes = new int [MAX_WORD_LENGTH * MAX_ALTERNATIVES];
	/**
	 * Holds one slot per typed position with only that position's first alternative; -1 marks
	 * unused slots.
	 */
	private int [] mInputChars = new int [MAX_ALTERNATIVES];
	private char [] mOutputChars = new char [MAX_WORDS * MAX_WORD_LENGTH];
	/*Array for allocating predicted characters */
	char [] mOutputPredictions = new char [MAX_WORD_LENGTH];
	private int [] mFrequencies = new int [MAX_WORDS];
	
	/**
	 * Native handle; 0 means no dictionary is open, both when the constructor got resId 0 and
	 * after close.
	 */
	private  int mDict_id; 
	
	/**
	 * Create a dictionary from a raw resource file
	 * @param res the resources used to resolve the dictionary asset name
	 * @param resId the resource containing the raw binary dictionary
	 */
	public BinaryDictionary(Resources res, int resId) {
		super();
		
		if (resId != 0)	loadDictionary(res, resId);
		
	}

	
	private final void loadDictionary(Resources res, int resId) {
		AssetManager am = res.getAssets();
		String fileName = res.getString(resId);
		
		mDict_id = openNative(am,fileName,2,2);
			
	}
	
	public void getChars(WordComposer codes, WordCallback callback){
		
		int codesSize = codes.size();
		
		Arrays.fill(mInputChars, -1);
		for (int i = 0; i < codesSize; i++) {
			int[] alternatives = codes.getCodesAt(i);
			if (alternatives == null) return;
			if (i < mInputChars.length) mInputChars[i] = alternatives[0];
		}
		
			
		// This buffer is cleared only after every position had alternatives, so an early return
		// above leaves the previous predictions in place.
		Arrays.fill(mOutputPredictions, (char) 0); 
		getSuggestionsCharsNative(mDict_id,mInputChars,codesSize,mOutputPredictions,MAX_WORD_LENGTH,MobidivIME.isUnicode);
		
	}
	
	@Override
	public void getWords(final WordComposer codes, final WordCallback callback) {
		mWordCallback = callback;
		final int codesSize = codes.size();
		// Wont deal with really long words
		if (codesSize > MAX_WORD_LENGTH - 1) return;
		
		// Position i's alternatives occupy slots i*16 to i*16+15, and unfilled slots stay -1. For
		// example, the third letter starts at index 32, and any alternatives past the sixteenth
		// are dropped.
		Arrays.fill(mInputCodes, -1);
		for (int i = 0; i < codesSize; i++) {
			int[] alternatives = codes.getCodesAt(i);
			if(alternatives == null) return;
			System.arraycopy(alternatives, 0, mInputCodes, i * MAX_ALTERNATIVES, 
					Math.min(alternatives.length, MAX_ALTERNATIVES));
		}
		
			
		Arrays.fill(mOutputChars, (char) 0);
		// Returns the number of suggested words
		int count = getSuggestionsNative(mDict_id, mInputCodes, codesSize, mOutputChars,
				mFrequencies, MAX_WORD_LENGTH, MAX_WORDS, MAX_ALTERNATIVES, MobidivIME.isUnicode);
	
		// Word j is read from offset j*48 up to its first zero char; the loop stops at the first
		// frequency below 1.
		for (int j = 0; j < count; j++) {
			if (mFrequencies[j] < 1) break;
			int start = j * MAX_WORD_LENGTH;
			int len = 0;
			while(mOutputChars[start + len] != 0) len++;
			if (len > 0) {
				callback.addWord(mOutputChars, start, len, mFrequencies[j]);
			}
		}
		
	}
	
	@Override
	public boolean isValidWord(CharSequence word) {
		
		if (word == null) return false;
		
		// Lowercases with the default locale before the native lookup.
		char [] chars = word.toString().toLowerCase().toCharArray();
		return isValidWordNative(mDict_id, chars, chars.length);
	}

	
	public synchronized void close() {
		// The handle check makes repeated calls, including the one from finalize, do nothing after
		// the first.
		if (mDict_id != 0) {
			closeNative(mDict_id);
			mDict_id = 0;
		}
	}
	
	public  char[] getPredictedChars(){
		return mOutputPredictions;
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	private WordCallback mWordCallback;
	
	private native int openNative(AssetManager am, String sourcePath, int typedLetterMultiplier, int maxWordLength);
	private native void closeNative(int dict);
	private native int getSuggestionsNative(int dict, int [] inputOptions, int inputSize, char[] outputAddress,
			int[] frequencies, int maxWordLength, int maxWords, int maxAlternatives, boolean isUnicode);
	private native boolean isValidWordNative(int dict, char[] word, int wordLength);
	private native void setParamsNative(int dict, int index);
	private native int getSuggestionsCharsNative(int dict, int [] inputOptions, int inputSize, char[] outputAddress,
			int maxWordLength, boolean isUnicode);
	public static native String getSystemProperty(String prop);
	
	static {
	       // If the library is missing the error is only logged, so the class still loads but any
	       // later native call throws UnsatisfiedLinkError.
	       try {
	    	   System.load(KeyboardLanguages.FILES_DIR + "/libjni_mobidivime.so");
	       } catch (UnsatisfiedLinkError ule) {
	           Log.e("MobidivIME:BinaryDictionary", "Could not load native library libjni_mobidivime");
	       }
	  }

}
