/*
 * Gathers a new employee's personal data, department, roles, login account and optional portrait,
 * then saves it in two stages. initViews starts background loads of the department and role lists
 * into deptList and roleList, and the pick dialogs do nothing until those arrive. On OK, submit
 * posts the employee, user and role ids as JSON strings. The returned id is stored in empObj, and
 * uploadPhotos sends any chosen photo before the activity returns empObj to its caller with
 * RESULT_OK.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.EqualOtherValidation;
import com.jalralor.validation.validations.IDNumberValidation;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.MultiChoicDialog;
import com.jalralor.view.SingleChoicDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddEmployee extends BaseActivity  implements View.OnClickListener {

	private SelectPhotoDialog selectPhotoDialog;

	private TextView tvDept,tvRole;
	private Spinner spinnerSex;
	private EditText edName,edIdNumber,edMobile,edEmail,edAddress,edBaseWage,edPost,edUserName,edPassword,edPasswordAgain;
	private ImageView ivPhoto;
	private TextValidator validator;

	/**
	 * Stays null until loadDeptList gets a 200 response that contains rows; selectDept ignores
	 * taps while it is null or empty.
	 */
	private List<Map<String, Object>> deptList = null;
	/**
	 * Passed back to the dialog as the preselected entry and sent as-is, so it is null in the
	 * request if the user never picks a department.
	 */
	private String deptId = null;
	private List<Map<String, Object>> roleList = null;
	/**
	 * Starts empty and is replaced wholesale by the multi-choice dialog's selection; submit
	 * refuses to send while it is empty.
	 */
	private Set<String> roleIds = new HashSet<>();

	/**
	 * Path of the album image or the crop temp file; left null when no photo is chosen, which
	 * makes the upload list empty.
	 */
	private String photoFile = null;
	/**
	 * A field rather than a local because the response handler adds the server id to it and
	 * uploadPhotos hands it back to the caller.
	 */
	private JSONObject empObj = new JSONObject();
	private JSONObject userObj = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_employee);
		// Must run before the validator is built, because the validation models bind to the
		// EditText fields assigned in initViews.
		initViews();
		initEvents();
		// Mobile numbers must be 11 digits starting with 1 then 3, 5, 7 or 8, so 13812345678
		// passes and 12812345678 fails; login names take 4 to 20 CJK characters, letters, digits
		// or underscores; passwords need at least 3 characters, and the repeat must equal the
		// first.
		validator = new TextValidator(this)
				.add(new ValidationModel(edName, new RegexValidation(null, "必须输入姓名", "", true)))
				.add(new ValidationModel(edIdNumber, new IDNumberValidation("", "请输入正确的身份证号", false)))
				.add(new ValidationModel(edMobile, new RegexValidation("^[1][3578]\\d{9}$", "", "请输入正确的11位手机号", false)))
				.add(new ValidationModel(edEmail, new RegexValidation("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$", "", "请输入正确的Email地址", false)))
				.add(new ValidationModel(edPost, new RegexValidation(null, "必须输入职位头衔", "", true)))
				.add(new ValidationModel(edUserName, new RegexValidation("^[\\u4E00-\\u9FA5\\uf900-\\ufa2d\\w]{4,20}$", "用户名不能为空", "登录名只 能用 中文、英文、数字、下划线、4-20个字符", true)))
				.add(new ValidationModel(edPassword, new RegexValidation("^.{3,}$", "密码不能为空", "密码长度不能少于3位", true)))
				.add(new ValidationModel(edPasswordAgain, new EqualOtherValidation(edPassword, "两次输入密码不一致")))
				.execute();
	}

	@Override
	protected void initViews() {
		ivPhoto = (ImageView) findViewById(R.id.iv_shop_main_logo);
		tvDept = (TextView) findViewById(R.id.tv_employee_dept);
		// Both list loads start here and finish asynchronously, so the user may tap a picker
		// before its list has arrived.
		loadDeptList();
		tvRole = (TextView)findViewById(R.id.tv_employee_role);
		loadRoleList();
		spinnerSex = (Spinner)findViewById(R.id.sp_employee_sex);
		edPost = (EditText) findViewById(R.id.ed_employee_post);
		edName = (EditText) findViewById(R.id.ed_employee_name);
		edIdNumber = (EditText) findViewById(R.id.ed_employee_idnumber);
		edMobile = (EditText) findViewById(R.id.ed_employee_mobile);
		edEmail = (EditText) findViewById(R.id.ed_employee_email);
		edAddress = (EditText) findViewById(R.id.ed_employee_address);
		edBaseWage = (EditText) findViewById(R.id.ed_employee_base_wage);
		edUserName = (EditText) findViewById(R.id.ed_employee_username);
		edPassword = (EditText) findViewById(R.id.ed_employee_password);
		edPasswordAgain = (EditText) findViewById(R.id.ed_employee_password_again);
		selectPhotoDialog = new SelectPhotoDialog(this, 1, true, 256, 256);
	}

	@Override
	protected void initEvents() {
		tvDept.setOnClickListener(this);
		tvRole.setOnClickListener(this);
		ivPhoto.setOnClickListener(this);
	}

	private void selectDept(final TextView tv){
		if(deptList==null || deptList.isEmpty()){
			return;
		}
		// The id and text keys match those written by loadDeptList, and deptId marks the earlier
		// choice.
		new SingleChoicDialog(this,"选择员工所属部门",deptList,"id","text",deptId){
			@Override
			protected void onSelect(String id,Map<String, Object> current) {
				deptId = id;
				// deptId is updated even when current is null, in which case the label keeps its
				// old text.
				if(current!=null){
					String text=DataConvert.toString(current.get("text"));
					tv.setText(text);
				}
			}
		};
	}
	private void selectRole(final TextView tv){
		if(roleList==null || roleList.isEmpty()){
			return;
		}
		new MultiChoicDialog(this,"选择员工角色",roleList,"id","text",roleIds){
			@Override
			protected void onSelect(Set<String> items,List<Map<String,Object>> items2) {
				roleIds=items;
				// Each name is prefixed with a comma and the first character is dropped, so Admin
				// and Sales give ",Admin,Sales" then "Admin,Sales"; an empty selection clears the
				// label.
				String s="";
				if(!items2.isEmpty()){
					StringBuffer sb = new StringBuffer();
					for(Map<String,Object> current:items2){
						String text=DataConvert.toString(current.get("text"));
						sb.append(","+text);
					}
					s= sb.substring(1);
				}
				tv.setText(s);
			}
		};
	}

	@Override
	public void onClick(View v) {
		if(v==tvDept){
			selectDept((TextView)v);
		} else if(v==tvRole){
			selectRole((TextView) v);
		} else if(v==ivPhoto){
			selectPhotoDialog.show();
		}
	}

	private void submit(){
		// The text validator covers only input fields, so the role selection is checked here
		// separately.
		if(roleIds.isEmpty()){
			showShortToast("请选择员工职位");
			return;
		}
		// The dialog stays up until the upload completes or a failure path hides it.
		showLoadingDialog("正在保存员工数据...",false);
		empObj.put("name", edName.getText().toString());
		// Stores the spinner's selected item object itself, not a text copy.
		empObj.put("sex", spinnerSex.getSelectedItem());
		empObj.put("idNumber", edIdNumber.getText().toString());
		empObj.put("mobile", edMobile.getText().toString());
		empObj.put("email", edEmail.getText().toString());
		empObj.put("address", edAddress.getText().toString());
		empObj.put("baseWage", edBaseWage.getText().toString());
		empObj.put("deptId", deptId);
		empObj.put("post", edPost.getText().toString());
		userObj.put("loginName", edUserName.getText().toString());
		userObj.put("password", edPassword.getText().toString());
		Map<String, String> params = new HashMap<>();
		params.put("jsonStoreEmployee", empObj.toJSONString());
		params.put("jsonUser",userObj.toJSONString());
		// Serialized as a JSON array of the selected ids, e.g. ["3","7"].
		params.put("jsonRoleIds", JSON.toJSONString(roleIds));
		HttpAsyncTask task=new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				if(result.getStatusCode()==200){
					try {
						// A body that is not a JSON object with an id, such as a plain error text,
						// fails here and lands in the catch, which shows the raw body.
						Long empId=JSONObject.parseObject(result.getData()).getLong("id");
						empObj.put("id", empId);
						List<UploadFileAsyncTask.UploadFileTaskParam> params=new ArrayList<>();

						// With no photo the list stays empty but still goes through uploadPhotos,
						// so success always ends in the same place.
						if (!TextUtils.isEmpty(photoFile)) {
							Map<String, String> param = new HashMap<>();
							param.put("category", "employee");
							// Ties the uploaded image to the employee id just returned.
							param.put("dataId", DataConvert.toString(empId));
							param.put("description", "员工头像照片");
							param.put("function", "portrait");
							UploadFileAsyncTask.UploadFileTaskParam uploadParam=new UploadFileAsyncTask.UploadFileTaskParam("http://crm.example:8616/crmImageManage/uploadImage.action",param,new File(photoFile));
							params.add(uploadParam);
						}
						uploadPhotos(params);
					} catch (Exception e) {
						hideLoadingDialog();
						showShortToast(result.getData());
					}
				}else {
					hideLoadingDialog();
					showShortToast(result.getData());
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/crmEmployeeManage/addEmployee.action",params));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Results other than RESULT_OK go straight to the superclass.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				// picked from the album
				case 4: {
					// Only the first returned image is used.
					ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable("images");
					BucketHelper.ImageItem ii=images.get(0);
					CherryUtils.loadFileImage(ii.imagePath,ivPhoto,16384, false, mAsyncTasks,-1,null);
					photoFile = ii.imagePath;
					return;
				}
				// cropping finished
				case 5:{
					CherryUtils.loadFileImage(Config.CROP_TEMP_FILE,ivPhoto,16384, false, mAsyncTasks,-1,null);
					// Unlike cases 4 and 6, this one breaks, so the superclass handler also runs.
					photoFile=Config.CROP_TEMP_FILE;
					break;
				}
				// photo taken, crop it next
				case 6: {
					// photoFile is not set here; only the crop result handled above assigns it.
					SelectImage.imageCrop(this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 256, 256);
					return;
				}
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadPhotos(List<UploadFileAsyncTask.UploadFileTaskParam> params){
		UploadFileAsyncTask task=new UploadFileAsyncTask(mAsyncTasks){

			@Override
			protected void onPostExecute(Void result) {
				// No upload outcome is checked; completion always reports success and returns
				// empObj, now carrying the server id, as the data extra.
				super.onPostExecute(result);
				hideLoadingDialog();
				showShortToast("增加员工成功");
				Intent intent=new Intent();
				intent.putExtra("data",empObj.toJSONString());
				setResult(RESULT_OK,intent);
				defaultFinish();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Progress values are ignored; only the dialog text changes.
				setLoadingDialogMessage("正在上传照片...");
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	private void loadDeptList(){
		final HttpAsyncTask task=new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				try{
					if(result.getStatusCode() == 200 ) {
						String str = result.getData();
						JSONObject obj = JSONObject.parseObject(str);
						// A 200 response without rows leaves deptList null, so the department
						// picker stays inert.
						if(obj.containsKey("rows")){
							JSONArray deptArr=obj.getJSONArray("rows");
							deptList=new ArrayList<>();
							for(int i=0;i<deptArr.size();i++){
								JSONObject dept=deptArr.getJSONObject(i);
								Map<String,Object> item=new HashMap<>();
								// Server name and id are renamed to the text and id keys the
								// choice dialog reads.
								item.put("text",dept.get("name"));
								item.put("id",dept.get("id"));
								deptList.add(item);
							}
						}
					}else{
						showShortToast("读取部门数据错误");
					}
				}catch(Exception e){
					showShortToast("读取部门数据错误");
				}
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/crmDeptManage/storeDeptList.action", null));
	}
	private void loadRoleList(){
		final HttpAsyncTask task=new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				try{
					if(result.getStatusCode() == 200 ) {
						String str = result.getData();
						JSONObject obj = JSONObject.parseObject(str);
						if(obj.containsKey("rows")){
							JSONArray arr=obj.getJSONArray("rows");
							// Same mapping as loadDeptList; a response without rows leaves
							// roleList null and the role picker inert.
							roleList=new ArrayList<>();
							for(int i=0;i<arr.size();i++){
								JSONObject dept=arr.getJSONObject(i);
								Map<String,Object> item=new HashMap<>();
								item.put("text",dept.get("name"));
								item.put("id",dept.get("id"));
								roleList.add(item);
							}
						}
					}else{
						showShortToast("读取角色数据错误");
					}
				}catch(Exception e){
					showShortToast("读取角色数据错误");
				}
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/crmRoleManage/storeRoleList.action", null));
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
				this.finish();
				break;
			case R.id.ok:
				// Invalid input stops here without calling submit.
				if(!validator.validate()){
					return super.onOptionsItemSelected(item);
				}
				submit();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
