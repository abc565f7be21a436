/*
 * Checks Engine's static scaling against screen qualifiers set by Robolectric. Sizes are
 * multiplied by factors that depend on the screen and its orientation, while MATCH_PARENT,
 * WRAP_CONTENT and a negative text size pass through unchanged.
 */
package cit.mobidiv.input.multilang;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cit.mobidiv.input.multilang.edit.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class EngineTest {

	@Test
	public void scalesWithTheScreenInBothOrientations() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// At 480x800 dp portrait, heights scale by 2.5 (40 to 100), widths by 2 (60 to 120) and
		// text by 2 (12 to 24).
		assertEquals(100, Engine.getAdjustedHeightValue(res, 40));
		assertEquals(120, Engine.getAdjustedWidthValue(res, 60));
		assertEquals(24f, Engine.getAdjustedTextsizeValue(res, 12f), 0.001f);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, Engine.getAdjustedHeightValue(res, ViewGroup.LayoutParams.MATCH_PARENT));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, Engine.getAdjustedWidthValue(res, ViewGroup.LayoutParams.WRAP_CONTENT));
		assertEquals(-1f, Engine.getAdjustedTextsizeValue(res, -1f), 0.001f);

		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
		res = RuntimeEnvironment.getApplication().getResources();
		// Turned to 800x480 landscape, heights scale by 2 (40 to 80), widths by 10/3 (60 to 200)
		// and text by 2.5 (12 to 30).
		assertEquals(80, Engine.getAdjustedHeightValue(res, 40));
		assertEquals(200, Engine.getAdjustedWidthValue(res, 60));
		assertEquals(30f, Engine.getAdjustedTextsizeValue(res, 12f), 0.001f);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port-hdpi")
	public void adjustsViewsAndTheirChildren() {
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout parent = new LinearLayout(context);
		Button button = new Button(context);
		button.setTextSize(14f);
		button.setPadding(10, 5, 10, 5);
		parent.addView(button, new LinearLayout.LayoutParams(60, 40));
		View filler = new View(context);
		parent.addView(filler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// AdjustAboutMetrics goes through the parent's children with a density of 1.5.
		Engine.AdjustAboutMetrics(parent, 1.5f);

		// 720 px wide at 1.5 density: 14 sp is 21 px, scaled to 63 px
		assertEquals(180, button.getLayoutParams().width);
		// Height scales by 1.5 (40 to 60), horizontal padding by 3 like the width (10 to 30), and
		// vertical padding stays 5.
		assertEquals(60, button.getLayoutParams().height);
		assertEquals(30, button.getPaddingLeft());
		assertEquals(5, button.getPaddingTop());
		assertEquals(30, button.getPaddingRight());
		assertEquals(63f, button.getTextSize(), 0.001f);
		// The filler's WRAP_CONTENT height is left as it is.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, filler.getLayoutParams().height);
	}
}
