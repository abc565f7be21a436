/*
 * Tests KeyboardLanguages.load(), which sets static bit masks from ro.bidi system properties and
 * then from saved lang_ preferences. Each language is one bit, twelve in all, so 0xFFF means every
 * language. reset() clears the private mLoaded flag by reflection and zeroes the masks, so load()
 * runs again; other test classes call it before starting their screens.
 */
package cit.mobidiv.input.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLanguagesTest {

	/**
	 * load() sets the masks up once a process, and the process outlives a test: start afresh.
	 */
	static void reset() throws Exception {
		Field loaded = KeyboardLanguages.class.getDeclaredField("mLoaded");
		loaded.setAccessible(true);
		// A static field, so the object argument is null.
		loaded.set(null, false);
		KeyboardLanguages.KEYBOARD_LANGS = 0;
		KeyboardLanguages.KEYBOARD_AVAILABLE_LANGS = 0;
		KeyboardLanguages.HW_KEYBOARD_TOGGLE_ID = 0;
	}

	private static boolean has(int mask, int code) {
		return (mask & code) != 0;
	}

	@Test
	public void loadAppliesPropertiesThenSavedSettings() throws Exception {
		reset();
		// Off takes Arabic out of the keyboard's languages, Available and Default offer a
		// language, and the kcm file name sets HW_KEYBOARD_TOGGLE_ID.
		ShadowSystemProperties.override("ro.bidi.Arabic", "off");
		ShadowSystemProperties.override("ro.bidi.Russian", "Available");
		ShadowSystemProperties.override("ro.bidi.German", "available");
		ShadowSystemProperties.override("ro.bidi.Hebrew", "Default_IL");
		ShadowSystemProperties.override("ro.bidi.Turkish", "default");
		ShadowSystemProperties.override("ro.secondary.keypad.kcmfilename", "qwerty_turkish.kcm");
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("lang_ar", true).putBoolean("lang_de", false).putBoolean("lang_fr", true).commit();

		KeyboardLanguages.getInstance(context).load();

		int langs = KeyboardLanguages.KEYBOARD_LANGS;
		int available = KeyboardLanguages.KEYBOARD_AVAILABLE_LANGS;
		assertEquals(0xFFF & ~KeyboardLanguages.AR_LANG_CODE, langs);
		// off wins over a saved tick; a saved untick wins over Available
		assertTrue(!has(available, KeyboardLanguages.AR_LANG_CODE) && !has(available, KeyboardLanguages.DE_LANG_CODE));
		assertTrue(has(available, KeyboardLanguages.RU_LANG_CODE) && has(available, KeyboardLanguages.FR_LANG_CODE));
		// only the first Default in the table counts
		assertTrue(has(available, KeyboardLanguages.HE_LANG_CODE) && !has(available, KeyboardLanguages.TR_LANG_CODE));
		assertEquals(7, KeyboardLanguages.TEXT_MODE_FROM_LOCALE);
		assertEquals(13, KeyboardLanguages.HW_KEYBOARD_TOGGLE_ID);
	}

	@Test
	public void loadWithoutPropertiesOffersEnglishOnly() throws Exception {
		reset();
		// Set beforehand to show that load() overwrites it, since reset() leaves this field alone.
		KeyboardLanguages.TEXT_MODE_FROM_LOCALE = 3;
		KeyboardLanguages.getInstance(RuntimeEnvironment.getApplication()).load();

		assertEquals(0xFFF, KeyboardLanguages.KEYBOARD_LANGS);
		assertEquals(KeyboardLanguages.EN_LANG_CODE, KeyboardLanguages.KEYBOARD_AVAILABLE_LANGS);
		assertEquals(0, KeyboardLanguages.TEXT_MODE_FROM_LOCALE);
		assertEquals(0, KeyboardLanguages.HW_KEYBOARD_TOGGLE_ID);
	}
}
