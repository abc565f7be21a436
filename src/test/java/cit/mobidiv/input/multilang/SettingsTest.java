/*
 * Robolectric tests for the settings screen and the About screen. The first builds IMESettings,
 * checks its language list and version title, clicks the Italian entry and expects its bit in the
 * language mask after pausing, then checks that two entries launch DictDownload and About. The
 * second checks the About screen's version and build text.
 */
package cit.mobidiv.input.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsListCarriedLanguagesAndApplyTicks() throws Exception {
		KeyboardLanguagesTest.reset();
		// Set before the activity is built; the test then expects no lang_gr entry among the ten
		// languages.
		ShadowSystemProperties.override("ro.bidi.Greek", "off");
		ActivityController<IMESettings> controller = Robolectric.buildActivity(IMESettings.class).setup();
		IMESettings settings = controller.get();

		PreferenceGroup langs = (PreferenceGroup) settings.findPreference("langs_screen");
		assertEquals(10, langs.getPreferenceCount());
		assertNull(settings.findPreference("lang_gr"));
		assertEquals("2.0.0", settings.findPreference("prefs_version").getTitle());

		// The mask is checked only after pause, so the test relies on what the activity does when
		// paused, not on the click alone.
		settings.findPreference("lang_it").performClick(settings.getPreferenceScreen());
		controller.pause();
		// A nonzero AND means the IT_LANG_CODE bit is set in the mask.
		assertTrue((KeyboardLanguages.KEYBOARD_AVAILABLE_LANGS & KeyboardLanguages.IT_LANG_CODE) != 0);

		settings.findPreference("dict_download_screen").performClick(settings.getPreferenceScreen());
		assertEquals(DictDownload.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Picks the About entry by position, so reordering the top-level screen breaks this test.
		Preference about = settings.getPreferenceScreen().getPreference(3);
		about.performClick(settings.getPreferenceScreen());
		assertEquals(About.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndBuild() {
		About about = Robolectric.buildActivity(About.class).setup().get();

		assertEquals("Version 2.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals("Build 0", ((TextView) about.findViewById(R.id.build)).getText().toString());
	}
}
