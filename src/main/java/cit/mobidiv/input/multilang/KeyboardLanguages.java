/*
 * Builds a single shared table of twelve keyboard languages and derives static bitmasks from it
 * that say which languages the keyboard shows and which are switched on. load runs the setup once
 * per process. It enables every language, switches some on or off from system properties, picks a
 * default and a hardware-keypad language, then applies stored preferences and flags dictionaries.
 * Before that setup, each call to load also copies a native library from the assets into the app's
 * files directory. getInstance must be called first, because the constructor fills the static
 * table and the field initializers read the static context.
 */
package cit.mobidiv.input.multilang;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class KeyboardLanguages {
		
	/**
	 * Each code is a distinct single bit, so a set of languages is held as an int bitmask; FA
	 * takes 0x800 while SV and TR take the bits below it, so bit order differs from declaration
	 * order.
	 */
	public static final int EN_LANG_CODE = 0x01;
	public static final int AR_LANG_CODE = 0x02;
	public static final int RU_LANG_CODE = 0X04;
	public static final int GR_LANG_CODE = 0x08;
	public static final int HE_LANG_CODE = 0x10;
	public static final int FR_LANG_CODE = 0x20;
	public static final int DE_LANG_CODE = 0x40;
	public static final int SP_LANG_CODE = 0x80;
	public static final int IT_LANG_CODE = 0x100;
	public static final int FA_LANG_CODE = 0x800;
	public static final int SV_LANG_CODE = 0x200;
	public static final int TR_LANG_CODE = 0x400;
	
	/**
	 * Id of the first language whose system property starts with "Default", set by
	 * getTextModeFromLocale; it is 0, the English entry's id, when none does.
	 */
	public static int TEXT_MODE_FROM_LOCALE;
	
	/**
	 * Absolute path of the app's private files directory, filled in by checkJniLib when a context
	 * is present.
	 */
	public static String FILES_DIR = "";
	/**
	 * Bitmask of languages the keyboard shows at all; LatinKeyboard hides the switch key of any
	 * language whose bit is clear here.
	 */
	public static int KEYBOARD_LANGS = 0x0;
	/**
	 * Bitmask of languages switched on, built from system properties and then overridden by stored
	 * preferences.
	 */
	public static int KEYBOARD_AVAILABLE_LANGS = 0x0;
	/**
	 * Id of the language matched from the hardware keypad's key-character-map name; it stays 0
	 * when no known name matches.
	 */
	public static int HW_KEYBOARD_TOGGLE_ID = 0;

	/**
	 * Static, so the setup guarded in load runs once per process however often load or getInstance
	 * is called.
	 */
	private static boolean mLoaded = false;

	/**
	 * These initializers read the static mContext, which getInstance assigns before it calls the
	 * constructor.
	 */
	private String AR_LANG_NAME = mContext.getResources().getString(R.string.arabic);
	private String EN_LANG_NAME = mContext.getResources().getString(R.string.english);
	private String FR_LANG_NAME = mContext.getResources().getString(R.string.french);
	private String DE_LANG_NAME = mContext.getResources().getString(R.string.german);
	private String GR_LANG_NAME = mContext.getResources().getString(R.string.greek);
	private String HE_LANG_NAME = mContext.getResources().getString(R.string.hebrew);
	private String IT_LANG_NAME = mContext.getResources().getString(R.string.italian);
	private String FA_LANG_NAME = mContext.getResources().getString(R.string.farsi);
	private String RU_LANG_NAME = mContext.getResources().getString(R.string.russian);
	private String SP_LANG_NAME = mContext.getResources().getString(R.string.spanish);
	private String SV_LANG_NAME = mContext.getResources().getString(R.string.swedish);
	private String TR_LANG_NAME = mContext.getResources().getString(R.string.turkish);
	
	private static final String PREF_LANG_AR = "lang_ar";
	private static final String PREF_LANG_FR = "lang_fr";
	private static final String PREF_LANG_DE = "lang_de";
	private static final String PREF_LANG_ES = "lang_es";
	private static final String PREF_LANG_GR = "lang_gr";
	private static final String PREF_LANG_HE = "lang_he";
	private static final String PREF_LANG_IT = "lang_it";
	private static final String PREF_LANG_PR = "lang_pr";
	private static final String PREF_LANG_RU = "lang_ru";
	private static final String PREF_LANG_SV = "lang_sv";
	private static final String PREF_LANG_TR = "lang_tr";
	
	private static Language[] allLanguages;

	private static final String HW_KEYBOARD_PROP = "ro.secondary.keypad.kcmfilename";
	
	private static Context mContext;
	
	private static KeyboardLanguages instance;

	private KeyboardLanguages() {
		// Each entry pairs a bit code with the id used as text mode, the system property that
		// marks it available, default or off, its dictionary name and its preference key; English
		// has an empty key, so settings leave it alone.
		allLanguages = new Language[] {
				new Language(EN_LANG_CODE,  0, "ro.bidi.English", "English", ""),
				new Language(AR_LANG_CODE,  3, "ro.bidi.Arabic", "Arabic", PREF_LANG_AR),
				new Language(FR_LANG_CODE,  4, "ro.bidi.French", "French", PREF_LANG_FR),
				new Language(DE_LANG_CODE,  5, "ro.bidi.German", "German", PREF_LANG_DE),
				new Language(GR_LANG_CODE,  6, "ro.bidi.Greek", "Greek", PREF_LANG_GR),
				new Language(HE_LANG_CODE,  7, "ro.bidi.Hebrew", "Hebrew", PREF_LANG_HE),
				new Language(IT_LANG_CODE,  8, "ro.bidi.Italian", "Italian", PREF_LANG_IT),
				new Language(FA_LANG_CODE,  9, "ro.bidi.Persian", "Persian", PREF_LANG_PR),
				new Language(RU_LANG_CODE, 10, "ro.bidi.Russian", "Russian", PREF_LANG_RU),
				new Language(SP_LANG_CODE, 11, "ro.bidi.Spanish", "Spanish", PREF_LANG_ES),
				new Language(SV_LANG_CODE, 12, "ro.bidi.Swedish", "Swedish", PREF_LANG_SV),
				new Language(TR_LANG_CODE, 13, "ro.bidi.Turkish", "Turkish", PREF_LANG_TR)
		};
	}

	public static KeyboardLanguages getInstance(Context ctx) {
		// The context is replaced on every call, even when the instance already exists, so later
		// steps use the most recent one.
		mContext = ctx;
		if (instance == null) {
			instance = new KeyboardLanguages();
		}
		return instance;
	}
	
	public void load() {
		// This sits outside the mLoaded guard, so the native library check repeats on each call.
		checkJniLib();
		// Order matters: all languages are enabled, then "Available" properties switch some on,
		// and then "off" clears both masks, so off wins. The default language is switched on next,
		// stored preferences override what remains, and dictionaries are flagged last.
		if (!mLoaded) {
			setEnabledLanguages();
			setAvailableLanguages();
			setOffLanguages();
			setAlternateKeyboardLang();		
			getTextModeFromLocale();
			configureLanguagesFromSettings();
			setDictionaries();
			mLoaded = true;
		}
	}
	
	public int length() {
		return allLanguages.length;
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for a position outside 0 to length() - 1.
	 */
	public Language get(int pos) {
		return allLanguages[pos];		
	}

	private void setEnabledLanguages() {
		// The loop ORs in every code, so afterwards KEYBOARD_LANGS holds all twelve bits;
		// setOffLanguages is the only step that removes any.
		KEYBOARD_LANGS |= EN_LANG_CODE;
		for (int i = 0; i < allLanguages.length; i++) {
			KEYBOARD_LANGS |= allLanguages[i].getCode();
		}
	}
	
	private void setOffLanguages() {
		for (int i = 0; i < allLanguages.length; i++) {
			String ret = BinaryDictionary.getSystemProperty(allLanguages[i].getProp());
			if (ret != null && ret.compareToIgnoreCase("off") == 0) {
				// -1 - code equals the bitwise complement of code; for Arabic, 0x02 gives -3,
				// whose only clear bit is 0x02, so the AND removes just that language.
				int val = -1 -allLanguages[i].getCode();
				KEYBOARD_AVAILABLE_LANGS &= val;
				KEYBOARD_LANGS &= val ; 
			}
		}
	}
	
	private void getTextModeFromLocale() {
		int mode = 0;
		// English is set again here because setOffLanguages may have cleared it if its property
		// reads "off".
		KEYBOARD_AVAILABLE_LANGS |= EN_LANG_CODE;
		for (int j = 0; j < allLanguages.length; j++) {
			String prop = BinaryDictionary.getSystemProperty(allLanguages[j].getProp());
			// Only the first entry in table order whose property starts with "Default" or
			// "default" counts; its id becomes the mode, for example 7 for Hebrew.
			if (prop != null && (prop.startsWith("Default") || prop.startsWith("default") )) {
				KEYBOARD_AVAILABLE_LANGS |= allLanguages[j].getCode();
				mode = allLanguages[j].getId();
				break;
			}
		}
		TEXT_MODE_FROM_LOCALE = mode;
	}
	
	private static void setAvailableLanguages() {
		KEYBOARD_AVAILABLE_LANGS |= EN_LANG_CODE;
		for (int i = 0; i < allLanguages.length; i++) {
			String ret = BinaryDictionary.getSystemProperty(allLanguages[i].getProp());			
			// The match ignores case, so "available" and "AVAILABLE" switch the language on too.
			if(ret != null && ret.compareToIgnoreCase("Available") == 0)  {
				int val = allLanguages[i].getCode();
				KEYBOARD_AVAILABLE_LANGS |= val;
			}
		}
	}

	private void setAlternateKeyboardLang() {
		// A name containing "cyrillic" maps to 10, the Russian entry's id; checks run in the order
		// shown, so a name containing both "arabic" and "hebrew" yields 3.
		String prop = BinaryDictionary.getSystemProperty(HW_KEYBOARD_PROP);
		if (prop != null) {
			if (prop.contains("arabic")) {
				HW_KEYBOARD_TOGGLE_ID = 3;	
			} else if (prop.contains("cyrillic")) {
				HW_KEYBOARD_TOGGLE_ID = 10;	 		
			} else if (prop.contains("hebrew")) {
				HW_KEYBOARD_TOGGLE_ID = 7;	 
			} else if (prop.contains("turkish")) {
				HW_KEYBOARD_TOGGLE_ID = 13;	 
			}
		}
	}

	private void checkJniLib() {
		if (mContext != null) {
			FILES_DIR = mContext.getFilesDir().getAbsolutePath();
			File jniLib = new File(FILES_DIR + "/libjni_mobidivime.so");
			String pref_value = "so_from_current_apk";
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Only the key's presence is tested; it is written after a successful copy, so a
			// library file found without it is deleted and copied again from the assets.
			boolean bSOFromCurrentAPK = sp.contains(pref_value);
			if (jniLib.exists() && !bSOFromCurrentAPK) {
				jniLib.delete();
			} 
			if (!jniLib.exists()) {
				try {
					jniLib.createNewFile();
					AssetManager mgr = mContext.getAssets();
		        	DataInputStream in;
		            // Android 2.2 devices get a separate asset build of the library.
		            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) { //android 2.2
		            	in = new DataInputStream(mgr.open("libjni_mobidivime_froyo.so"));
		            } else {
		            	in = new DataInputStream(mgr.open("libjni_mobidivime.so"));
		            	Log.e("cit.mobidiv.input.multilang", "Copied so");
		            }	            
		            byte[] buffer = new byte[in.available()];
		            in.readFully(buffer);
		            in.close();
		            DataOutputStream dos = new DataOutputStream(new FileOutputStream(jniLib));
		            dos.write(buffer);
		            dos.flush();
		            dos.close();
		            buffer = null;	            
		            System.gc();		            
		            // commit writes the flag synchronously, so the next call sees it and keeps the
		            // copied file.
		            sp.edit().putBoolean(pref_value, true).commit();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Marks the languages whose dictionary exists (res/xml/dictionaries.xml); those in the raw
	 * resources are internal, the others come in their own packages.
	 */
	private void setDictionaries() {
		Resources res = mContext.getResources();
		try {
			XmlResourceParser parser = res.getXml(R.xml.dictionaries);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only start tags yield a name; every other event leaves name null, and the inner
				// loop then does nothing.
				String name = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
				for (int i = 0; name != null && i < allLanguages.length; i++) {
					if (allLanguages[i].getDictName().equals(name)) {
						allLanguages[i].setDictAvailable(true);
						// A dictionary counts as external when no raw resource has its lower-cased
						// name; for "Arabic" the lookup is raw/arabic.
						allLanguages[i].setDictExternal(res.getIdentifier(name.toLowerCase(Locale.ENGLISH), "raw",
								mContext.getPackageName()) == 0);
					}
				}
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void configureLanguagesFromSettings() {
		if (mContext != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			for (int i = 0; i < length(); i++) {
	        	int code = get(i).getCode();
	        	String pref = get(i).getPref();
	        	// Entries with an empty key, a bit missing from KEYBOARD_LANGS or no stored value
	        	// keep the mask that load built.
	        	if (pref != "" && (KEYBOARD_LANGS & code) != 0x0 && sp.contains(pref)) {
	        		boolean checked = sp.getBoolean(pref, false);
			    	if (checked) {
			    		KEYBOARD_AVAILABLE_LANGS |= code;
			    	} else {
			    		// A stored false clears the bit with the same complement trick as
			    		// setOffLanguages, so French 0x20 gives -33.
			    		KEYBOARD_AVAILABLE_LANGS &= -1 - code;
			    	}				        		
	        	}
			}
		}		
	}	

}
