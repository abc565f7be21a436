/*
 * Carries one key press: its code, main character, and shift, multitap and direct-input flags.
 * Engine.input reads only the code.
 */
package cit.mobidiv.input.multilang.edit;

public class InputKey {
	int code;
	char mainChar;
	boolean shift;
	boolean multitap;
	boolean directInput;
	boolean fromHardKeyboard;
	
	public InputKey(int code, char mainChar, boolean shift, boolean multitap, boolean directInput) {
		this.code = code;
		this.mainChar = mainChar;
		this.shift = shift;
		this.multitap = multitap;
		this.directInput = directInput;
		this.fromHardKeyboard = false;	//hard keyboardから入力されたかどうかを示す変数
	}
	
	public int getCode() {
		return code;
	}
}
