/*
 * Opens ViewImage on two image beans at index 1 and checks that the pager position, the one-based
 * counter and the description follow the shown page, both at start and after paging back to 0.
 */
package com.jalralor.activity;

import static com.jalralor.AppSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.bean.ViewImageBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensAtTheIndexAndShowsEachImagesDescription() throws IOException {
		ArrayList<ViewImageBean> images = new ArrayList<ViewImageBean>();
		// Both images are real PNG files written into the temporary folder.
		images.add(new ViewImageBean(0, png(folder.getRoot() + "/before.png"), "before"));
		images.add(new ViewImageBean(0, png(folder.getRoot() + "/after.png"), "after"));
		Intent intent = new Intent().putExtra("images", images).putExtra("index", 1);
		ViewImage activity = Robolectric.buildActivity(ViewImage.class, intent).setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_images);
		TextView index = (TextView) activity.findViewById(R.id.tv_index);
		TextView description = (TextView) activity.findViewById(R.id.tv_description);
		assertEquals(1, pager.getCurrentItem());
		// The counter is one-based: index 1 of 2 shows "2/2".
		assertEquals("2/2", index.getText().toString());
		assertEquals("after", description.getText().toString());

		// Changing the page after creation must update the counter and description too, not just
		// the initial setup.
		pager.setCurrentItem(0);
		assertEquals("1/2", index.getText().toString());
		assertEquals("before", description.getText().toString());
	}
}
