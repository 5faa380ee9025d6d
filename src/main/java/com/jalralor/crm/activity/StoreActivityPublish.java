package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.asyncTask.UploadImageAsyncTask;
import com.jalralor.bean.AddImageBean;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.dialog.SelectDateTimeDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.enums.StoreActivityType;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UtilsDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布店铺活动: a NORMAL or VOTE activity with cover and content images; VoteEdit edits the votes.
 */
@SuppressLint("InflateParams")
public class StoreActivityPublish extends BaseActivity implements View.OnClickListener {
	private static final int RC_EDIT_VOTES = 1;

	private EditText edTitle;
	private RadioGroup rgType;
	private Button btnEditVotes;
	private EditText edOrgPrice;
	private EditText edPrePrice;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private ImageView ivTitleImage;
	private String titleImageFile;
	private ImageView ivAddImage;
	private GridLayout glImages;
	private LayoutInflater inflater;
	private int whichPhoto;

	private JSONObject activityObj = new JSONObject();
	private JSONArray votes = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_activity_publish);
		initViews();
		initEvents();
		activityObj.put("type", StoreActivityType.NORMAL.getValue());
	}

	@Override
	protected void initViews() {
		edTitle = (EditText) findViewById(R.id.title);
		rgType = (RadioGroup) findViewById(R.id.rg_type);
		btnEditVotes = (Button) findViewById(R.id.edit_votes);
		edOrgPrice = (EditText) findViewById(R.id.org_price);
		edPrePrice = (EditText) findViewById(R.id.pre_price);
		tvStartTime = (TextView) findViewById(R.id.start_time);
		tvEndTime = (TextView) findViewById(R.id.end_time);
		ivTitleImage = (ImageView) findViewById(R.id.title_image);
		ivTitleImage.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
		ivAddImage = (ImageView) findViewById(R.id.image);
		glImages = (GridLayout) findViewById(R.id.gl_images);
		inflater = LayoutInflater.from(this);
	}

	@Override
	protected void initEvents() {
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean vote = checkedId == R.id.radio_vote;
				activityObj.put("type", (vote ? StoreActivityType.VOTE : StoreActivityType.NORMAL).getValue());
				btnEditVotes.setVisibility(vote ? View.VISIBLE : View.GONE);
			}
		});
		btnEditVotes.setOnClickListener(this);
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		ivTitleImage.setOnClickListener(this);
		ivAddImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_votes:
			Bundle bundle = new Bundle();
			bundle.putString("votes", votes.toJSONString());
			startActivityForResult(VoteEdit.class, RC_EDIT_VOTES, bundle);
			break;
		case R.id.start_time:
		case R.id.end_time:
			selectTime((TextView) v, v == tvStartTime ? "startTime" : "endTime");
			break;
		case R.id.title_image:
			whichPhoto = 1;
			new SelectPhotoDialog(this, 1, true, 600, 450).show();
			break;
		case R.id.image:
			whichPhoto = 2;
			new SelectPhotoDialog(this, 10, false, 0, 0).show();
			break;
		case R.id.delete:
			AddImageBean aib = (AddImageBean) v.getTag();
			if (aib.path.startsWith(Config.TEMP_PATH)) {
				new File(aib.path).delete();
			}
			glImages.removeView((View) v.getParent());
			break;
		case R.id.description:
			final TextView tv = (TextView) v;
			final AddImageBean aib1 = (AddImageBean) v.getTag();
			new InputTextDialog(this, aib1.description, "请输入图片描述") {
				@Override
				protected boolean onInputOk(String text, View button) {
					aib1.description = text;
					tv.setText(TextUtils.isEmpty(text) ? "描述..." : text);
					return true;
				}
			}.show();
			break;
		}
	}

	private void selectTime(final TextView tv, final String key) {
		new SelectDateTimeDialog(this, null, activityObj.getDate(key)) {
			@Override
			public void onSelect(Date value) {
				activityObj.put(key, value);
				tv.setText(UtilsDate.getString(value, "yyyy-MM-dd HH:mm"));
			}

			@Override
			public void onClear() {
				activityObj.remove(key);
				tv.setText("");
			}
		}.show();
	}

	private void addImage(String path) {
		AddImageBean aib = new AddImageBean(path, null);
		View v = inflater.inflate(R.layout.item_add_image, null);
		v.setTag(aib);
		glImages.addView(v, 1);
		CherryUtils.loadFileImage(path, (ImageView) v.findViewById(R.id.image), 16384, true, mAsyncTasks, -1, null);
		ImageView delete = (ImageView) v.findViewById(R.id.delete);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(this);
		delete.setTag(aib);
		TextView description = (TextView) v.findViewById(R.id.description);
		description.setVisibility(View.VISIBLE);
		description.setOnClickListener(this);
		description.setTag(aib);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case RC_EDIT_VOTES:
			votes = JSON.parseArray(data.getStringExtra("votes"));
			btnEditVotes.setText("编辑投票(" + votes.size() + ")");
			break;
		case 4:
			for (BucketHelper.ImageItem ii : (ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable("images")) {
				if (whichPhoto == 1) {
					titleImageFile = ii.imagePath;
					CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks, -1, null);
				} else {
					addImage(ii.imagePath);
				}
			}
			break;
		case 5:
			titleImageFile = Config.CROP_TEMP_FILE;
			CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks, -1, null);
			break;
		case 6:
			if (whichPhoto == 1) {
				SelectImage.imageCrop(this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 600, 450);
			} else {
				addImage(BitmapUtil.resizeBitmapToTempFile(Config.TAKE_PHOTO_TEMP_FILE, 1000000).getPath());
			}
			break;
		}
	}

	private void submit() {
		if (TextUtils.isEmpty(edTitle.getText().toString().trim())) {
			showShortToast("请输入活动标题");
			return;
		}
		if (titleImageFile == null) {
			showShortToast("请选择活动封面图片");
			return;
		}
		boolean vote = StoreActivityType.VOTE.valueEquals(activityObj.getString("type"));
		if (vote && votes.isEmpty()) {
			showShortToast("请编辑投票");
			return;
		}
		activityObj.put("title", edTitle.getText().toString());
		activityObj.put("orgPrice", TextUtils.isEmpty(edOrgPrice.getText()) ? null : edOrgPrice.getText().toString());
		activityObj.put("prePrice", TextUtils.isEmpty(edPrePrice.getText()) ? null : edPrePrice.getText().toString());

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
					if (rr.getResult() == 0) {
						upload(((JSONObject) rr.getData()).getString("id"));
						return;
					}
				}
				hideLoadingDialog();
				showShortToast("发布失败，请稍后再试");
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("json", JSON.toJSONString(activityObj));
		if (vote) {
			requestParams.put("jsonVotes", votes.toJSONString());
		}
		showLoadingDialog("正在发布活动...", false);
		task.start(new HttpAsyncTask.HttpRequestParam("http://crm.shop.example:8616/crmStoreActivity/add.action", requestParams));
	}

	/** Uploads the content images to the activity's album, then its cover. */
	private void upload(String id) {
		List<UploadFileAsyncTask.UploadFileTaskParam> uploadParams = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
		for (int i = 1; i < glImages.getChildCount(); i++) {
			AddImageBean aib = (AddImageBean) glImages.getChildAt(i).getTag();
			Map<String, String> param = new HashMap<String, String>();
			param.put("category", "storeActivity");
			param.put("dataId", id);
			param.put("description", aib.description);
			uploadParams.add(new UploadFileAsyncTask.UploadFileTaskParam(
					"http://crm.shop.example:8616/crmImageManage/uploadImageToAlbum.action", param, new File(aib.path)));
		}
		uploadParams.add(UploadImageAsyncTask.createUploadImageParam(
				"http://crm.shop.example:8616/crmImageManage/uploadImage.action", titleImageFile, "storeActivity", id,
				"活动封面", "main"));
		UploadImageAsyncTask task = new UploadImageAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				showShortToast("发布店铺活动成功");
				setResult(RESULT_OK);
				defaultFinish();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				setLoadingDialogMessage("正在上传第" + (values[0] + 1) + "张照片,共" + values[1] + "张...");
			}
		};
		task.start(uploadParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ok) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}
}
