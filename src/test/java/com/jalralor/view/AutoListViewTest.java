/*
 * Checks AutoListView's paging and pull-to-refresh under Robolectric. setUp puts the list, with a
 * page size of 3 and an empty adapter, into an activity and counts onLoad and onRefresh calls.
 * idle drains the main looper so layout and posted work finish before each assertion. page mimics
 * a screen handing over a page, and pull sends a down, two moves and an up.
 */
package com.jalralor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoListViewTest {

	private AutoListView list;
	private ArrayAdapter<String> adapter;
	private int loads;
	private int refreshes;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new AutoListView(activity);
		list.setPageSize(3);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loads++;
			}
		});
		list.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}
		});
		activity.setContentView(list);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A page arrives the way the screens hand it over: rows added, then its size reported. */
	private void page(int rows) {
		// onLoadComplete is called first, then rows are added, then the size is reported; labels
		// start from the current count so rows stay unique across pages.
		list.onLoadComplete();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < rows; i++) {
			items.add("row " + adapter.getCount());
		}
		adapter.addAll(items);
		list.setResultSize(rows);
		idle();
	}

	@Test
	public void asksForTheNextPageAtTheEndUntilAPageIsShort() {
		assertEquals("no rows yet, no load", 0, loads);
		// A full page of 3, equal to the page size, asks for one more load once the list lays out.
		page(3);
		assertEquals(1, loads);
		list.requestLayout();
		idle();
		assertEquals("not again while the page is loading", 1, loads);
		page(3);
		assertEquals(2, loads);
		// A page of 1, under the page size, marks the last page, so no further load follows.
		page(1);
		list.requestLayout();
		idle();
		assertEquals("a short page was the last", 2, loads);
	}

	@Test
	public void pullingDownFarEnoughRefreshes() {
		// 40 px of travel is too short to refresh and 400 is enough; the exact threshold is not
		// pinned.
		pull(40);
		assertEquals("a short pull does not refresh", 0, refreshes);
		pull(400);
		assertEquals(1, refreshes);
	}

	private void pull(float distance) {
		// Touches start at y = 10, move to half and then the full distance, and lift there, with
		// rising event times.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 10 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
		idle();
	}
}
