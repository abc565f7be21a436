/*
 * Runs BinaryDictionary on the app's raw dictionaries under Robolectric, taking suggestions
 * through a WordCallback that appends to one shared list. The setup runs KeyboardLanguages.load()
 * before each test opens its dictionaries. suggest clears the list before each query and returns a
 * copy, so the results of earlier calls stay as they were.
 */
package cit.mobidiv.input.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BinaryDictionaryTest {

	private final List<String> words = new ArrayList<String>();
	private final Dictionary.WordCallback collect = (word, offset, length, frequency) ->
			words.add(new String(word, offset, length));
	private Resources res;

	@Before
	public void loadNativeLibrary() {
		Context context = RuntimeEnvironment.getApplication();
		KeyboardLanguages.getInstance(context).load();
		res = context.getResources();
	}

	private static WordComposer typed(String letters) {
		WordComposer word = new WordComposer();
		// No nearby codes, so each letter stands only for itself.
		for (int i = 0; i < letters.length(); i++) word.add(letters.charAt(i), null);
		return word;
	}

	private List<String> suggest(BinaryDictionary dict, WordComposer word) {
		words.clear();
		dict.getWords(word, collect);
		return new ArrayList<String>(words);
	}

	@Test
	public void suggestsWordsBestFirst() {
		BinaryDictionary english = new BinaryDictionary(res, R.raw.english);

		// A capital H still finds the lowercase words, in the dictionary's order.
		assertEquals(Arrays.asList("here", "help", "hello", "held", "hell", "helmet"), suggest(english, typed("He")));
		// b typed, j near it: same frequency, the typed letter wins
		WordComposer nearby = new WordComposer();
		nearby.add('b', new int[] { 'j', 'b', -1, -1 });
		nearby.add('e', null);
		nearby.add('l', null);
		assertEquals(Arrays.asList("belly", "jelly"), suggest(english, nearby));
		// A word of MAX_WORD_LENGTH letters gets no suggestions.
		char[] tooLong = new char[BinaryDictionary.MAX_WORD_LENGTH];
		Arrays.fill(tooLong, 'a');
		assertEquals(0, suggest(english, typed(new String(tooLong))).size());
	}

	@Test
	public void checksWholeWordsAndFollowingLetters() {
		BinaryDictionary english = new BinaryDictionary(res, R.raw.english);

		assertTrue(english.isValidWord("hello") && english.isValidWord("HELLO"));
		// A prefix of a word, a misspelling and null all fail the check.
		assertFalse(english.isValidWord("helo") || english.isValidWord("hel") || english.isValidWord(null));
		english.getChars(typed("th"), collect);
		// getChars gathers the letters that can follow "th"; they are compared after trim.
		assertEquals("eai", new String(english.getPredictedChars()).trim());
	}

	@Test
	public void dictionariesInOtherScriptsCloseAndFailure() {
		BinaryDictionary arabic = new BinaryDictionary(res, R.raw.arabic);
		BinaryDictionary turkish = new BinaryDictionary(res, R.raw.turkish);

		assertEquals(Arrays.asList("كتاب", "كتب", "كتابة"), suggest(arabic, typed("كت")));
		arabic.close();
		// Once closed, the dictionary gives nothing, and the call does not throw.
		assertEquals(0, suggest(arabic, typed("كت")).size());
		assertEquals(Arrays.asList("merhaba", "mektup", "memleket"), suggest(turkish, typed("me")));
		assertTrue(turkish.isValidWord("Teşekkür"));
		// a resource that is no dictionary file opens nothing
		BinaryDictionary none = new BinaryDictionary(res, R.string.english);
		assertTrue(suggest(none, typed("en")).isEmpty() && !none.isValidWord("english"));
	}
}
