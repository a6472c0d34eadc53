/*
 * Checks two custom views inside a plain Robolectric activity. The panel test gives the panel a
 * 500 ms animationDuration through an attribute set and advances the main looper 600 ms, past the
 * slide's end, to read its final visibility. The tint test inflates a track row from its layout
 * and compares the mark's color filter before and after the row is pressed.
 */
package com.mivorio.dev385961.app388877;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	@Test
	public void slidingPanelShowsAndHidesAfterItsAnimation()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		// 500 ms slide; the 600 ms idles below run past its end.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		panel.addView(new View(activity), 100, 50);
		RelativeLayout parent = new RelativeLayout(activity);
		parent.addView(panel, new RelativeLayout.LayoutParams(100, 50));
		activity.setContentView(parent);
		// The second argument animates: with true, a hide leaves the panel VISIBLE until the slide
		// ends, with false the change is immediate.
		panel.setPanelVisible(true, false);
		// Measuring and laying out gives the panel its size before any animated change.
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 100, 200);
		assertEquals(View.VISIBLE, panel.getVisibility());

		panel.setPanelVisible(false, true);
		assertEquals(View.VISIBLE, panel.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, panel.getVisibility());

		// Shown again while it slides out, the panel stays shown when the slide ends.
		panel.setPanelVisible(true, false);
		panel.setPanelVisible(false, true);
		// An immediate show during a slide-out must win over the slide's end, which would
		// otherwise set GONE.
		panel.setPanelVisible(true, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void tintableImageViewTintsByStateFromItsLayout()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		View row = LayoutInflater.from(activity).inflate(R.layout.audio_track_row, null);
		TintableImageView mark = row.findViewById(R.id.track_playing);
		// Unpressed, the tint comes from the layout's attributes; pressing the row reaches the
		// mark and switches it to white, both with SRC_IN.
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#FF4081"), PorterDuff.Mode.SRC_IN), mark.getColorFilter());
		row.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), mark.getColorFilter());
	}
}
