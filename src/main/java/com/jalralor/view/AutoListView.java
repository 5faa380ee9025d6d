/*
 * A ListView that drives paging through two listeners. onTouchEvent grows a header as the user
 * drags down from the top and calls onRefresh when released far enough; onScroll calls onLoad once
 * the footer shows. The owner answers both through load, which marks the request complete, merges
 * the rows into its data list and notifies the adapter. state and isLoading keep requests apart:
 * no page load starts while refreshing, and no second one starts before onLoadComplete.
 */
package com.jalralor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A paged list: pulling down at the top asks for a refresh, reaching the footer asks for the next
 * page until a page comes back shorter than the page size.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * NONE hides the header, PULL and RELEASE follow the finger, and REFRESHING holds the header
	 * open until onRefreshComplete.
	 */
	private static final int NONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private final TextView header;
	private final TextView footer;
	private final int headerHeight;
	private int state = NONE;
	private float startY = -1;
	private boolean isLoading;
	private boolean isLoadFull;
	private int pageSize = 15;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	public AutoListView(Context context) {
		this(context, null);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 50 dp in pixels, used both as the open header's height and as the pull distance that
		// reaches RELEASE.
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setHeight(0);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setHeight(headerHeight);
		footer.setText("加载更多");
		// added before any setAdapter, as MapAdapter sets the adapter in its constructor
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void onRefreshComplete() {
		setState(NONE);
	}

	public void onLoadComplete() {
		isLoading = false;
	}

	/** A page shorter than the page size was the last one. */
	public void setResultSize(int resultSize) {
		// With pageSize 15, a page of 15 rows keeps paging on, while a page of 7 (or 0) marks the
		// end and stops onScroll from loading.
		isLoadFull = resultSize < pageSize;
		if (!isLoadFull) {
			footer.setText("加载更多");
		} else {
			// The row count leaves out the header and footer, so the footer tells an empty list
			// from a finished one.
			footer.setText(getCount() - getHeaderViewsCount() - getFooterViewsCount() > 0 ? "已加载全部" : "暂无数据");
		}
	}

	/** func 0: the result replaces data (refresh); 1: it is appended (next page). */
	public void load(int func, List<Map<String, String>> data, List<Map<String, String>> result) {
		// A refresh clears data before adding, so the list holds only the new page; a next page
		// keeps what was there.
		if (func == 0) {
			onRefreshComplete();
			data.clear();
		} else {
			onLoadComplete();
		}
		data.addAll(result);
		setResultSize(result.size());
		ListAdapter adapter = getAdapter();
		// Once the header and footer are added, getAdapter returns a HeaderViewListAdapter around
		// the owner's adapter, so that adapter is unwrapped before it is notified.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A list holding only its header and footer has no rows, so an empty list does not keep
		// asking for pages.
		boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		if (hasRows && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading && !isLoadFull
				&& state != REFRESHING && onLoadListener != null) {
			// Set before onLoad, so scroll events that arrive during the load do not start it
			// again.
			isLoading = true;
			footer.setText("正在加载...");
			onLoadListener.onLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower down starts counting from the point where the list reached
			// the top.
			if (startY < 0 && atTop) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING && onRefreshListener != null) {
				// Half the finger distance opens the header: at density 2 the header needs 100 px,
				// so a drag of 200 px or more reaches RELEASE.
				int space = (int) ((ev.getY() - startY) / 2);
				if (space > 0) {
					header.setHeight(space);
					setState(space >= headerHeight ? RELEASE : PULL);
				} else if (state != NONE) {
					setState(NONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// RELEASE is only ever set while onRefreshListener is non-null, which the onRefresh
			// call relies on.
			if (state == RELEASE) {
				setState(REFRESHING);
				onRefreshListener.onRefresh();
			} else if (state == PULL) {
				setState(NONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int state) {
		this.state = state;
		switch (state) {
		case NONE:
			header.setHeight(0);
			break;
		case PULL:
			header.setText("下拉刷新");
			break;
		case RELEASE:
			header.setText("松开刷新");
			break;
		case REFRESHING:
			header.setHeight(headerHeight);
			header.setText("正在刷新...");
			break;
		}
	}
}
