/*
 * Lets the user edit one stored expense record. On create it fetches the record by the id in the
 * launching intent and fills the form. The user then picks a type from a server-loaded popup list,
 * a status from a two-item drop-down, and a year and month from a date dialog. Year and month live
 * in currentYear and currentMonth, with the month zero-based as DatePicker uses it; it becomes
 * 1–12 only for display and submission. The OK menu item runs the validator and, if it passes,
 * posts the fields as JSON and closes with RESULT_OK when the server replies with type "info".
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明  修改费用信息
 */
public class ModifyExpense extends BaseActivity implements View.OnClickListener {
	// 费用信息各字段
	private TextView expenseType;// 费用类别
	private EditText expenseAmount;// 费用金额
	private EditText expenseRemark;// 备注
	private TextView expenseYearMonthTextView; // 费用产生年月
	private TextView ddStatusId; // 费用状态
	/**
	 * Rebuilt on every click of the status field, so it holds only the most recent drop-down.
	 */
	private PopMenu pmStatus;
	// 弹出选择框(费用类别)
	private ListView expenseTypeListView;
	/**
	 * Created anew on each click of the type field; the list's item handler dismisses it after a
	 * pick.
	 */
	private PopupWindow selectPopupWindow = null;

	// 布局加载器
	private LayoutInflater inflater;

	/**
	 * Both stay null until the server record arrives, and the date dialog refuses to open while
	 * either is null; currentMonth holds 0–11.
	 */
	private Integer currentYear = null;// 当前年月
	private Integer currentMonth = null;

	/**
	 * Read from the "id" extra of the launching intent and used both to load the record and to
	 * identify it on save.
	 */
	private String storeExpenseId;

	private TextValidator validator;

	/**
	 * Set only when the type list reply arrives; the popup's item handler reads the picked row
	 * from it.
	 */
	private ExpenseTypeListAdapter adapter;


	/**
	 * Reused across submits; each submit overwrites the same keys before serialising, so no stale
	 * values survive.
	 */
	private JSONObject expenseObj = new JSONObject(); // 费用信息对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_expense);

		Intent intent = getIntent();
		storeExpenseId = intent.getExtras().getString("id");

		// 调用初始化控件方法
		this.initViews();
		// 初始化事件
		this.initEvents();
		
		
		// Built after initViews so the checked views exist; adds one rule each for type,
		// year-month and amount with the message for that field, and validate() is checked again
		// before each submit.
		validator = new TextValidator(this)
		.add(new ValidationModel(expenseType, 
				new RegexValidation(null, "必须输入费用类别", "", true)))
        .add(new ValidationModel(expenseYearMonthTextView, 
				new RegexValidation(null, "请选择产生年月", "", true)))
		.add(new ValidationModel(expenseAmount, 
				new RegexValidation(null, "请输入费用金额", "", true)))
		.execute();
		
	}

	/**
	 * Binds the form views and starts the record load; the load is asynchronous, so the fields
	 * fill later, after initEvents and the validator setup have run.
	 */
	@Override
	protected void initViews() {
		// 费用类别textView
		expenseType = (TextView) this.findViewById(R.id.expenseTypeId);
		// 费用金额editText
		expenseAmount = (EditText) this.findViewById(R.id.expenseAmount);
		// 备注editText
		expenseRemark = (EditText) this.findViewById(R.id.expenseRemark);
		// 产生年月
		expenseYearMonthTextView = (TextView) this.findViewById(R.id.expenseYearMonth);
		// 费用状态
		ddStatusId = (TextView) this.findViewById(R.id.ddStatusId);
		
		// 布局加载
		inflater = this.getLayoutInflater();
		//从服务器获取数据
		this.loadDataByServer();
		
	}

	@Override
	protected void initEvents() {
		// Status and type clicks are routed through onClick below; the year-month field uses its
		// own listener class.
		ddStatusId.setOnClickListener(this);
		expenseType.setOnClickListener(this);
		findViewById(R.id.imgbtnId).setOnClickListener(this);
		expenseYearMonthTextView.setOnClickListener(new TextViewListener()); // 产生年月控件点击事件
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				this.finish();
			break;

			case R.id.ok:
				// Submits only when every registered rule passes.
				if(validator.validate()){
					this.submit(item);
				}
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	//服务器获取费用数据，并填充到表单
	private void loadDataByServer() {
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// On any other status the form is left unfilled and nothing is shown to the user.
				if(result.getStatusCode() == 200){
					Log.i("test", result.getData());
					String resultStr = result.getData();
					JSONObject jsonObj = JSONObject.parseObject(resultStr);
					String expenseYear = jsonObj.getString("expenseYear");
					String expenseMonth = jsonObj.getString("expenseMonth");
					currentYear = Integer.parseInt(expenseYear);
					// The server sends months as 1–12; subtracting 1 gives DatePicker's 0–11, e.g.
					// "3" becomes 2.
					currentMonth = Integer.parseInt(expenseMonth) - 1; // 月份从0开始
					expenseType.setText(jsonObj.getString("expenseType")); //费用类别  
					expenseAmount.setText(jsonObj.getString("amount"));
					// Built from the server's own month string, so the label already shows 1–12.
					expenseYearMonthTextView.setText(expenseYear + "年" + expenseMonth + "月");
					expenseRemark.setText(jsonObj.getString("expenseRemark"));
					ddStatusId.setText(jsonObj.getString("expenseStatus"));
				}
			}
		};		
		String url = "http://api.example:8616/crmExpenseManage/getStoreExpenseByExpenseId.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		
		requestParams.put("storeExpenseId", this.storeExpenseId);
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);
		httpAsyncTask.execute(params);
	}
	
	private void submit(final MenuItem menu){
		// Blocks repeat posts until the reply; re-enabled on any failure and left disabled on
		// success because the activity finishes.
		menu.setEnabled(false);

		//收集费用信息
		expenseObj.put("id", this.storeExpenseId);
		expenseObj.put("expenseType", this.expenseType.getText().toString());
		expenseObj.put("expenseYear", this.currentYear);
		// Example: currentMonth 2, set from the picker or from a loaded "3", is sent as 3.
		expenseObj.put("expenseMonth", this.currentMonth + 1); //将0-~11 转换成 1~12月
		expenseObj.put("amount", this.expenseAmount.getText().toString());
		expenseObj.put("expenseRemark", this.expenseRemark.getText().toString());
		expenseObj.put("expenseStatus",  this.ddStatusId.getText().toString());
		
		Map<String, String> params = new HashMap<String, String>();
		// The whole record travels as one JSON string under a single form parameter.
		params.put("jsonStoreExpense", expenseObj.toJSONString());
		// Captured so the inner task can show toasts and finish this activity.
		final ModifyExpense expense = this;
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				if(result.getStatusCode() == 200){
					String data = result.getData();
					JSONObject jsonObj = JSONObject.parseObject(data);
					
					// Success only when the reply JSON has type "info"; any other type, like a
					// non-200 status, just re-enables the menu item.
					if(jsonObj.getString("type").equals("info") 
							){
						Toast.makeText(expense, "修改费用信息成功", Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						expense.finish();
					}else{
						menu.setEnabled(true);
					}
				}else{
					menu.setEnabled(true);
				}
			}
		};
		// Submitted on AsyncTask's thread pool instead of through execute(), so it does not wait
		// behind other tasks on the serial executor.
		httpAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new HttpAsyncTask.HttpRequestParam("http://api.example:8616/crmExpenseManage/modifyStoreExpense.action", params));
	}
	
	@Override
	public void onClick(View v) {
		// Opens the expense list screen without finishing this one.
		if(v.getId() == R.id.imgbtnId) { //当返回
			this.startActivity(MyExpenseManagers.class);
		}else if(v.getId() == R.id.ddStatusId){
			// Sized to the status field's width; choosing an item only copies its text, so the
			// status is sent as that text.
			pmStatus = new PopMenu(this, this.ddStatusId.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) {
				@Override
				protected void onMenuClick(int position, String text, Map<String, Object> item) {
					ddStatusId.setText(text);
				}
			};

			pmStatus.addItems(new String[]{"收入", "支出"});
			pmStatus.showAsDropDown(v);
		}else if(v.getId() == R.id.expenseTypeId){
			this.initPopuWindow();
		}
	}

	/**
	 * 初始化费用类别选项框
	 */
	@SuppressLint("InflateParams")
	private void initPopuWindow(){
		// Inflated without a parent, which is what the lint suppression on this method covers.
		View loginwindow = this.getLayoutInflater().inflate(R.layout.options_expense, null); 
		expenseTypeListView = (ListView) loginwindow.findViewById(R.id.list);
		//设置选项框单击事件
		
		expenseTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is a map; toJSON turns it into a JSONObject so the display name can be
				// read by its key.
				Object temp = adapter.getItem(position);
				JSONObject jsonObj = (JSONObject) JSONObject.toJSON(temp);
				String expenseTypeName = jsonObj.getString("expenseTypeName");
				expenseType.setText(expenseTypeName);
				selectPopupWindow.dismiss();// 关闭窗口
			}
		});
		
		 
		//加载费用类别
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
		
			@Override
			protected void onPostExecute(HttpResult result) {
				if(result.getStatusCode() == 200){
					String resultStr = result.getData();
					
					// Each array element becomes a map holding its id, its display name and its
					// raw JSON; only the name is bound to a row.
					JSONArray resultJson = JSONArray.parseArray(resultStr);
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					for(int i=0;i<resultJson.size();i++){
						JSONObject jsonObj = resultJson.getJSONObject(i);
						String id = jsonObj.getString("id");
						String expenseType = jsonObj.getString("expenseType");
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("expenseId", id);
						map.put("expenseTypeName", expenseType);
						map.put("expenseTypeJson", jsonObj.toJSONString());
						
						list.add(map);  
					}
					String []from={"expenseTypeName"};
					int []to={R.id.item_text};
					adapter = new ExpenseTypeListAdapter(ModifyExpense.this, list, R.layout.option_item_expense, from, to);
					expenseTypeListView.setAdapter(adapter); 
				}
			}
		};
		
		String url = "http://api.example:8616/crmExpenseManage/getStoreExpenseTypeByParams.action";
		Map<String, String> param = new HashMap<String, String>();
		Map<String, String> requestParams = new HashMap<String, String>();
		// Limits the types to the current store, whose id comes from Config; the filter is sent as
		// a JSON string under "jsonParams".
		requestParams.put("storeId", Config.getStoreObj().getString("id"));
		param.put("jsonParams", JSON.toJSONString(requestParams));
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, param);
		httpAsyncTask.execute(params);
		
		//创建PopupWindow对象，loginwindow,弹出框的宽和高
		selectPopupWindow = new PopupWindow(loginwindow, expenseType.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,  true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置其他地方获取焦点，点击其他地方，窗口消失
		// Drops below the type field, shifted 3 pixels up.
		selectPopupWindow.showAsDropDown(expenseType, 0, -3);
	}
	 
	 
	// 费用类别listview适配器	
	public class ExpenseTypeListAdapter extends BaseAdapter{
		private List<Map<String, String>> list;
		private int resourceId;
		private String[] from;
		private int[] to;
		private LayoutInflater mInflater;
		
	
		public ExpenseTypeListAdapter(Context context,
				List<Map<String, String>> list, int resourceId,
				String[] from, int[] to) {
			super();
			this.list = list;
			this.resourceId = resourceId;
			this.from = from;
			this.to = to;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no own ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String,String> data = list.get(position);
			View v;
			// Reuses a recycled row when one is offered and inflates only otherwise.
			if (convertView == null) {
				v = mInflater.inflate(resourceId, parent,false);
			} else {
				v = convertView;
			}

			bindData(data, v);
			return v;

		}

		/**
		 * 绑定数据
		 * @param data ：map数据源
		 * @param view：视图
		 */
		private void bindData(Map<String,String> data, View view) {
			// Loops over to, so from must have at least as many entries.
			int count = to.length;

			for (int i = 0; i < count; i++) {
				View v = view.findViewById(to[i]);
				String key = from[i];
				String value = data.get(key);
				 // Targets that are not TextViews are skipped without error.
				 if (v instanceof TextView) {
					TextView tv = (TextView) v;
					tv.setText((String)value);
				}
			}
		}

	}

	/**
	 * 类说明: 产生年月日期控件的监听事件
	 */
	@SuppressLint("InflateParams")
	class TextViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Until the record has loaded there is no year or month to start from, so no dialog
			// opens.
			if (currentYear == null || currentMonth == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ModifyExpense.this);

			View view = inflater.inflate(
					R.layout.dialog_expense_year_month_set, null);

			// 初始化日期选择控件
			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.expenseYearMonthTimePicker);
			// Hides the third child of the picker's first nested group; which column that is
			// depends on the platform's DatePicker layout.
			if (datePicker != null) {
				((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0))
						.getChildAt(2).setVisibility(View.GONE);
			}
			datePicker.setCalendarViewShown(false);
			// The day is fixed at 1, since only year and month are read back.
			datePicker.init(currentYear, currentMonth, 1, null); // 设置初始时间

			builder.setView(view); // 设置弹出框view视图
			builder.setTitle("设置费用产生日期");

			// 设置确认和取消按钮
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// getMonth is zero-based and is stored as is; the label below adds 1.
					currentYear = datePicker.getYear();
					currentMonth = datePicker.getMonth();

					expenseYearMonthTextView.setText(String
							.valueOf(currentYear) + "年" + (currentMonth + 1)
							+ "月");
					dialog.cancel();
				}
			});
			builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {// 取消

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}

	}
}
