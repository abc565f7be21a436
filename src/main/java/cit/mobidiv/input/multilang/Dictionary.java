/*
 * Defines a source of words: getWords reports suggestions for a WordComposer through the
 * WordCallback, one call per word, and isValidWord checks a whole word.
 */
package cit.mobidiv.input.multilang;

/**
 * A source of words: suggestions for what is being typed, and a check of whole words.
 */
public abstract class Dictionary {

	/**
	 * Receives the suggested words, best first.
	 */
	public interface WordCallback {
		void addWord(char[] word, int wordOffset, int wordLength, int frequency);
	}

	public abstract void getWords(WordComposer composer, WordCallback callback);

	public abstract boolean isValidWord(CharSequence word);
}
