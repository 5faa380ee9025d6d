/*
 * Full-screen pager over a serializable list of ViewImageBean passed as "images", starting at the
 * "index" extra. Each page is a new ImageView, filled either from a local file or from the network
 * according to the bean's type. A page-change listener keeps the "n/total" counter and the
 * description in step with the visible page. With no extras or an empty list, the screen closes at
 * once.
 */
package com.jalralor.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.bean.ViewImageBean;
import com.jalralor.utils.CherryUtils;

import java.util.ArrayList;

/**
 * 全屏查看图片
 * "images": ArrayList<ViewImageBean>(type 0 本地文件, 1 网络地址), "index": 最先显示的图片
 */
public class ViewImage extends BaseActivity {

	private ViewPager vpImages;
	private TextView tvIndex;
	private TextView tvDescription;
	private ArrayList<ViewImageBean> images;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);

		Bundle bundle = getIntent().getExtras();
		// A missing bundle and a missing extra both end up as null.
		images = bundle == null ? null : (ArrayList<ViewImageBean>) bundle.getSerializable("images");
		if (images == null || images.isEmpty()) {
			// The return stops before initViews, so no view fields are touched.
			defaultFinish();
			return;
		}
		initViews();
		initEvents();
		// A missing index reads as 0, the first image.
		int index = bundle.getInt("index");
		vpImages.setCurrentItem(index);
		// Called directly because selecting index 0, which is already the current page, raises no
		// onPageSelected.
		showInfo(index);
	}

	@Override
	protected void initViews() {
		vpImages = (ViewPager) findViewById(R.id.vp_images);
		tvIndex = (TextView) findViewById(R.id.tv_index);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		vpImages.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView itself, so identity is the match test.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(ViewImage.this);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ViewImageBean bean = images.get(position);
				// Any type other than 0 is loaded as a network address.
				if (bean.type == 0) {
					CherryUtils.loadFileImage(bean.path, iv, 1024 * 1024, true, mAsyncTasks, -1, null);
				} else {
					CherryUtils.loadHttpImage(bean.path, iv, 1024 * 1024, true, mAsyncTasks, -1, null);
				}
				// The pager shows only views that instantiateItem adds to the container.
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages that leave the pager's kept range are removed here, and they are rebuilt
				// and loaded again when revisited.
				container.removeView((View) object);
			}
		});
	}

	@Override
	protected void initEvents() {
		vpImages.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showInfo(position);
			}
		});
	}

	private void showInfo(int position) {
		// position is 0-based, e.g. position 2 of 5 shows "3/5".
		tvIndex.setText((position + 1) + "/" + images.size());
		tvDescription.setText(images.get(position).description);
	}
}
