/*
 * Shows the keyboard settings screen from the prefs XML. It uses the shared KeyboardLanguages
 * instance to hide language checkboxes not in KEYBOARD_LANGS and to set the remaining ones from
 * KEYBOARD_AVAILABLE_LANGS. One preference opens DictDownload. On pause it sets MobidivIME's
 * reload flag and reapplies the language configuration from the saved preferences.
 */
package cit.mobidiv.input.multilang;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class IMESettings extends PreferenceActivity {
	
	private Preference mDictDownloadScreen;
	private Preference mDictionaryMarket;
	private KeyboardLanguages mLanguages;
	
	@Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mLanguages = KeyboardLanguages.getInstance(this);
        mLanguages.load();
        addPreferencesFromResource(R.xml.prefs);
        PreferenceScreen langs_screen = (PreferenceScreen)findPreference("langs_screen");
        
        // Everything below depends on the language screen being present in the inflated XML;
        // without it, only the plain preferences are shown.
        if(langs_screen != null) {
        	
        	Preference pref = findPreference("prefs_version");
        	if(pref != null) {
        		String versionName = "2.0.0";
        		try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					versionName = pInfo.versionName;
				} catch (NameNotFoundException e) {}
        		// The title falls back to "2.0.0" if the package lookup fails.
        		pref.setTitle(versionName);
        	}
        	
        	for (int i=0; i<mLanguages.length(); i++) {
        		Language lang = mLanguages.get(i);
        		if ((KeyboardLanguages.KEYBOARD_LANGS & lang.getCode()) == 0) {
        			langs_screen.removePreference(findPreference(lang.getPref()));
        		}	
        	}
        	setCheckedSettings();
        	mDictDownloadScreen = findPreference("dict_download_screen");
        	
        	mDictDownloadScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        			
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent dictDownload = new Intent(IMESettings.this, DictDownload.class);
					startActivity(dictDownload);
					// Returning false leaves the default click handling in place.
					return false;
				}
			});
        }
    }
	
	private void setCheckedSettings() {
		for (int i=0; i<mLanguages.length(); i++) {
			Language lang = mLanguages.get(i);
			String pref = lang.getPref();
			int code = lang.getCode();
			// Languages without a preference key are skipped. Available languages are checked,
			// others in KEYBOARD_LANGS are unchecked, and any other language keeps its stored
			// value.
			if (pref != null && !pref.equals("")) {
				
				if ((KeyboardLanguages.KEYBOARD_AVAILABLE_LANGS & code) != 0) {
					((CheckBoxPreference) findPreference(pref)).setChecked(true);
					
				} else if ((KeyboardLanguages.KEYBOARD_LANGS & code) != 0){
					((CheckBoxPreference) findPreference(pref)).setChecked(false);
				} 
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Runs every time the screen leaves the foreground, so checkbox changes made here are
		// applied without restarting.
		MobidivIME.setLoadSettings(true);
		mLanguages.configureLanguagesFromSettings();
		super.onPause();
	}
}
