/*
 * Checks under Robolectric that an ImageSlideView emptied after init still moves its inner
 * ViewPager to a page chosen afterwards.
 */
package com.jalralor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.jalralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** FragmentIndex's advert slider, which a reload empties before the answer fills it again. */
@RunWith(RobolectricTestRunner.class)
public class ImageSlideViewTest {
	@Test
	public void anEmptiedSliderStillTurnsItsPage() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		ImageSlideView slider = new ImageSlideView(controller.get());
		controller.get().setContentView(slider);
		slider.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_1, null, null));
		slider.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_2, null, null));
		// init runs once two items are added and before clearItem, so the slider is emptied only
		// after setup.
		slider.init(controller.get());
		slider.clearItem();
		slider.setCurrentPage(5);
		// Idling the main looper runs any work queued on it, so the assertion sees the page once
		// that work finishes.
		shadowOf(Looper.getMainLooper()).idle();
		// Page 5 lies past both added items, yet the test expects the pager to keep it.
		assertEquals(5, ((ViewPager) slider.findViewById(R.id.viewPager)).getCurrentItem());
		controller.destroy();
	}
}
