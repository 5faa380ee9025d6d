/*
 * Lets a user record a customer's cosmetic brands and product types, with one shared remark,
 * against the archive number passed in the launching intent. Saved records are fetched first. Each
 * record becomes a row that the adapter's getView builds and that is added to llContainer by hand,
 * so the container's children and the adapter's data must change together for row indexes to
 * match. The header brand and type pickers build new rows, and tempBrand carries the chosen brand
 * from the brand dialog to the type dialog. Row taps reuse the same dialogs to edit that row in
 * place, and the OK menu item posts the whole list.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.utils.DataConvert;
import com.jalralor.view.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberMaintainStatus extends BaseActivity implements View.OnClickListener  {
	
	/**
	 * Header pickers for the next new row; brand shows the picked name and is reset to its
	 * placeholder once a row is added.
	 */
	private TextView brand,type;
	private EditText remark;
	/**
	 * Row data for the screen; it is built with a null ListView because its views go into
	 * llContainer, not into a list.
	 */
	private MaintainStatusAdapter mtSAdapter;
	/**
	 * Read from the "archiveNumber" extra but sent to the server under the key "archivesNumber".
	 */
	private String archivesNumber;
	private LinearLayout llContainer;
	private static final int TYPE_BRAND = 1;
	private static final int TYPE_TYPES = 2;
	/**
	 * Brand picked in the header for the row that the type dialog creates next. Example: pick "X",
	 * then confirm types, and the new row gets brand "X" while tempBrand is cleared.
	 */
	private String tempBrand;

	/**
	 * 1-based page of the brand dialog's list, at 15 rows per page; a load-more raises it before
	 * the request and lowers it back if the request fails.
	 */
	private int page = 1;
	private int rows = 15;
	/**
	 * Set by each SelectBrandDialog constructor, so paging callbacks work on the most recently
	 * created dialog's list.
	 */
	private AutoListView atlvbrand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_maintain_status);
		initViews();
		initEvents();
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			archivesNumber = bundle.getString("archiveNumber");
		}

		if (null == archivesNumber) {
			showShortToast("客户档案号为空");
			defaultFinish();
		}
		// Created before the load starts so the load callback has an adapter to fill.
		mtSAdapter = new MaintainStatusAdapter(MemberMaintainStatus.this,new ArrayList<Map<String, Object>>(), null);
		maintainStatusDataLoad();
	}

	@Override
	protected void initViews() {
    	brand = (TextView) findViewById(R.id.brand); 	
    	type = (TextView) findViewById(R.id.type); 
    	remark = (EditText) findViewById(R.id.remark); //建议
    	llContainer = (LinearLayout) findViewById(R.id.ll_container);
	}

	@Override
	protected void initEvents() {
		brand.setOnClickListener(this);
		type.setOnClickListener(this);
	}
	/**
	 * Fetches saved records. On HTTP 200 with info "ok" it parses "beautyHomes", adds them to the
	 * adapter and builds one container row per adapter item. A non-ok reply and a non-200 status
	 * show different toasts.
	 */
	private void maintainStatusDataLoad() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode()==200){
					JSONObject re = JSON.parseObject(result.getData());
					if("ok".equals(re.getString("info"))){
						JSONArray arr=JSONArray.parseArray(re.getString("beautyHomes"));
						if(arr.size()>0){
							mtSAdapter.addJsonArray(arr);//加到adapter
							// The remark is taken from the first record only, since submit writes
							// one remark onto every record.
							JSONObject fObj = arr.getJSONObject(0);
							remark.setText(fObj.getString("remarks"));
							// Builds a view for every adapter item; this is only called from
							// onCreate, while the adapter holds just these records.
							for(int i=0;i< mtSAdapter.getCount();i++){
								View view =  mtSAdapter.getView(i,null,null);
								llContainer.addView(view);
							}
						}
					}else{
						showShortToast("加载数据失败！");
					}
				}else{
					showShortToast("加载数据异常！");
				}				
			}
		};
		String url="http://crm.example:8616/beautyHome/getBeautyHomes.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("archivesNumber", archivesNumber);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url,requestParams));
	}

	@Override
	public void onClick(View v) {
		// Header taps pass null and -1, meaning new-row mode: a brand pick goes to tempBrand and a
		// type pick adds a row.
		switch (v.getId()) {
		case R.id.type:		
			typePick(null,null,null,-1);
			break;
		case R.id.brand:
			brandClick(null, null, -1);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.ok:
			submit();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Appends the item and builds its view at the last index, so the container child index keeps
	 * matching the adapter position.
	 */
	private void addmtsAdapterData(JSONObject obj) {
		 mtSAdapter.addItem(obj);
		 View view =  mtSAdapter.getView( mtSAdapter.getCount() - 1, null, null);		
		llContainer.addView(view);
	}
	/**
	 * Sets "brand" or "types" on the item at position, which comes from llContainer.indexOfChild.
	 * Passing the existing row view to getView rebinds its text in place instead of adding a view.
	 * A position of -1 changes nothing.
	 */
	private void updatemtsAdapterData(String valueStr,View  convertView , int position ,int type) {
		  if(-1!= position){
			  logInfo(valueStr);
		
			 JSONObject curr = ( JSONObject) mtSAdapter.getItem(position);
			  //更改值
			  if(TYPE_BRAND == type){
				  curr.put("brand", valueStr);
			  }else if(TYPE_TYPES == type){	  
				  curr.put("types", valueStr);
			  }		
			   mtSAdapter.getView(position,  convertView,  null);
		  }
	}
	/**
	 * 品牌点击事件
	 */
	private void brandClick(TextView tv, View convertView, int position) {
		// The empty body is needed because the dialog class is abstract; its constructor builds
		// and shows the dialog.
		new SelectBrandDialog(this, convertView, position) {
		};
	}

	/**
	 * 选择类型
	 */
	private void typePick(final TextView tv,  String selectedTypes, final View convertView , final int position) {
		// selectedTypes is a comma-joined list of names. Example: "A,C" with the array [A,B,C]
		// gives currSelectType [true,false,true] and selected {A,C}. Names not in the array are
		// ignored.
		final String[] types = getResources().getStringArray(R.array.brand_types);
		boolean[] currSelectType =  new boolean[types.length];
		final Set<String> selected = new HashSet<String>();
		if(selectedTypes != null && !selectedTypes.isEmpty()){
			String[] sts = selectedTypes.split(",");
			for(int i =0; i< sts.length;i++){
				for(int ii =0;ii< types.length;ii++){
					if(sts[i].equals(types[ii])){
						currSelectType[ii] = true ;
						selected.add(sts[i]);
						break;
					}
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MemberMaintainStatus.this).setTitle("请选择类型");
		builder.setMultiChoiceItems(types, currSelectType, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				String value = types[which];
				if (isChecked) {
					selected.add(value);
				} else {
					selected.remove(value);
				}
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Confirming with nothing checked does nothing, so no row is added or changed.
				if (!selected.isEmpty()) {
					JSONObject mt = new JSONObject();
					
					String s = "";
					if (!selected.isEmpty()) {
						StringBuffer sb = new StringBuffer();
						// HashSet iteration order is not the array order, so the joined string may
						// list types in any order. Example: {A,C} gives "A,C," and then "A,C"
						// after the trim.
						Iterator iter = selected.iterator();
						while (iter.hasNext()) {
							String text = (String) iter.next();
							sb.append(text + ",");
						}
						s = sb.substring(0, sb.lastIndexOf(","));
					}
					// The brand key is only set when a brand was picked, so a row can be added
					// without one.
					if(tempBrand !=null && !tempBrand.isEmpty()){
						mt.put("brand", tempBrand);	
					}
					
					mt.put("types", s);
					mt.put("archivesNumber", archivesNumber);
					mt.put("remarks", remark.getText().toString());
					// A null tv means header mode and adds a new row. Otherwise only the existing
					// row's types change and mt is not used.
					if(tv==null){
						addmtsAdapterData(mt);
						// Reset so the next row starts without a brand.
						tempBrand="";
						brand.setText("品牌");
					}else{
						updatemtsAdapterData(s, convertView, position, TYPE_TYPES);
					}					
				}
			}
		}).show();
		
	}
	
	/**
	 * Posts every record as one JSON array. A non-empty remark overwrites each record's "remarks"
	 * first. An empty remark leaves the remarks each record already has.
	 */
	private void submit(){
		List<Map<String, Object>>   msList = mtSAdapter.getData();
		if(msList.size()==0){
			showShortToast("无任何数据...");
		}else{
			String remarks = remark.getText().toString();
			if(!remarks.isEmpty()){
				for(int i=0;i<msList.size();i++){
					msList.get(i).put("remarks", remarks);
				}
			}
			showLoadingDialog("正在提交数据...", false);
			final HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
				@Override
				protected void onPostExecute(HttpResult result) {
					super.onPostExecute(result);
					try {
						// The dialog is hidden first inside the try, so it closes on every path,
						// including a parse exception.
						hideLoadingDialog();
						if (result.getStatusCode() == 200) {							
							JSONObject obj = JSONObject.parseObject(result.getData());
							if ("ok".equals(obj.getString("info"))) {								
								showShortToast("添加成功");
								// Only a saved list closes the screen; on a refusal the records stay.
								defaultFinish();
							}else{
								showShortToast(obj.getString("msg"));
							}
						} else showShortToast("增加失败...");
					} catch (Exception e) {
						e.printStackTrace();
						showShortToast("增加失败...");
					}
				}
			};
			Map<String, String> params = new HashMap<String, String>();
			// The adapter's list is serialized whole, including "archivesNumber" and "remarks" on
			// each record.
			params.put("beautyHomesJson", JSON.toJSONString(msList));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/beautyHome/saveBeautyHomes.action", params));
		}
		
	}
	
	/**
	 * 品牌弹出框
	 */
	public abstract class SelectBrandDialog extends Dialog implements View.OnClickListener, AutoListView.OnRefreshListener,
			AutoListView.OnLoadListener {
		/**
		 * Search box, whose text filters the brand list on each load.
		 */
		private EditText edBrandName;
		private Button btnSearch;
		private Button btnAdd;
		private Button btnCancel;
		private selectBrandAdapter brandAdapter;

		/**
		 * Full-screen dialog with a searchable, paged brand list and an add button. convertView
		 * and viewPosition identify a row being edited; null and -1 mean the header flow.
		 */
		public SelectBrandDialog(Context context, final View convertView, final int viewPosition) {
			super(context, R.style.Theme_Light_FullScreenDialogAct);
			setContentView(R.layout.member_brandpw);
			atlvbrand = (AutoListView) findViewById(R.id.lv_brand);
			edBrandName = (EditText) findViewById(R.id.edBrandName);
			btnSearch = (Button) findViewById(R.id.btnSearch);
			btnAdd = (Button) findViewById(R.id.btnAdd);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			// The page size matches the rows value sent to the server.
			atlvbrand.setPageSize(rows);
			brandAdapter = new selectBrandAdapter(MemberMaintainStatus.this,new ArrayList<Map<String, Object>>(), atlvbrand);
			atlvbrand.setAdapter(brandAdapter);
			atlvbrand.setOnLoadListener(this);
			atlvbrand.setOnRefreshListener(this);
			btnAdd.setOnClickListener(this);
			btnSearch.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			atlvbrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Items with id -1 are skipped; the brand is looked up by id, not by list
					// position.
					if (-1 != id) {
						Map<String, Object> item = brandAdapter.getItemById(id);
						String pickedBrand = DataConvert.toString(item.get("brandName"));
						// With a row view, the pick replaces that row's brand at viewPosition.
						// Otherwise it becomes tempBrand for the next new row.
						if(null != convertView && -1 != position){
							updatemtsAdapterData(pickedBrand, convertView, viewPosition,TYPE_BRAND);
						}else{
							tempBrand = pickedBrand;
							brand.setText(tempBrand);
						}
						
						dismiss();
					}
				}
			});
			// 0: refresh from the first page, 1: load the next page
			loadBrandData(0);
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			show();
		}

		@Override
		public void onClick(View v) {
			// Buttons are matched by reference, not by view id.
			if (v == btnAdd) {
				addBrandVoid();
			} else if (v == btnSearch) {
				loadBrandData(0);
			} else if (v == btnCancel) {
				dismiss();
			}
		}

		/**
		 * Asks for a name and rejects an empty one with false. Otherwise it disables the OK button
		 * until the reply arrives. On success it closes both dialogs, and the new name becomes
		 * tempBrand and the header text.
		 */
		private void addBrandVoid() {

			new InputTextDialog(MemberMaintainStatus.this, "", "请输入品牌名称：") {
				@Override
				protected boolean onInputOk(final String text, final View button) {
					if ("".equals(text)) {
						showShortToast("化妆品品牌名称不能为空");
						return false;
					} else {
						button.setEnabled(false);
						HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
							@Override
							protected void onPostExecute(HttpResult result) {
								// Re-enabled on every reply, so the user can retry after a
								// failure.
								button.setEnabled(true);
								if (result.getStatusCode() == 200) {
									JSONObject obj = JSON.parseObject(result.getData());
									if ("ok".equals(obj.getString("info"))) {
										// Inside the InputTextDialog subclass a bare dismiss()
										// closes the input dialog. disMissDialog reaches the brand
										// dialog's own dismiss.
										dismiss();
										disMissDialog();
										tempBrand = text;
										brand.setText(tempBrand);
										showShortToast("增加化妆品品牌成功");
									} else {
										showShortToast("增加化妆品品牌时，出现异常");
									}
								} else {
									showShortToast("增加化妆品品牌时，出现异常");
								}
								super.onPostExecute(result);
							}
						};
						Map<String, String> params = new HashMap<String, String>();
						params.put("brandName", text);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(
								"http://crm.example:8616/CosmeticsBrands/addBrand.action", params));
						return true;
					}
				}
			}.show();
		}

		/**
		 * Exposes this dialog's dismiss to the nested input dialog, whose own dismiss would
		 * otherwise be resolved first.
		 */
		protected void disMissDialog() {
			dismiss();
		}

		@Override
		public void onLoad() {
			loadBrandData(1);
		}

		@Override
		public void onRefresh() {
			loadBrandData(0);
		}

		/**
		 * Mode 1 raises page and mode 0 resets it to 1. Any other value returns without a request.
		 * Example: on page 2 a load-more asks for page 3, and a failure sets page back to 2.
		 */
		private void loadBrandData(final int mode) {
			if (mode == 1) {
				page++;
			} else if (mode == 0) {
				page = 1;
			} else
				return;

			HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
				@Override
				protected void onPostExecute(HttpResult result) {
					super.onPostExecute(result);
					if (result.getStatusCode() == 200) {
						JSONObject re = JSON.parseObject(result.getData());
						if ("ok".equals(re.getString("info"))) {
							JSONArray arr = JSONArray.parseArray(re.getString("list"));
							if (mode == 1)
								atlvbrand.onLoadComplete();
							else {
								// A refresh or search clears the list first, so the results
								// replace the old ones instead of being appended.
								brandAdapter.clear();
								atlvbrand.onRefreshComplete();
							}
							brandAdapter.addJsonArray(arr);// 加到adapter
							// Reports how many brands arrived on this page to the list.
							atlvbrand.setResultSize(arr.size());
							return;
						}
					}
					// Reached on a non-200 status or a non-ok reply; the loading state is ended so
					// the list can be pulled or loaded again.
					if (mode == 1) {
						page--;
						atlvbrand.onLoadComplete();
					} else {
						atlvbrand.onRefreshComplete();
					}
				}
			};
			final String url =  "http://crm.example:8616/CosmeticsBrands/getBrandListWithBrandNameAndPagination.action";
			Map<String, String> requestParams = new HashMap<String, String>();
			String brandName = edBrandName.getText().toString();
			// With no search text the brandName key is omitted from the request.
			if (!"".equals(brandName) && null != brandName) {
				requestParams.put("brandName", brandName);
			}
			requestParams.put("page", "" + page);
			requestParams.put("rows", "" + rows);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));

		}
	}

	/**
	 * Binds only the brand name for each list entry, reusing a recycled view when one is given.
	 */
	@SuppressLint("InflateParams")
	private class selectBrandAdapter extends MapAdapter {

		public selectBrandAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_pop_brand, null);
			}
			TextView brandName = (TextView) convertView.findViewById(R.id.brandName);
			String brandText = DataConvert.toString(((Map<String, Object>) getItem(position)).get("brandName"));
			brandName.setText(brandText);

			return convertView;
		}
	}
	
	//自定义adapter
	private  final class ViewHolder {  
		    /**
		     * Views of one record row, stored as the row's tag so a rebind can find them.
		     */
		    public TextView  tvBrand,tvType;
		    public ImageButton  imgBtnRemove;
    } 
	private class MaintainStatusAdapter extends MapAdapter {
		   /**
		    * Overwritten on each getView call, which is why the click listeners use currHolder and
		    * not this field.
		    */
		   private ViewHolder holder;
		    
		   public MaintainStatusAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			   super(context, data, listView);
		   }  
		   @Override
		   @SuppressLint("InflateParams")
		   public View getView(final int position, View convertView, ViewGroup parent) {  
			   // The cast needs every item to be a JSONObject; addmtsAdapterData adds JSONObject
			   // items.
			   final JSONObject item =  (JSONObject)  data.get(position);

			    if (convertView == null) {  
			        convertView = inflater.inflate(R.layout.item_slmaintainstatus,null);  
			        holder = new ViewHolder();    
			        holder.tvBrand = (TextView) convertView.findViewById(R.id.brand);    
			        holder.tvType = (TextView) convertView.findViewById(R.id.types);  
			        holder.imgBtnRemove = (ImageButton) convertView.findViewById(R.id.imgBtnRemove);
			        convertView.setTag(holder);  
			    } else {  
			        holder = (ViewHolder) convertView.getTag();  
			    }   
			    holder.tvBrand.setText(item.getString("brand")); 
			    holder.tvType.setText(item.getString("types"));

			    // A local copy of this row's holder, fixed for the listeners below.
			    final ViewHolder currHolder=(ViewHolder) convertView.getTag();
			    final View tempView =  convertView;
			    // Listeners are set on every bind so they capture this row's item and view. The
			    // row's position is looked up on each click, as removing a row above shifts it.
			    holder.tvBrand.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						brandClick(currHolder.tvBrand, tempView, llContainer.indexOfChild(tempView));
					}
				});
			    holder.tvType.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The row's current types are passed so the dialog opens with them
						// checked.
						typePick(currHolder.tvType,item.getString("types"), tempView, llContainer.indexOfChild(tempView));
					}
				});
			    holder.imgBtnRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The view and the item are removed together so the container indexes stay
						// in line with the adapter positions.
						llContainer.removeView(tempView);
						mtSAdapter.removeItem(item);
					}
				});
			    
			         
			    return convertView;   
		   }  
		  }
}
