/*
 * Lists the store's packages and either shows details or returns a chosen package, depending on
 * the operateItemFlag extra. In select mode only packages with state 1 are requested and the add
 * menu item is hidden. A tap returns the package JSON to the caller, and a long press opens
 * details. Otherwise states 1 and 2 are requested and a tap opens details. With
 * MODIFY_STORE_PACKAGE, a long press offers edit, shelving, unshelving and delete. Results from
 * the add and edit screens are merged into the adapter instead of reloading the whole list.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.jalralor.cache.FunctionCache;
import com.jalralor.enums.OperateItemFlag;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 店内套餐管理
 * 
 */
public class ShopPackageManage extends BaseActivity {
	/**
	 * @Description: 添加店内套餐请求码
	 */
	private static int RC_ADD_PACKAGE = 1;
	/**
	 * @Description: 修改店内套餐请求码
	 */
	private static int RC_MODIFY_PACKAGE = 2;
	/**
	 * @Description: 套餐列表
	 */
	private ListView packageListView;
	/**
	 * @Description: 列表数据适配器
	 */
	private PackageListAdapter adapter;
	/**
	 * @Description: 操作项标识（查询项，选择项）
	 */
	private String operateItemFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_package_manage);
		
		Intent soureceIntent = getIntent();
		Bundle soureceBundle = soureceIntent.getExtras();
		// Without extras, operateItemFlag stays null, and every check treats null as query mode.
		if(null!=soureceBundle){
			//operateItemFlag为选择项时选择套餐，其他为查询
			operateItemFlag=soureceBundle.getString("operateItemFlag");
		}
		
		initViews();
		initEvents();
		
		// Runs after initViews because the callback fills the adapter created there.
		syncLoadPackageList();
	}
	
	/* (非 Javadoc)
	* @Title: onCreateOptionsMenu
	* @Description: 创建右上角菜单
	* @param menu
	* @return
	* @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
				
		// The add item is removed in select mode or when FunctionCache lacks ADD_STORE_PACKAGE;
		// the null check covers a menu that has no such item.
		if((operateItemFlag!=null&&operateItemFlag.equals(OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM)))||
				!FunctionCache.has("ADD_STORE_PACKAGE")){
			MenuItem addMenu = menu.findItem(R.id.add);
			if(addMenu!=null){
				menu.removeItem(addMenu.getItemId());
			}					
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/* (非 Javadoc)
	* @Title: onOptionsItemSelected
	* @Description: 菜单选项被点击事件
	* @param item
	* @return
	* @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: 
			finish();	
			break;
		case R.id.add: // 点击添加套餐
			Intent addPackageIntent = new Intent(this, AddShopPackage.class);
			startActivityForResult(addPackageIntent, RC_ADD_PACKAGE);
			break;
		}

		// Both handled cases still fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 添加或修改套餐完成之后回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == RC_ADD_PACKAGE) {
				// Both child screens return the package as a JSON string under "data"; an add
				// appends it, and an edit hands it to replaceItem.
				String jsonPackage = data.getStringExtra("data");
				JSONObject packageObj = JSON.parseObject(jsonPackage);
				adapter.addItem(packageObj);
			} else if (requestCode == RC_MODIFY_PACKAGE) {
				String jsonPackage = data.getStringExtra("data");
				JSONObject packageObj = JSON.parseObject(jsonPackage);
				String packageNumber = packageObj.getString("number");
				// The same image URL that bindData builds for this package number is flagged
				// through ImageLoader.addForceLoad before the row is replaced and redrawn.
				String imageUrl = UrlUtils.createGetImageUrl(null, "package", packageNumber, "main");
				ImageLoader.addForceLoad(imageUrl);
				adapter.replaceItem(packageObj);
			}
		}
	}

	@Override
	protected void initViews() {
		packageListView = (ListView)findViewById(R.id.packageListView);
		adapter = new PackageListAdapter(this, packageListView);
	}

	@Override
	protected void initEvents() {
		packageListView.setOnItemClickListener(new PackageListOnItemClickListener());
		packageListView.setOnItemLongClickListener(new PackageListOnItemLongClickListener());
	}
	
	/**
	 * @Title: startDetailsActivity
	 * @Description: 启动店内套餐详细页面
	 * @param packageNumber
	 */
	private void startDetailsActivity(String packageNumber) {
		Intent intent = new Intent(this, DetailPackage.class);
		intent.putExtra("packageNumber", packageNumber);
		startActivity(intent);
	}

	/**
	 * @Title: syncLoadPackageList
	 * @Description: 加载套餐列表数据
	 */
	private void syncLoadPackageList() {
		HttpAsyncTask asyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result); 
				hideLoadingDialog();				
				if(result.getStatusCode() == 200){
					String resultStr = result.getData();
					JSONArray resultJson = JSONObject.parseObject(resultStr).getJSONArray("rows");
					adapter.addJsonArray(resultJson);
				}
			}
		};

		String url = "http://crm.example:8616/crmStorePackageManage/storePackageList.action";
		JSONObject jsonParams = new JSONObject();
		// Select mode sends {"states":[1]} and query mode sends {"states":[1,2]}; bindData marks
		// state 2 rows with the stop-sell icon.
		if(operateItemFlag!=null&&operateItemFlag.equals(OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM))){
			jsonParams.put("states", new int[]{1});
		}else{
			jsonParams.put("states", new int[]{1, 2});
		}
				
		Map<String, String> requestParams = new HashMap<String, String>();					
		requestParams.put("jsonParams", jsonParams.toJSONString());					
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);		
		
		showLoadingDialog("数据加载中...");
		asyncTask.start(params);
	}

	/**
	 * @Title: deletePackage
	 * @Description: 删除店内套餐
	 * @param item
	 * @param dialog
	 */
	private void deletePackage(final JSONObject item, final DialogInterface dialog) {
		HttpAsyncTask asyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// Only a 200 response removes the row and closes the option dialog; any other
				// status leaves both unchanged and shows no message.
				if(result.getStatusCode() == 200){
					adapter.removeItem(item);
					dialog.dismiss();
				}
			}
		};

		String url = "http://crm.example:8616/crmStorePackageManage/removePackage.action";
		Map<String, String> requestParams = new HashMap<String, String>();					
		String packageNumber = item.getString("number");
		requestParams.put("packageNumber", packageNumber);	
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);
		
		asyncTask.execute(params);
	}
	
	/**
	 * 修改套餐上下架状态
	 */
	private void changePackageState(final JSONObject item, final int state, final DialogInterface dialog) {
		HttpAsyncTask asyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// The new state is written into the adapter's own item object, so
				// notifyDataSetChanged is enough for bindData to toggle the stop-sell icon; on
				// failure the dialog stays open.
				if(result.getStatusCode() == 200){
					item.put("state", state);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}				
			}
		};

		String url = "http://crm.example:8616/crmStorePackageManage/changePackageState.action";
		Map<String, String> requestParams = new HashMap<String, String>();					
		String packageNumber = item.getString("number");
		requestParams.put("packageNumber", packageNumber);	
		// The state is sent as a decimal string, for example "2".
		requestParams.put("state", state + "");	
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);
		
		asyncTask.start(params);		
	}

	/**
	 * @Description: 套餐列表项点击事件监听器类
	 */
	public class PackageListOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items are the JSONObjects the adapter received from addJsonArray, addItem or
			// replaceItem.
			JSONObject item = (JSONObject) adapter.getItem(position);
			String packageNumber = item.getString("number");
			if(operateItemFlag!=null&&operateItemFlag.equals(OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM))){
				Intent data = new Intent();
				// The whole package object goes back to the caller under "packageJson", not just
				// its number.
				data.putExtra("packageJson", item.toJSONString());
				setResult(RESULT_OK, data);
				finish();
			} else {
				startDetailsActivity(packageNumber);
			}
		}		
	}
	
	/**
	 * @Description: 套餐列表项长按事件监听器类
	 */
	public class PackageListOnItemLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final JSONObject item = (JSONObject) adapter.getItem(position);
			final String number = item.getString("number");
			
			if(operateItemFlag!=null&&operateItemFlag.equals(OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM))){
				// 选择模式下长按进入套餐详细页面
				startDetailsActivity(number);			
			} else {		
				// Without the permission the long press is still consumed, and no dialog appears.
				if (!FunctionCache.has("MODIFY_STORE_PACKAGE")) {
					return true;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(ShopPackageManage.this);
				dialog.setTitle("套餐操作选项").setItems(new String[]{ "修改套餐信息", "上架", "下架", "删除" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the option array: 0 edits, 1 sets state 1, 2
						// sets state 2 and 3 deletes.
						switch (which) {
						case 0:
							// 跳转到修改套餐页面
							Intent intent = new Intent(ShopPackageManage.this, ModifyPackageActivity.class);
							intent.putExtra("packageNumber", number);
							// The edit option closes the dialog right away, while the other
							// options close it only from their success callbacks.
							dialog.dismiss();
							startActivityForResult(intent, RC_MODIFY_PACKAGE);
							break;
						case 1: 
							changePackageState(item, 1, dialog);
							break;
						case 2: 
							changePackageState(item, 2, dialog);
							break;
						case 3:
							deletePackage(item, dialog);
							break;
						}
					}
				});
				dialog.create();
				dialog.show();
			}

			// Returning true consumes the long press, so onItemClick does not also fire for it.
			return true;
		}		
	}
	
	/**
	 * 店内套餐列表数据适配器
	 * 
	 */
	public class PackageListAdapter extends MapAdapter{		
		
		public PackageListAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflated rows keep their ViewHolder as a tag, so recycled rows skip the findViewById
			// lookups.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_package_list, null);
				viewHolder = getViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			JSONObject item = (JSONObject) getItem(position);
			bindData(item, viewHolder);
			return convertView;
		}
		
		/**
		 * @Title: bindData
		 * @Description: 为列表项绑定数据
		 * @param item
		 * @param viewHolder
		 */
		private void bindData(JSONObject item, ViewHolder viewHolder) {
			String number = item.getString("number");
			// The URL is built from the package number the same way onActivityResult builds it, so
			// the forced reload there targets this same image.
			String url = UrlUtils.createGetImageUrl(null, "package", number, "main");
			CherryUtils.loadHttpImage(url, viewHolder.ivPackageImageView, 90000, true, ShopPackageManage.this.mAsyncTasks, R.drawable.default_image_middle, null);
			viewHolder.tvPackageName.setText(item.getString("titleName"));
			viewHolder.tvPackageDescription.setText(item.getString("description"));
			viewHolder.tvPackagePrice.setText(CherryUtils.formatAmount(item.getDouble("price")));
			viewHolder.tvPackageRegularPrice.setText(CherryUtils.formatAmount(item.getDouble("regularPrice")));
			// State 2 is the value set by the unshelve option; GONE must be set explicitly for
			// other states because recycled rows may still show the icon from a previous item.
			if (DataConvert.toInteger(item.get("state")).intValue() == 2) {
				viewHolder.ivStopSell.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivStopSell.setVisibility(View.GONE);
			}
		}
				
		/**
		 * @Title: getViewHolder
		 * @Description: 获取列表项views
		 * @param view
		 * @return
		 */
		private ViewHolder getViewHolder(View view){
			// Called once per newly inflated row; the holder is then reused through the view tag.
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.ivPackageImageView = (ImageView)view.findViewById(R.id.packageImageView);	
			viewHolder.ivStopSell = (ImageView)view.findViewById(R.id.stop_sell);	
			viewHolder.tvPackageName = (TextView)view.findViewById(R.id.packageName);
			viewHolder.tvPackageDescription = (TextView)view.findViewById(R.id.packageDescription);
			viewHolder.tvPackagePrice = (TextView)view.findViewById(R.id.packagePrice);
			viewHolder.tvPackageRegularPrice = (TextView)view.findViewById(R.id.packageRegularPrice);
			return viewHolder;
		}
		
		/**
		 * @Description: 列表项Views
		 */
		private class ViewHolder{
			public ImageView ivPackageImageView;
			public ImageView ivStopSell;
			public TextView tvPackageName;
			public TextView tvPackageDescription;
			public TextView tvPackagePrice;
			public TextView tvPackageRegularPrice;			
		}
	}
}
