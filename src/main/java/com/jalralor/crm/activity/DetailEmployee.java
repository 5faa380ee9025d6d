/*
 * Shows one employee's profile and evaluation scores, and lets the user assign store customers to
 * that employee through a checkbox dialog. onCreate reads the employee number, binds views
 * according to the cached function permissions, then starts the score request and the detail
 * request independently. Tapping a score tile opens the evaluation report for that period. The
 * assign button opens a dialog whose list adapter is filled from the server; each row's "checked"
 * field holds the selection, which row taps update and the confirm button collects into
 * assignedCustomerNumbers before posting it. The send-message button opens a chat, but only once
 * the detail response has filled empObj.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.HttpAsyncTask.HttpRequestParam;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.ConstellationUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.CircularImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailEmployee extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private String employeeNumber; // 员工编号
	/**
	 * Stays null until the detail response is parsed; the send-message click returns early while
	 * it is null.
	 */
	private JSONObject empObj; // 当前的员工信息
	private View btnAssignCustomer; // 分派客户按钮
	private View btnSendMessage; // 发消息按钮
	private TextView currentYearId, lastYearId, lastMonthId, lastWeekId;
	/**
	 * Cleared and rebuilt on every confirm of the assign dialog, so it holds only the latest
	 * selection.
	 */
	private List<String> assignedCustomerNumbers = new ArrayList<String>();
	private ListView customersListView;
	private LayoutInflater inflater;
	/**
	 * Recreated each time the assign dialog opens, so checkbox state from an earlier dialog is
	 * discarded.
	 */
	private MemberListViewAdater adapter;
	private LinearLayout laId;
	private LinearLayout currentavgscoreId // 当前年度
			, lastmonthavgmouthId // 上月平均综合
			, lastweekavgscoreId // 上周平均
			, lastyearscoreId; // 近一年平均

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_employee_detail);

		// Read before initViews because initViews compares it with the logged-in employee's number
		// to decide whether to hide the send-message button.
		employeeNumber = super.getIntent().getExtras().getString("employeeNumber");
		initViews();
		initEvents();
		// The score request starts before the detail request and does not touch the loading
		// dialog, which the detail request shows and hides.
		this.loadEvaluateSingleReportData();
		this.loadEmployeeDetail();
	}

	@Override
	protected void initViews() {
		btnAssignCustomer = findViewById(R.id.btn_assign_customer);
		// Function codes in FunctionCache gate features: without the assign permission the button
		// is gone, and without the evaluate permission the whole score block is hidden.
		if (!FunctionCache.has("ASSIGN_MEMBER_TO_EMPLOYEE")) {
			btnAssignCustomer.setVisibility(View.GONE);
		}
		btnSendMessage = findViewById(R.id.btn_send_message);
		// Hides messaging when the profile being viewed is the logged-in employee's own.
		if (Config.getEmployeeObj().getString("number").equals(employeeNumber)) {
			btnSendMessage.setVisibility(View.GONE);
		}
		laId = (LinearLayout) findViewById(R.id.laId);
		if (!FunctionCache.has("VIEW_EMPLOYEE_EVALUATE")) {
			laId.setVisibility(View.GONE);
		}
		 lastweekavgscoreId = (LinearLayout) findViewById(R.id.lastweekavgscoreId);
		 lastmonthavgmouthId = (LinearLayout) findViewById(R.id.lastmonthavgmouthId);
		 lastyearscoreId = (LinearLayout) findViewById(R.id.lastyearscoreId);
		 currentavgscoreId = (LinearLayout) findViewById(R.id.currentavgscoreId);
		
		lastWeekId = (TextView) findViewById(R.id.lastWeekId);
		lastMonthId = (TextView) findViewById(R.id.lastMonthId);
		lastYearId = (TextView) findViewById(R.id.lastYearId);
		currentYearId = (TextView) findViewById(R.id.currentMonthId);
		inflater = super.getLayoutInflater();
	}

	@Override
	protected void initEvents() {
		btnAssignCustomer.setOnClickListener(this);
		btnSendMessage.setOnClickListener(this);
		 lastweekavgscoreId.setOnClickListener(this);
		 lastmonthavgmouthId.setOnClickListener(this);
		 lastyearscoreId.setOnClickListener(this);
		 currentavgscoreId.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in initViews.
		if (v == btnAssignCustomer) {
			this.loadCustomerList();
		} else if (v == btnSendMessage) {
			if (empObj == null) {
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putString("to", empObj.getString("loginName"));
			bundle.putString("toNumber", empObj.getString("memberNumber"));
			bundle.putString("nickName", empObj.getString("nickName"));
			super.startActivity(ChatActivity.class, bundle);
		}else if(v== lastweekavgscoreId){
			// Each report tile passes a period type (lastWeek, lastMonth or lastYear) and the
			// employee number as empId to EvaluateReport.
			Bundle bundle =new Bundle();
			bundle.putString("type", "lastWeek");
			bundle.putString("empId", ""+employeeNumber);
			super.startActivity(EvaluateReport.class,bundle);
		}else if(v== lastmonthavgmouthId){
			Bundle bundle =new Bundle();
			bundle.putString("type", "lastMonth");
			bundle.putString("empId", ""+employeeNumber);
			super.startActivity(EvaluateReport.class,bundle);
		}else if(v== lastyearscoreId){
			Bundle bundle =new Bundle();
			bundle.putString("type", "lastYear");
			bundle.putString("empId", ""+employeeNumber);
			super.startActivity(EvaluateReport.class,bundle);
		}else if(v== currentavgscoreId){
			
		}
	}

	@SuppressLint("InflateParams")
	private void loadCustomerList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.dialog_assign_customers, null);
		customersListView = (ListView) view.findViewById(R.id.customersListView);
		customersListView.setOnItemClickListener(this);
		// The adapter must exist before loadEmployeeCustomers runs, because that request's
		// callback adds its rows to this adapter.
		adapter = new MemberListViewAdater(this, customersListView);
		this.loadEmployeeCustomers();

		builder.setView(view);
		builder.setTitle("分派客户");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Collects every row whose "checked" value is non-null. onItemClick stores 1 or
				// null, so with five rows and two ticked, two customer numbers are submitted.
				assignedCustomerNumbers.clear();
				// 要分派的用户
				JSONObject item;
				for (int i = 0; i < adapter.getCount(); i++) {
					item = (JSONObject) adapter.getItem(i);
					String checked = item.getString("checked");
					if (checked != null) {
						assignedCustomerNumbers.add(item.getString("number"));
					}
				}
				submitAssignCustomerToEmployee();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	// 分派客户
	private void submitAssignCustomerToEmployee() {
		Map<String, String> params = new HashMap<String, String>();
		// The selected numbers are sent as a JSON array string, for example ["C01","C02"] for two
		// ticked rows.
		params.put("jsonCustomerNumbers", JSON.toJSONString(this.assignedCustomerNumbers)); // 提交
																														// Json
																														// 格式编号数组
		params.put("employeeNumber", this.employeeNumber); // 员工编号
		HttpAsyncTask task = new HttpAsyncTask(this.mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// A success toast appears only on status 200 with type "info"; any other reply is
				// silent.
				if (result.getStatusCode() == 200) {
					String data = result.getData();
					JSONObject obj = JSONObject.parseObject(data);
					if (obj.getString("type").equals("info")) {
						showShortToast("分派客户成功");
					}
				}
			};
		};
		task.start(new HttpRequestParam[] { new HttpRequestParam("http://shop.example:8616/crmStoreCustomerManage/saveEmployeeCustomerRelation.action", params) });
	}

	// 加载员工当前的客户
	private void loadEmployeeCustomers() {
		@SuppressWarnings("unchecked")
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				if (result.getStatusCode() == 200) {
					String data = result.getData();
					JSONArray arr = JSONArray.parseArray(data);
					// Rows arrive as JSON objects; each row's server-supplied "checked" field sets
					// the initial state of its checkbox in getView.
					adapter.addJsonArray(arr);
				}
			}
		};
		String url = "http://shop.example:8616/crmStoreCustomerManage/getStoreCustomerListCheckBox.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("employeeNumber", this.employeeNumber);
		HttpRequestParam params = new HttpRequestParam(url, requestParams);
		task.execute(new HttpRequestParam[] { params });
	}

	// 读取员工详细信息
	private void loadEmployeeDetail() {
		HttpAsyncTask task = new HttpAsyncTask(this.mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// Hidden first so the dialog closes whether the status is an error or not.
				hideLoadingDialog();
				if (result.getStatusCode() != 200) {
					showShortToast("读取数据错误");
				} else {
					String data = result.getData();
					empObj = JSONObject.parseObject(data);
					// 初始化头像
					CircularImage photo = (CircularImage) findViewById(R.id.photo);
					String url = UrlUtils.createGetImageUrl(null, "employee", employeeNumber, "portrait");
					CherryUtils.loadHttpImage(url, photo, 90000, false, DetailEmployee.this.mAsyncTasks, R.drawable.employee_photo_default, null);

					TextView tvName = (TextView) findViewById(R.id.name);
					TextView tvDept = (TextView) findViewById(R.id.dept);
					TextView tvMobile = (TextView) findViewById(R.id.mobile);
					TextView tvPost = (TextView) findViewById(R.id.post);
					ImageView ivSex = (ImageView) findViewById(R.id.sex);
					String empName = empObj.getString("name");
					String deptName = empObj.getString("dept");
					String mobile = empObj.getString("mobile");
					String sex = empObj.getString("sex");
					// Any sex value other than 男, including a missing one, gets the female icon.
					if ("男".equals(sex)) {
						ivSex.setImageResource(R.drawable.male);
					} else {
						ivSex.setImageResource(R.drawable.female);
					}
					tvName.setText(empName);
					// Department is shown whenever it is non-null, while mobile also skips an
					// empty string.
					if (deptName != null) {
						tvDept.setText(deptName);
						tvDept.setVisibility(View.VISIBLE);
					}
					if (!TextUtils.isEmpty(mobile)) {
						tvMobile.setText(mobile);
						tvMobile.setVisibility(View.VISIBLE);
					}
					tvPost.setText(empObj.getString("post"));

					TextView tvAge = (TextView) findViewById(R.id.age);
					ImageView ivConstellation = (ImageView) findViewById(R.id.constellation);

					Date bd = empObj.getDate("birthday");

					if (bd != null) {
						// The same index selects from two parallel arrays, the icon in csImage and
						// the color in csColor; the icon's background must be a GradientDrawable
						// for the color cast to hold.
						int index = UtilsDate.calculateConstellationByBirthday(bd);
						ivConstellation.setImageResource(ConstellationUtils.csImage[index]);

						GradientDrawable gd = (GradientDrawable) ivConstellation.getBackground();
						gd.setColor(ConstellationUtils.csColor[index]);
						ivConstellation.setVisibility(View.VISIBLE);

						tvAge.setText("" + UtilsDate.calculateAgeByBirthday(bd));

						tvAge.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("employeeNumber", employeeNumber);
		this.showLoadingDialog("数据载入中...", false);
		task.start(new HttpRequestParam[] { new HttpRequestParam("http://shop.example:8616/crmEmployeeManage/getStoreEmployeeDetail.action", params) });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ViewHolder set in getView. The toggled state is copied into the row's
		// JSON item so it survives view recycling and is what the confirm button reads.
		ViewHolder holder = (ViewHolder) view.getTag();
		// 改变CheckBox的结果
		holder.cbChecked.toggle();
		JSONObject item = (JSONObject) adapter.getItem(position);
		if (holder.cbChecked.isChecked()) {
			item.put("checked", 1);
		} else {
			item.put("checked", null);
		}
	}

	private class ViewHolder {
		CheckBox cbChecked;
		CircularImage ciPhoto;
		TextView tvName;
		TextView tvSex;
		TextView tvMobile;
	}

	class MemberListViewAdater extends MapAdapter {
		public MemberListViewAdater(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject item = (JSONObject) this.getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_member_checkout_list, null);

				holder.cbChecked = (CheckBox) convertView.findViewById(R.id.check);
				holder.ciPhoto = (CircularImage) convertView.findViewById(R.id.photo);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvSex = (TextView) convertView.findViewById(R.id.sex);
				holder.tvMobile = (TextView) convertView.findViewById(R.id.mobile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Long id = item.getLong("id");
			// 初始化顾客头像
			String url = UrlUtils.createGetImageUrl(null, "member", id, "portrait");
			CherryUtils.loadHttpImage(url, holder.ciPhoto, 1000000, true, DetailEmployee.this.mAsyncTasks, R.drawable.employee_photo_default, null);
			String checked = DataConvert.toString(item.getString("checked"));
			// A null "checked" value leaves the box unticked; any other value ticks it.
			holder.cbChecked.setChecked(checked == null ? false : true);
			holder.tvName.setText(item.getString("name"));
			holder.tvSex.setText(item.getString("sex"));
			holder.tvMobile.setText(item.getString("mobile"));
			return convertView;
		}
	}

	/***
	 * 评论项目加载
	 */
	private void loadEvaluateSingleReportData() {
		HttpAsyncTask task = new HttpAsyncTask() {
			protected void onPostExecute(HttpResult result) {
				// The raw result is logged on every response, whatever its status.
				Log.i("test", result.toString());
				if (result.getStatusCode() == 200) {
					String data = result.getData();
					JSONObject obj = JSON.parseObject(data);
					String lastWeekScore = obj.getString("lastWeek");
					String lastMonthScore = obj.getString("lastMonth");
					String lastYearScore = obj.getString("lastYear");
					String currentYearScore = obj.getString("currentYear");
					// A score may arrive absent or as the literal text "null"; either case leaves
					// that text view unchanged.
					if (!"null".equals(lastWeekScore) && lastWeekScore != null) {
						lastWeekId.setText("" + CherryUtils.round(DataConvert.toDouble(lastWeekScore), 1));
					}
					if (!"null".equals(lastMonthScore) && lastMonthScore != null) {
						lastMonthId.setText("" + CherryUtils.round(DataConvert.toDouble(lastMonthScore), 1));
					}
					if (!"null".equals(lastYearScore) && lastYearScore != null) {
						lastYearId.setText("" + CherryUtils.round(DataConvert.toDouble(lastYearScore), 1));
					}
					if (currentYearScore != null && !"null".equals(currentYearScore)) {
						currentYearId.setText("" + CherryUtils.round(DataConvert.toDouble(currentYearScore), 1));
					}

				}

			};
		};
		String url = "http://shop.example:8616/crmEvaluateManage/getEvaluateSingleReport.action";
		Map<String, String> pa = new HashMap<String, String>();
		// Concatenation turns a null employee number into the text "null" rather than leaving the
		// parameter null.
		pa.put("empId", "" + this.employeeNumber);
		HttpRequestParam params = new HttpRequestParam(url, pa);
		task.execute(new HttpRequestParam[] { params });
	}
}
