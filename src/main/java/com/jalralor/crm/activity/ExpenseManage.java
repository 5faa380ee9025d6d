/*
 * Lists store expenses for one year, optionally narrowed to chosen months, and lets the user add,
 * view, modify and delete them. Every reload goes through syncLoadPackageList, which writes the
 * year and sort order into the shared queryParams, sends it as one JSON string and refills
 * ExpenseListAdapter. The year arrows, the month dialog, a delete, and a successful return from
 * the add or modify screen all end in that call. queryParams outlives each request, so a month
 * filter stays in force across year changes until the dialog removes it.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.view.PopMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 费用管理
 *
 */
public class ExpenseManage extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private Button btnFilter;
	private ListView expenseListView;
	private ExpenseListAdapter adapter; // 费用的适配器
	// 添加请求参数
	private JSONObject queryParams;
	/**
	 * px and py hold the latest touch position in the list, recorded by the touch listener and
	 * read when placing the long-press menu.
	 */
	private float px;
	private float py;
	public TextView inputYear; // 输入的年份
	public ImageButton ibLeft, ibRight; //选择年份的左右按钮
	private ImageButton btnAdd;

	/**
	 * Set to the current calendar year in initViews and moved by the arrow buttons; the year
	 * filter is written only while this is non-null.
	 */
	private Integer currentYear = null; // 当前的年
	/**
	 * When non-null, syncLoadPackageList writes it over whatever months the filter dialog chose.
	 */
	private Integer currentMonth = null; // 当前的月
	private ListView lvMonths; // 月份列表
	private MonthListAdapter monthListAdapter;


	/**
	 * queryParams is created here, before onCreate, because initViews already starts a list
	 * request that writes into it.
	 */
	public ExpenseManage() {
		currentYear = null;
		currentMonth = null;
		queryParams = new JSONObject(); // 请求参数
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_manage);
		initViews();
		initEvents();

		// Assigned after initViews has started the first request. The result reaches onPostExecute
		// on the main thread only after onCreate returns, so the adapter exists by then.
		adapter = new ExpenseListAdapter(this, expenseListView);
	}

	@Override
	protected void initViews() {
		expenseListView = (ListView) findViewById(R.id.lv_expense);
		btnFilter = (Button) findViewById(R.id.expense_filter); // 筛选
		btnAdd = (ImageButton) findViewById(R.id.expense_add); // 添加
		// 年份
		inputYear = (TextView) findViewById(R.id.inputYear);
		ibLeft = (ImageButton) findViewById(R.id.left);
		ibRight = (ImageButton) findViewById(R.id.right);

		// Only the year is taken and no month filter is set, so the first load covers the whole
		// year.
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		currentYear = ca.get(Calendar.YEAR);
		// 查询列表信息
		syncLoadPackageList();
	}

	@Override
	protected void initEvents() {
		btnAdd.setOnClickListener(this);
		expenseListView.setOnItemClickListener(this); // 子类的单击监听
		expenseListView.setOnItemLongClickListener(this); // 子类的长按监听
		ibLeft.setOnClickListener(this);  //当前的年份
		ibRight.setOnClickListener(this);
		// Returns false so the list still handles the touch normally; the listener only records
		// coordinates.
		expenseListView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				px = event.getX();
				py = event.getY();
				return false;
			}
		});

		btnFilter.setOnClickListener(this); // 筛选条件
	}
	
	/**
	 * Builds and shows a dialog with twelve month rows, all unchecked each time it opens. The two
	 * buttons replace the rows with fresh all-checked or all-unchecked copies. Confirming turns
	 * the checked months into the expenseMonth filter and reloads the list.
	 */
	@SuppressLint("InflateParams") 
	private void loadExpenseMonthList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = getLayoutInflater().inflate(R.layout.dialog_month_expense, null);
		Button btnchekcall = (Button) view.findViewById(R.id.btnchekcall);	
		Button btnunchekcall = (Button) view.findViewById(R.id.btnunchekcall);	
		lvMonths = (ListView) view.findViewById(R.id.lvmonthist);

		monthListAdapter = new MonthListAdapter(this, lvMonths);
		// Each row holds the month number under expenseMonth, its checked flag, and the label
		// MonthListAdapter shows.
		JSONArray ja = new JSONArray(); //  1 - 12
		for (int i = 1; i <= 12; i++) {
			JSONObject mm = new JSONObject();
			mm.put("expenseMonth", i);
			mm.put("checked", false);
			mm.put("monthName", i + "月份");
			ja.add(mm);
		}
		monthListAdapter.clear();
		monthListAdapter.addJsonArray(ja);

		btnchekcall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONArray uncheckJa = new JSONArray();
				for (int i = 1; i <= 12; i++) {
					JSONObject mm = new JSONObject();
					mm.put("expenseMonth", i);
					mm.put("checked", true);
					mm.put("monthName", i + "月份");
					uncheckJa.add(mm);
				}
				monthListAdapter.clear();
				monthListAdapter.addJsonArray(uncheckJa);
			}
		});

		btnunchekcall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONArray uncheckJa = new JSONArray();
				for (int i = 1; i <= 12; i++) {
					JSONObject mm = new JSONObject();
					mm.put("expenseMonth", i);
					mm.put("checked", false);
					mm.put("monthName", i + "月份");
					uncheckJa.add(mm);
				}
				monthListAdapter.clear();
				monthListAdapter.addJsonArray(uncheckJa);
			}
		});

		builder.setView(view);
		builder.setTitle("选择月份");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				// The checkboxes write straight into these row objects, so reading them here gives
				// the user's choices in month order.
				for (int i = 0; i < monthListAdapter.getCount(); i++) {
					JSONObject item =(JSONObject) monthListAdapter.getItem(i);
					boolean checked = item.getBooleanValue("checked");
					if (checked) {
						sb.append(item.getString("expenseMonth") + ",");
					}
				}
				// 未选择任何月份时不按月份筛选
				int lastComma = sb.lastIndexOf(",");
				// Example: with months 3 and 5 checked the buffer is "3,5,", the last comma sits
				// at index 3, and the filter becomes "3,5".
				if (lastComma >= 0) {
					queryParams.put("expenseMonth", sb.substring(0, lastComma));
				} else {
					queryParams.remove("expenseMonth");
				}
				// The new filter is already in queryParams when the reload reads it.
				syncLoadPackageList(); //确认之后
                dialog.dismiss();
			}
		});

		builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
			case R.id.left:  //当前年的左键
				// Both arrows shift the year by one, show it, and reload with the new year; any
				// month filter in queryParams is kept.
				if(null != currentYear){
					currentYear = currentYear -1;
					inputYear.setText(currentYear+"");
					syncLoadPackageList();
				}
				break;
			case R.id.right: //当前年
				if(null != currentYear){
					currentYear = currentYear+1;
					inputYear.setText(currentYear+"");
					syncLoadPackageList();
				}
				break;
			case R.id.expense_filter: //选择月份
				loadExpenseMonthList();
				break;
			case R.id.expense_add: //新添加
				// Request code 1 marks an add; onActivityResult reloads when that screen returns
				// RESULT_OK.
				startActivityForResult(AddExpense.class, 1, null);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 条目的单击事件
		Object temp = adapter.getItem(position);
		// The item is converted with JSONObject.toJSON, and its id field is handed to
		// DetailExpense under the key id.
		JSONObject expenseJson = (JSONObject) JSONObject.toJSON(temp);
		String storeExpenseId = expenseJson.getString("id"); // 门店费用的id
		Intent intent = new Intent(this, DetailExpense.class);
		intent.putExtra("id", storeExpenseId); //作为参数传递
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object temp = adapter.getItem(position);
		// Declared final so the menu and confirm-dialog callbacks can use the pressed item after
		// this method returns.
		final JSONObject storeExpenseJson = (JSONObject) JSONObject.toJSON(temp);
		PopMenu menu = new PopMenu(this, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				// Delete first asks for confirmation, naming the item's expenseTypeName. Modify
				// opens ModifyExpense with request code 2, so a successful edit triggers a reload.
				if("删除".equals(text)){
					String expenseTypeName = storeExpenseJson.getString("expenseTypeName");
					new AlertDialog.Builder(ExpenseManage.this)
					.setTitle("确定要将[" + expenseTypeName + "]删除吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeStoreExpense(storeExpenseJson);
						}
					}).setNegativeButton("取消", null).show();
				} else if("修改".equals(text)){
					String storeExpenseId = storeExpenseJson.getString("id");
					Intent intent = new Intent(ExpenseManage.this, ModifyExpense.class);
					intent.putExtra("id", storeExpenseId);
					startActivityForResult(intent, 2);
				}
			}
		};
		menu.addItem("修改");
		menu.addItem("删除");
		// The menu is 100 wide, multiplied by mDensity. Example: px 300 and mDensity 2 give width
		// 200 and an x offset of 300 - 200 - 20 = 80, which places the menu left of the touch
		// point. The y offset adds the list's on-screen top, p[1], to the touch y.
		int menuWidth = (int) (100 * mDensity); // pix
		menu.setWidth(menuWidth);
		int[] p = new int[2];
		parent.getLocationOnScreen(p);
		menu.showAsDropDown(parent, (int) (px - menuWidth - 10 * mDensity),
				(int) (py + p[1] - 10 * mDensity));

		// Returning true consumes the long press, so onItemClick is not also fired for it.
		return true;
	}
	
	
	/**
	 * 删除门店费用
	 * @param storeExpenseJson
	 */
	private void removeStoreExpense(JSONObject storeExpenseJson){
		// On status 200 it shows a success toast and reloads the list; any other status shows a
		// failure toast and leaves the list as it is.
		HttpAsyncTask httpTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode() == 200){
					showShortToast("费用删除成功");
					expenseListView.invalidateViews();
					syncLoadPackageList();
				} else {
					showShortToast("操作失败");
				}
			}
		};
		String url = "http://crm.example:8616/crmExpenseManage/removeStoreExpense.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		// The server id is read from the item's expenseId field and sent as storeExpenseId.
		requestParams.put("storeExpenseId", storeExpenseJson.getString("expenseId"));
		
		httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, requestParams) });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 2 are the add and modify screens; a return without RESULT_OK changes
		// nothing.
		if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
			// 执行刷新请求
			syncLoadPackageList();
		} 
	}

	/**
	 * 加载门店费用列表数据
	 */
	private void syncLoadPackageList() {		 
		// A non-200 response leaves the current rows. A 200 response with no rows key, or with an
		// empty array, clears the list.
		HttpAsyncTask httpTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				if (result.getStatusCode() == 200) {
					String resultStr = result.getData();
					JSONObject resultJson = JSONObject.parseObject(resultStr);
					JSONArray resultJson2 = resultJson.getJSONArray("rows");

					if (resultJson2 != null && resultJson2.size() > 0) {
						adapter.clear();
						adapter.addJsonArray(resultJson2);
					} else {
						// 清空数据源
						adapter.clear();
					}
				}
			}
		};
		String url = "http://crm.example:8616/crmExpenseManage/storeExpenseList.action";
		Map<String, String> requestParams = new HashMap<String, String>();

		// expenseYear is overwritten on each load, so the year arrows take effect without clearing
		// the other filters.
		if(currentYear != null){
			queryParams.put("expenseYear", currentYear);
		}

		if(currentMonth != null){
			queryParams.put("expenseMonth", currentMonth);
		}

		// sort and order pair up by position: expenseYear ascending, then expenseMonth ascending.
		queryParams.put("sort", "expenseYear,expenseMonth");
		queryParams.put("order", "asc,asc");
		// The whole filter object travels as one serialized string under jsonParams.
		requestParams.put("jsonParams", queryParams.toJSONString());

		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);

		// Uses AsyncTask's default executor, unlike the delete request, which uses the thread
		// pool.
		httpTask.execute(params);
	}


	public class MonthListAdapter extends MapAdapter {
		public MonthListAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams") // if null, don't have any problems.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_expense_month_check_list, null);
			}
            TextView tvmonthname = (TextView) convertView.findViewById(R.id.tvmonthname);
			CheckBox  cbcheck = (CheckBox) convertView.findViewById(R.id.cbcheck);

			// This is the same row object the adapter holds in data, so the checkbox listener's
			// writes are what the confirm button later reads.
			final JSONObject item = (JSONObject) data.get(position);
            tvmonthname.setText(item.getString("monthName"));
            // The listener is replaced before setChecked. On a recycled view, restoring this row's
            // state then writes only into this row's item, not into the row the view showed last.
            cbcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						item.put("checked", true);
					} else {
						item.put("checked", false);
					}
				}
			});

            boolean checked = item.getBoolean("checked");
            if(checked){
				cbcheck.setChecked(true);
			} else {
				cbcheck.setChecked(false);
			}

			return convertView;
		}

	}
	
	
	/**
	 * 
	 * 费用列表的适配器
	 * 
	 */
	public class ExpenseListAdapter extends MapAdapter {

		/**
		 * These hold the views of the row being bound and are looked up again on every getView
		 * call.
		 */
		private TextView tvexpenseType;  //费用类型的数据
		private TextView tvexpenseRemark; // 费用细目的科目
		private TextView tvexpenseDate; // 费用日期
		private TextView tvamount;  //费用的金额

		public ExpenseListAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams") // if null, don't have any problems.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_expense_lists, null);
			}
			tvexpenseType = (TextView) convertView.findViewById(R.id.tvexpenseType);
			tvexpenseRemark = (TextView) convertView.findViewById(R.id.tvexpenseRemark);
			tvexpenseDate = (TextView) convertView.findViewById(R.id.tvexpenseDate);
			tvamount = (TextView) convertView.findViewById(R.id.tvamount);

			JSONObject item = (JSONObject) data.get(position);
			tvexpenseType.setText(item.getString("expenseType"));
			tvexpenseRemark.setText(item.getString("expenseRemark"));
			// Shown as the year followed by 年-, then the month followed by 月; the amount below
			// gets 元 appended.
			tvexpenseDate.setText(item.getString("expenseYear") + "年-"+item.getString("expenseMonth") + "月");
			tvamount.setText(item.getString("amount")+"元");
			return convertView;
		}
	}



}
