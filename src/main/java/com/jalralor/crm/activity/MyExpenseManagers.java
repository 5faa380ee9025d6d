/*
 * Lists the expense types of the store held in Config and lets the user add or rename them through
 * a one-field dialog. loadExpenseList fetches the types as a JSON array into a MapAdapter of
 * JSONObjects. Adding appends the object the server returns, and renaming edits the tapped row's
 * object in place, so the list is never reloaded after a change. Each successful change sets
 * RESULT_OK so the caller knows the types changed.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义费用管理
 *
 */
public class MyExpenseManagers extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView lvExpenseId;
	
	/**
	 * Holds the fetched JSONObjects; each row shows that object's "expenseType".
	 */
	private MyExpenseListAdapter adapter;
	private LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_expense_managers);
		initViews();
		initEvents();
		loadExpenseList();
	}
	
    /**
     * 得到在XML中声明的组件的具体对象。
     */
	@Override
	protected void initViews() {
		lvExpenseId = (ListView) findViewById(R.id.lvExpenseId);
		adapter = new MyExpenseListAdapter(this, lvExpenseId);
		inflater = LayoutInflater.from(this);
	}

    /**
     * 对Activity中将要触发事件的控件显式地注册监听器从而启用此控件上的监听函数。
     */
	@Override
	protected void initEvents() {
		lvExpenseId.setOnItemClickListener(this);
	}
	
	/**
     * 创建选项菜单
     * @param menu：Menu型，选项菜单的容器
     * @return 返回值为布尔型，true(表示加载OK，可以显示)。
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
		return true;
	}
	
	/**
     * 对菜单事件进行处理。
     * @param item：MenuItem型，即被选中的那个Item。
     */
	@SuppressLint("InflateParams")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:// actionBar 返回事件
			finish();
			break;
		case R.id.add://点击添加事件
			View views = inflater.inflate(R.layout.dialog_expense_edittext, null);
			final EditText reason = (EditText) views.findViewById(R.id.expenseInputTextId);
			final AlertDialog dialog = DialogUtils.showAlertDialog(MyExpenseManagers.this, "请输入费用类型名称:", "确认", null, "返回", null, views);
			// Giving the positive button its own listener keeps the dialog open when the name is
			// empty. It is closed explicitly once the request answers.
			final Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(reason.getText())) {
						showShortToast("费用类型名称不能为空！");
					} else {
						HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
							@Override
							protected void onPostExecute(HttpAsyncTask.HttpResult result) {
								btnOk.setEnabled(true);
								super.onPostExecute(result);
								if (result.getStatusCode() == 200) {
									// A 200 with an empty body adds nothing and shows no message,
									// but the dialog still closes below.
									if (!result.getData().isEmpty()) {
										// The reply is the new type's object, appended directly so
										// no reload is needed.
										JSONObject expenseJson = JSON.parseObject(result.getData());
										adapter.addItem(expenseJson);
										adapter.notifyDataSetChanged();
										showShortToast("新增费用类型成功");
										
										setResult(RESULT_OK);
									}
								} else {
									showShortToast("操作失败");
								}
								// Closes after any response, success or failure.
								dialog.dismiss();
							}
						};
						
						String url = "http://crm-server.example:8616/crmExpenseManage/addExpenseType.action";
						Map<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("expenseType", reason.getText().toString());
						
						// Disabled until the response arrives, so repeated taps cannot add the
						// same name twice.
						btnOk.setEnabled(false);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
					}
				}
			});
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
     * 把当前门店的费用类型全部加载到适配器中用来显示列表。
     */
	private void loadExpenseList() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPreExecute() {
				showLoadingDialog("数据加载中...");
			}

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				try {
					if (result.getStatusCode() != 200) {
						showShortToast("读取数据错误");
					} else {
						// The reply replaces the whole list: it is cleared first, then every
						// object in the array is added.
						JSONArray resultJson = JSON.parseArray(result.getData());
						adapter.clear();
						adapter.addJsonArray(resultJson);
					}
				} catch (Exception e) {
					logError("读取我的费用列表数据错误");
					showShortToast("读取数据错误");
				}
			}
		};

		String url = "http://crm-server.example:8616/crmExpenseManage/getStoreExpenseTypeByParams.action";
		Map<String, String> param = new HashMap<String, String>();
		Map<String, String> requestParams = new HashMap<String, String>();
		// The list is scoped to the store currently held in Config, which must therefore already
		// hold a store object.
		requestParams.put("storeId", Config.getStoreObj().getString("id"));
		// Parameters are nested: the storeId map is serialised and sent as the single field
		// "jsonParams".
		param.put("jsonParams", JSON.toJSONString(requestParams));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, param));
	}
	
	/**
     * 当一个Item被点击时的监听函数。
     * @param  parent 即被点击的那栏的父控件。
     * @param  view 被点击那栏的布局
     * @param  position 从0开始的布局在adapter中的位置
     * @param  id 这一栏的id
     */
	@SuppressLint("InflateParams")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Captures the adapter's own JSONObject, so a successful rename can change it in place.
		final JSONObject item = (JSONObject) adapter.getItem(position);
		View views = inflater.inflate(R.layout.dialog_expense_edittext, null);
		final EditText etexpenseType = (EditText) views.findViewById(R.id.expenseInputTextId);
		etexpenseType.setText(item.getString("expenseType"));
		final AlertDialog dialog = DialogUtils.showAlertDialog(MyExpenseManagers.this, "请输入新的费用类型名称:", "确认", null, "返回", null, views);
		final Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(etexpenseType.getText())) {
					showShortToast("修改费用类型名称不能为空！");
				} else {
					HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
						@Override
						protected void onPostExecute(HttpAsyncTask.HttpResult result) {
							btnOk.setEnabled(true);
							super.onPostExecute(result);
							if (result.getStatusCode() == 200) {
								// Success needs both HTTP 200 and a body of exactly "0". Any other
								// body leaves the dialog open and the row unchanged; only the
								// button is re-enabled.
								if ("0".equals(result.getData())) {
									showShortToast("修改费用类型成功");
									setResult(RESULT_OK);
									dialog.dismiss();
									// Changing the shared item and notifying redraws the row
									// without a refetch.
									item.put("expenseType", etexpenseType.getText().toString());
									adapter.notifyDataSetChanged();
								}
							} else {
								// The dialog stays open here, so the user can retry with the same
								// text.
								showShortToast("操作失败");
							}
						}
					};
					
					String url = "http://crm-server.example:8616/crmExpenseManage/modifyExpenseType.action";
					Map<String, String> params = new HashMap<String, String>();
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("id", item.getString("id"));
					requestParams.put("expenseType", etexpenseType.getText().toString());
					// The id and the new name are serialised together and sent under
					// "expenseJson".
					params.put("expenseJson", JSON.toJSONString(requestParams));
					btnOk.setEnabled(false);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
				}
			}
		});
	}
	
	/**
	 * 适配器的内部类
	 * 实现适配器类的getView()方法，为列表每一栏显示费用类型名称
	 *
	 */
	private class MyExpenseListAdapter extends MapAdapter {

		public MyExpenseListAdapter(Context context, ListView listView) {
			super(context, listView);
		}

		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated only when there is no recycled view. A recycled view brings its
			// ViewHolder in the tag, which skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.my_expense_list_item, null);
				holder = new ViewHolder();
				holder.tvExpenseTypeId = (TextView) convertView.findViewById(R.id.tvExpenseTypeId);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Elements of data are the JSONObjects added by loadExpenseList or the add dialog.
			JSONObject item = (JSONObject) data.get(position);
			String expenseType = item.getString("expenseType");
			holder.tvExpenseTypeId.setText(expenseType);
			return convertView;
		}
	}

	/**
	 * 将ListView中每个Item都持有的控件组成一个ViewHolder
	 * 并将其存为这个Item布局的Tag
	 */
	private static final class ViewHolder {
		public TextView tvExpenseTypeId;
	}
}
