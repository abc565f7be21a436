/*
 * Holds the editor's latest selection bounds, both -1 until updateMode first stores them.
 */
package cit.mobidiv.input.multilang.edit;

public class EditorMode {

	int selStart = -1;
	int selEnd = -1;

	public void updateMode(int oldSelStart, int oldSelEnd, int selStart, int selEnd, int candidatesStart, int candidatesEnd) {
		this.selStart = selStart;
		this.selEnd = selEnd;
	}

	public int getSelectLength() {
		// The absolute difference means reversed bounds, such as start 7 and end 3, still give 4.
		return Math.abs(selStart - selEnd);
	}
}
