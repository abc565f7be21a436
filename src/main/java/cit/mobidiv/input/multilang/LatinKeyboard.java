/*
 * Inflates a soft keyboard from XML and hides the language-switch keys of languages whose bit is
 * clear in KeyboardLanguages.KEYBOARD_LANGS. Each hidden key is moved off screen, and the keys
 * after it in the same row are shifted left by its width so no gap remains. KeyboardLanguages.load
 * must run before inflation, because a zero mask would hide every listed language key.
 */
package cit.mobidiv.input.multilang;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;

public class LatinKeyboard extends Keyboard {

	/**
	 * Custom negative key codes, matched against the first code of each key in the layout XML.
	 */
	private static final int KEYCODE_ENGLISH = -203;
	private static final int KEYCODE_HEBREW = -201;
	private static final int KEYCODE_ARABIC = -200;
	private static final int KEYCODE_RUSSIAN = -202;
	private static final int KEYCODE_GREEK = -204;
	private static final int KEYCODE_FRENCH = -205;
	private static final int KEYCODE_GERMAN = -206;
	private static final int KEYCODE_SPANISH = -207;
	private static final int KEYCODE_ITALIAN = -208;
	private static final int KEYCODE_PERSIAN = -211;
	private static final int KEYCODE_SWEDISH = -209;
	private static final int KEYCODE_TURKISH = -210;


	private Drawable mShiftLockIcon;
	private boolean mShiftState;
	/**
	 * Total width of the keys hidden so far in the current row, subtracted from the x of each
	 * later key.
	 */
	private int nextKeyOffset = 0;
	
    /**
     * Constructor for inflating a keyboard from an XML file.
     */
    public LatinKeyboard(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    /**
     * Constructor for inflating a keyboard from an XML file with mode 0.
     */
    public LatinKeyboard(Context context, int xmlLayoutResId) {
        this(context, xmlLayoutResId, 0);
    }
	

    @Override 
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
    		@SuppressWarnings("static-access")
		LatinKey key = new LatinKey(res, parent, x - nextKeyOffset, y, parser);
    		
    		// keys of disabled languages are moved off screen and the following keys shifted left
    		switch(key.codes[0]) {
    		case KEYCODE_ARABIC:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.AR_LANG_CODE) == 0) {
    				// -1000 puts the key left of the visible area; the English key code is not in
    				// this switch, so it is never hidden here.
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_HEBREW:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.HE_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_RUSSIAN:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.RU_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_GREEK:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.GR_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_FRENCH:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.FR_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_GERMAN:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.DE_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_SPANISH:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.SP_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_ITALIAN:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.IT_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_SWEDISH:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.SV_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_TURKISH:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.TR_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		case KEYCODE_PERSIAN:
    			if ((KeyboardLanguages.KEYBOARD_LANGS & KeyboardLanguages.FA_LANG_CODE) == 0) {
    				key.x = -1000;
    				nextKeyOffset += key.width;
    			}
    			break;
    		default:
    			break;
    		}
    		
        	return key;
    }
    
    @Override
    protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
        // Reset at the start of each row, so hiding a key shifts only later keys in that row.
        nextKeyOffset = 0;
        return super.createRowFromXml(res, parser);
    }

    
    
    /**
     * Keyboard key that can be marked as selected.
     */
    public class LatinKey extends Key {

    	private boolean selected = false; //for selectable keys
        
        private boolean dark;
        
		/**
		 * Receives the x already shifted by createKeyFromXml and passes it unchanged to Key.
		 */
		public LatinKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public boolean isSelected() {
			return this.selected;
		}
		

    }

}
