/*
 * Holds one keyboard language's fixed data: its bit code, id, system property name, dictionary
 * name and preference key. It also holds mutable state, namely UI flags (icon, checked, enabled)
 * and the dictionary flags that KeyboardLanguages sets while scanning the dictionary list. getName
 * turns the bit code into a localized display name.
 */
package cit.mobidiv.input.multilang;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Language {
	
	private Drawable icon = null;
	private boolean checked = false;
	private boolean enabled = true;
	
	private boolean availableDict = false;
	/**
	 * Counted as external until setDictionaries finds a raw resource with the dictionary's name.
	 */
	private boolean externalDict = true;
	
	private int code;
	/**
	 * Matches the text-mode and hardware-toggle ids used by KeyboardLanguages; it is -1 for
	 * entries built from a code alone.
	 */
	private final int id;
	
	private String prop;
	private String dictName;
	private String pref;

	/**
	 * Builds an entry from a bit code alone, with id -1 and empty property, dictionary name and
	 * preference key.
	 */
	public Language(int code) {
		this(code, -1, "", "", "");
	}
	
	public Language(int code, int id, String prop, String dName, String pref) {
		this.code = code;
		this.id = id;
		this.prop = prop;
		this.dictName = dName;
		this.pref = pref;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setChecked(boolean ch) {
		this.checked = ch;
	}

	public void setEnabled(boolean en) {
		this.enabled = en;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public String getName(Context ctx) {
		// Compares code with each single-bit constant in turn; a code with several bits set, or
		// with none of the twelve, returns an empty string.
		return (code == KeyboardLanguages.EN_LANG_CODE
				? ctx.getResources().getString(R.string.lang_en)
				: (code == KeyboardLanguages.AR_LANG_CODE
						? ctx.getResources().getString(R.string.lang_ar)
						: (code == KeyboardLanguages.FR_LANG_CODE
								? ctx.getResources().getString(R.string.lang_fr)
								: (code == KeyboardLanguages.DE_LANG_CODE
										? ctx.getResources().getString(R.string.lang_de)
										: (code == KeyboardLanguages.GR_LANG_CODE
												? ctx.getResources().getString(R.string.lang_gr)
												: (code == KeyboardLanguages.HE_LANG_CODE
														? ctx.getResources().getString(R.string.lang_he)
														: (code == KeyboardLanguages.IT_LANG_CODE
																? ctx.getResources().getString(R.string.lang_it)
																: (code == KeyboardLanguages.FA_LANG_CODE
																		? ctx.getResources().getString(R.string.lang_pr)
																		: (code == KeyboardLanguages.RU_LANG_CODE
																				? ctx.getResources().getString(R.string.lang_ru)
																				: (code == KeyboardLanguages.SP_LANG_CODE
																						? ctx.getResources().getString(R.string.lang_es)
																						: (code == KeyboardLanguages.SV_LANG_CODE
																								? ctx.getResources().getString(R.string.lang_sv)
																								: (code == KeyboardLanguages.TR_LANG_CODE
																										? ctx.getResources().getString(R.string.lang_tr)
																										: ""))))))))))));
	}	
	
	public int getCode() {
		return code;
	}
	
	public void setDictAvailable(boolean availableDict) {
		this.availableDict = availableDict;
	}
	
	public boolean isDictAvailable() {
		return availableDict;
	}
	
	public void setDictExternal(boolean externalDict) {
		this.externalDict = externalDict;
	}

	public boolean isDictExternal() {
		return externalDict;
	}

	public int getId() {
		return id;
	}

	public String getProp() {
		return prop;
	}

	public String getDictName() {
		return dictName;
	}
	
	public String getPref() {
		return pref;
	}

}
