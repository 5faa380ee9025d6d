/*
 * Lets the signed-in member edit their name, nickname, ID card number, sex, birthday and portrait.
 * onCreate fills the form from a clone of Config's member object, so edits collect in memberObj
 * until a save succeeds. Results from the photo dialog return through onActivityResult, which only
 * sets photoFile and the preview. On OK, the validator gates submit. submit posts the record and
 * replaces Config's member and the stored "jsonMember" setting with the reply. uploadPhoto then
 * uploads the portrait if one was chosen, and finishSaved closes the screen with RESULT_OK.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadOneImageAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectDateDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.IDNumberValidation;
import com.jalralor.validation.validations.RegexValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料修改: my member record and portrait; the saved record replaces Config's member.
 */
public class PersonalModify extends BaseActivity implements View.OnClickListener {
	private ImageView ivPhoto;
	private EditText edName, edNickName, edCardNo;
	private Spinner spinnerSex;
	private TextView tvBirthday;
	private TextValidator validator;

	/**
	 * Working copy of the member record; every field edit and the birthday land here, and it is
	 * sent whole on save.
	 */
	private JSONObject memberObj;
	/**
	 * Path of the picked or cropped portrait; it stays null when no picture was chosen, which
	 * makes uploadPhoto skip the upload.
	 */
	private String photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_modify);
		initViews();
		initEvents();
		// The rules are attached once here but only checked when OK is pressed, through
		// validator.validate() in onOptionsItemSelected.
		validator = new TextValidator(this)
				.add(new ValidationModel(edName, new RegexValidation(null, "必须输入姓名", "", true)))
				.add(new ValidationModel(edCardNo, new IDNumberValidation("", "请输入正确的身份证号", false)))
				.execute();

		// Cloned so that leaving with the home button discards edits without touching the shared
		// member object.
		memberObj = (JSONObject) Config.getMemberObj().clone();
		edName.setText(memberObj.getString("name"));
		edNickName.setText(memberObj.getString("nickName"));
		edCardNo.setText(memberObj.getString("cardNo"));
		// Selects the spinner entry whose text equals the stored sex; if nothing matches, the
		// spinner keeps its default first entry.
		for (int i = 0; i < spinnerSex.getCount(); i++) {
			if (spinnerSex.getItemAtPosition(i).equals(memberObj.getString("sex"))) {
				spinnerSex.setSelection(i);
			}
		}
		showBirthday(memberObj.getDate("birthday"));
		// The portrait is fetched by the member's number, while uploadPhoto stores it under the
		// member's id.
		String url = UrlUtils.createGetImageUrl(null, "member", memberObj.getString("number"), "portrait");
		CherryUtils.loadHttpImage(url, ivPhoto, 250000, false, mAsyncTasks, R.drawable.employee_photo_default, null);
	}

	@Override
	protected void initViews() {
		ivPhoto = (ImageView) findViewById(R.id.photo);
		edName = (EditText) findViewById(R.id.name);
		edNickName = (EditText) findViewById(R.id.nick_name);
		edCardNo = (EditText) findViewById(R.id.card_no);
		spinnerSex = (Spinner) findViewById(R.id.sp_sex);
		tvBirthday = (TextView) findViewById(R.id.birthday);
	}

	@Override
	protected void initEvents() {
		ivPhoto.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
	}

	/**
	 * Keeps memberObj's birthday and the label in step; it is used both at load and from the date
	 * dialog, and null clears the label to an empty string.
	 */
	private void showBirthday(Date birthday) {
		memberObj.put("birthday", birthday);
		tvBirthday.setText(birthday == null ? "" : UtilsDate.getDateStr(birthday));
	}

	@Override
	public void onClick(View v) {
		if (v == ivPhoto) {
			new SelectPhotoDialog(this, 1, true, 256, 256).show();
		} else if (v == tvBirthday) {
			new SelectDateDialog(this, "选择生日", memberObj.getDate("birthday")) {
				@Override
				public void onSelect(Date selectedDate) {
					showBirthday(selectedDate);
				}
			}.show();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Codes 4 and 5 deliver a finished image and only update photoFile and the preview;
			// code 6 is a camera shot that is first sent to cropping at 256 by 256.
			switch (requestCode) {
			case 4:// 从相册选择
				// Only the first selected image is used.
				photoFile = ((ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable("images")).get(0).imagePath;
				CherryUtils.loadFileImage(photoFile, ivPhoto, 250000, false, mAsyncTasks, -1, null);
				break;
			case 5:// 剪切完成
				// The crop result is always read from the fixed Config.CROP_TEMP_FILE path.
				photoFile = Config.CROP_TEMP_FILE;
				CherryUtils.loadFileImage(photoFile, ivPhoto, 250000, false, mAsyncTasks, -1, null);
				break;
			case 6:// 拍照后剪切
				SelectImage.imageCrop(this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 256, 256);
				break;
			}
		}
	}

	/**
	 * The birthday is already in memberObj from showBirthday, so only the text fields and spinner
	 * are copied here.
	 */
	private void submit() {
		memberObj.put("name", edName.getText().toString());
		memberObj.put("nickName", edNickName.getText().toString());
		memberObj.put("sex", spinnerSex.getSelectedItem());
		memberObj.put("cardNo", edCardNo.getText().toString());
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				try {
					// Parsing is inside the try, so an empty or unparseable reply lands in the
					// catch: the dialog is hidden, the failure toast shown, and the screen stays
					// open. Config is updated before uploadPhoto because the upload reads the id
					// from it.
					Config.setMemberObj(JSONObject.parseObject(result.getData()));
					// Stores the saved record as a setting so it outlives this process.
					Cherry.setSetting("jsonMember", Config.getMemberObj().toJSONString());
					uploadPhoto();
				} catch (Exception e) {
					hideLoadingDialog();
					showShortToast("保存个人资料失败");
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("jsonMember", memberObj.toJSONString());
		// Not cancellable, and it stays up through both the save and the upload; finishSaved or
		// the catch hides it.
		showLoadingDialog("正在保存个人资料...", false);
		task.start(new HttpAsyncTask.HttpRequestParam("http://api.example:8616/crmMemberManage/modifyMemberInfo.action", params));
	}

	/**
	 * Second step of a save, run only after the record was accepted.
	 */
	private void uploadPhoto() {
		if (photoFile == null) {
			finishSaved();
			return;
		}
		setLoadingDialogMessage("正在上传头像...");
		new UploadOneImageAsyncTask("member", Config.getMemberObj().getLong("id"), "portrait", "会员头像",
				new File(photoFile), mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				// Finishes as saved once the upload task returns, whatever its result.
				finishSaved();
			}
		}.start();
	}

	private void finishSaved() {
		hideLoadingDialog();
		showShortToast("保存个人资料成功");
		// Tells the caller the member record changed so it can refresh.
		setResult(RESULT_OK);
		defaultFinish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.ok:
			// submit runs only when every rule passes; a failed rule keeps the screen as is.
			if (validator.validate()) {
				submit();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
