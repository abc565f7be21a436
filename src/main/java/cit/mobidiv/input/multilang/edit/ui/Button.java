/*
 * An ImageButton subclass that adds nothing, offering the code-only and layout-inflation
 * constructors.
 */
package cit.mobidiv.input.multilang.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class Button extends ImageButton {
	
	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
