/*
 * Lets the user pick images from the device's albums through BucketHelper. onCreate reads
 * maxSelect and the crop options from the extras, clears earlier selections, loads the album list
 * and opens the first album. A tap on the grid toggles the isSelected flag on the
 * BucketHelper.ImageItem itself, and getSelectImages gathers the flagged items for the counter and
 * for completion. On completion each chosen item's date is updated, and the list is returned as
 * the "images" extra. When cropping is requested, the first image is sent to the system crop
 * action instead, and the cropped file comes back through onActivityResult.
 */
package com.jalralor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.view.PopMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从相册选择图片
 * 返回"images": ArrayList<BucketHelper.ImageItem>; 需要裁剪时只选一张, 返回裁剪后的Config.CROP_TEMP_FILE
 */
public class SelectImage extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Also the request code used by the static imageCrop, so any activity that calls imageCrop
	 * receives the crop result under this code.
	 */
	private static final int RC_CROP = 5;

	/**
	 * Stays 1 when the extra is missing. With 1, a tap finishes at once and the checkboxes are
	 * hidden.
	 */
	private int maxSelect = 1;
	private boolean needCrop;
	private int cropWidth;
	private int cropHeight;

	private Button btnBucket;
	private Button btnOk;
	private GridView gvImages;
	private PopMenu pmBucket;
	private ImageAdapter adapter;

	private BucketHelper helper;
	private List<BucketHelper.ImageBucket> buckets;
	/**
	 * Always the list of the album currently shown. Picking another album replaces the reference,
	 * and the adapter reads from this field directly.
	 */
	private List<BucketHelper.ImageItem> images = new ArrayList<BucketHelper.ImageItem>();

	/**
	 * 裁剪图片, 结果写入Config.CROP_TEMP_FILE, 以请求码5返回给activity
	 */
	public static void imageCrop(Activity activity, Uri source, int outputX, int outputY) {
		// The output size doubles as the aspect ratio, e.g. 200 by 100 gives a 2:1 frame.
		// return-data false, together with EXTRA_OUTPUT, asks the crop app to write the result to
		// the file instead of returning it in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", outputX);
		intent.putExtra("aspectY", outputY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Config.CROP_TEMP_FILE)));
		activity.startActivityForResult(intent, RC_CROP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing crop size reads as 0 and a missing needCrop as false.
			maxSelect = bundle.getInt("maxSelect", 1);
			needCrop = bundle.getBoolean("needCrop");
			cropWidth = bundle.getInt("cropWidth");
			cropHeight = bundle.getInt("cropHeight");
		}

		helper = BucketHelper.getHelper();
		helper.init(getApplicationContext());
		// Clears flags left over from an earlier pick before the counter first reads them.
		helper.resetImageSelected();
		buckets = helper.getImagesBucketList(true);

		initViews();
		initEvents();
		// 第一个相册为"最近使用"
		if (!buckets.isEmpty()) {
			// Calls the menu's own click path, so the grid and the button text are filled exactly
			// as for a user choice. With no albums, the grid stays on the empty list.
			pmBucket.click(0);
		}
	}

	@Override
	protected void initViews() {
		btnBucket = (Button) findViewById(R.id.btn_bucket);
		btnOk = (Button) findViewById(R.id.btn_ok);
		gvImages = (GridView) findViewById(R.id.gv_images);
		adapter = new ImageAdapter();
		gvImages.setAdapter(adapter);
		pmBucket = new PopMenu(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text, Map<String, Object> item) {
				// position matches the order of buckets, because the menu items were added from
				// buckets in that same order.
				btnBucket.setText(text);
				images = buckets.get(position).imageList;
				adapter.notifyDataSetChanged();
			}
		};
		for (BucketHelper.ImageBucket bucket : buckets) {
			pmBucket.addItem(bucket.bucketName + "(" + bucket.count + ")");
		}
		// Starts at zero selections, e.g. "完成(0/9)" when maxSelect is 9.
		showSelectCount();
	}

	@Override
	protected void initEvents() {
		btnBucket.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		gvImages.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBucket) {
			pmBucket.showAsDropDown(v);
		} else if (v == btnOk) {
			selectFinish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BucketHelper.ImageItem ii = images.get(position);
		// Single pick: all flags are reset so that exactly one item ends up selected, and
		// completion runs immediately.
		if (maxSelect == 1) {
			// 只选一张时点击即完成
			helper.resetImageSelected();
			ii.isSelected = true;
			selectFinish();
			return;
		}
		// Deselecting is always allowed; selecting is refused once the count reaches maxSelect.
		// For example, with maxSelect 3 and three items chosen, a fourth tap only shows the toast.
		if (!ii.isSelected && helper.getSelectImages().size() >= maxSelect) {
			showShortToast("最多只能选择" + maxSelect + "张图片");
			return;
		}
		ii.isSelected = !ii.isSelected;
		adapter.notifyDataSetChanged();
		showSelectCount();
	}

	private void showSelectCount() {
		btnOk.setText("完成(" + helper.getSelectImages().size() + "/" + maxSelect + ")");
	}

	private void selectFinish() {
		ArrayList<BucketHelper.ImageItem> selected = helper.getSelectImages();
		// With nothing selected, the screen stays open.
		if (selected.isEmpty()) {
			showShortToast("请选择图片");
			return;
		}
		for (BucketHelper.ImageItem ii : selected) {
			// Runs for every selected item before either return path.
			helper.updateImageModifyDate(ii);
		}
		if (needCrop) {
			// Only the first selection is cropped, and the size comes from the extras, which is 0
			// when they were absent.
			imageCrop(this, Uri.fromFile(new File(selected.get(0).imagePath)), cropWidth, cropHeight);
		} else {
			returnImages(selected);
		}
	}

	private void returnImages(ArrayList<BucketHelper.ImageItem> selected) {
		Intent data = new Intent();
		data.putExtra("images", selected);
		// The result is set before finishing so the caller's onActivityResult receives it.
		setResult(RESULT_OK, data);
		defaultFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled crop leaves this screen open with the selection intact, so the user can
		// choose again.
		if (requestCode == RC_CROP && resultCode == RESULT_OK) {
			// The crop file is wrapped in a new item so callers always read the same "images" list
			// form; only imagePath is set.
			BucketHelper.ImageItem ii = new BucketHelper.ImageItem();
			ii.imagePath = Config.CROP_TEMP_FILE;
			ArrayList<BucketHelper.ImageItem> cropped = new ArrayList<BucketHelper.ImageItem>();
			cropped.add(ii);
			returnImages(cropped);
		}
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows reuse the inflated layout, and the image and checkbox are reset
				// for the new position every time.
				convertView = mInflater.inflate(R.layout.item_select_image, parent, false);
			}
			BucketHelper.ImageItem ii = images.get(position);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_image);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_select);
			// Falls back to the full image path when the item has no thumbnail.
			String path = ii.thumbnailPath != null ? ii.thumbnailPath : ii.imagePath;
			CherryUtils.loadFileImage(path, iv, 40000, true, mAsyncTasks, -1, null);
			cb.setChecked(ii.isSelected);
			// In single-pick mode the checkbox is hidden, because a tap finishes the screen.
			cb.setVisibility(maxSelect == 1 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
