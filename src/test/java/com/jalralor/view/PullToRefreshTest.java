/*
 * Checks PullToRefreshListView under Robolectric: a pull-down refresh by touch, a delayed refresh
 * started from code, and scroll-load at the end of the list. setUp sets an ArrayAdapter on the
 * inner ListView and counts pull-down and pull-up callbacks. idle drains the main looper after
 * each step so posted work has run.
 */
package com.jalralor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private PullToRefreshListView view;
	private ArrayAdapter<String> adapter;
	private int downs;
	private int ups;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PullToRefreshListView(activity);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		view.getRefreshableView().setAdapter(adapter);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				downs++;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ups++;
			}
		});
		activity.setContentView(view);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullingDownRefreshesOnceUntilComplete() {
		pull(60);
		assertEquals("a short pull does not refresh", 0, downs);
		// 600 px starts a refresh, and isPullRefreshing stays true until
		// onPullDownRefreshComplete; a pull in between calls nothing.
		pull(600);
		assertEquals(1, downs);
		assertTrue(view.isPullRefreshing());
		pull(600);
		assertEquals("no second refresh while one runs", 1, downs);
		view.onPullDownRefreshComplete();
		assertFalse(view.isPullRefreshing());
	}

	@Test
	public void doPullRefreshingStartsTheRefreshAfterTheDelay() {
		view.doPullRefreshing(true, 500);
		// Draining the tasks already due does not fire the refresh; only moving the looper clock
		// 500 ms on does.
		idle();
		assertEquals(0, downs);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, downs);
	}

	@Test
	public void scrollLoadAsksForMoreUntilThereIsNoMoreData() {
		view.setScrollLoadEnabled(true);
		// With scroll load on, adding the first row asks for one pull-up load.
		adapter.add("a");
		idle();
		assertEquals(1, ups);
		adapter.add("b");
		idle();
		assertEquals("not again while loading", 1, ups);
		// Only after the load completes and setHasMoreData(false) is called does a new row stop
		// asking, showing the no-more-data flag is checked.
		view.onPullUpRefreshComplete();
		view.setHasMoreData(false);
		adapter.add("c");
		idle();
		assertEquals("no more data", 1, ups);
	}

	private void pull(float distance) {
		// Touches start at y = 10 and travel down by the given distance in two moves before
		// lifting.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 10 + distance / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
		idle();
	}
}
