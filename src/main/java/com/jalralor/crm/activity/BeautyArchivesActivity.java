/*
 * Shows one customer's beauty archive and a paged list of that archive's service diaries. onCreate
 * parses the customer JSON from the intent, and loadArchives then fetches the archive by the
 * customer's memberNumber. On success it resets queryParamsObj to filter by the archive number and
 * loads the first diary page. queryParamsObj is the shared query state: the date dialog and search
 * button add startTime, endTime and serviceName, and loadServiceDiarys adds page and rows before
 * sending it as one JSON parameter. Diary screens opened for result feed new or edited entries
 * back into the adapter.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.dialog.SelectStartEndDateDialog;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 美容档案详情
 * 
 * 功能包括：
 * 1.查看初诊资料
 * 2.设置顾客标签
 * 3.新增护理日记
 * 4.顾客美容护理日记列表
 * 
 */

public class BeautyArchivesActivity extends BaseActivity implements View.OnClickListener, AutoListView.OnLoadListener,
		AutoListView.OnRefreshListener {
	/**
	 * Request codes that let onActivityResult tell a newly added diary from an edited one.
	 */
	private static final int RC_ADD_DIARY = 1;
	private static final int RC_MODIFY_DIARY = 2;
	
	//顾客信息
	private JSONObject customerObj;
	//美容档案信息
	private JSONObject archivesObj;
	//初诊资料
	private Button btnFirstDiagnosis;
	//顾客标签
	private Button btnMemberLabel;
	//新增日记
	private Button btnAddDiary;
	//列表控件
	private AutoListView lvDiary;
	//适配器
	private ServiceDiaryAdapter adapter;
	/**
	 * page is 1-based and changed by refresh, search and load-more. rows is the page size sent to
	 * the server and also given to lvDiary.setPageSize.
	 */
	private int page = 1;
	private int rows = 10;
	
	private EditText etQueryServiceName;
	private Button btnSelectQueryTime;
	private ImageButton ibSearch;
	
	//查询条件
	private JSONObject queryParamsObj = new JSONObject();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beauty_archives);
		
		//获取数据
		Bundle bundle = getIntent().getExtras();
		// A missing bundle or an empty customer string finishes the screen before views, listeners
		// or requests are set up.
		if (bundle == null) {
			defaultFinish();
		} else {
			String customerJson = DataConvert.toString(bundle.get("customer"));
			if (customerJson != null && !customerJson.isEmpty()) {
				customerObj = JSON.parseObject(customerJson);
				initViews();
				initEvents();
				loadArchives();
			} else {
				defaultFinish();
			}
		}
	}

	@Override
	protected void initViews() {
		btnFirstDiagnosis = (Button) findViewById(R.id.btn_first_diagnosis);
		btnMemberLabel = (Button) findViewById(R.id.btn_member_label);
		btnAddDiary = (Button) findViewById(R.id.btn_add_diary);
		lvDiary = (AutoListView) findViewById(R.id.lv_diary);
		adapter = new ServiceDiaryAdapter(this, lvDiary);
		lvDiary.setPageSize(rows);
		
		etQueryServiceName = (EditText) findViewById(R.id.et_query_service_name);
		btnSelectQueryTime = (Button) findViewById(R.id.btn_select_query_time);
		ibSearch = (ImageButton) findViewById(R.id.ib_search);
		
	}

	@Override
	protected void initEvents() {
		btnFirstDiagnosis.setOnClickListener(this);
		btnMemberLabel.setOnClickListener(this);
		btnAddDiary.setOnClickListener(this);
		btnSelectQueryTime.setOnClickListener(this);
		ibSearch.setOnClickListener(this);
		
		lvDiary.setOnLoadListener(this);
		lvDiary.setOnRefreshListener(this);
		
		lvDiary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logWarn("click position:" + position);
				// Position 0 is not a diary row, so the adapter index is position minus one; for
				// example, tapping position 3 opens adapter item 2.
				if (position > 0 && position <= adapter.getCount()) {
					//点击项，跳转到护理日记过程界面
					JSONObject item = (JSONObject) adapter.getItem(position - 1);
					Bundle bundle = new Bundle();
					bundle.putString("jsonDiary", item.toJSONString());
					bundle.putString("customer", customerObj.toJSONString());
					
					// Opened for result so that an edited diary returns through RC_MODIFY_DIARY
					// and replaces its row.
					startActivityForResult(ArchiveDiaryDetailActivity.class, RC_MODIFY_DIARY, bundle);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnFirstDiagnosis) {
			// All three archive buttons do nothing until loadArchives has set archivesObj.
			if (archivesObj != null) {
				Bundle bundle = new Bundle();
				bundle.putString("archiveNumber", archivesObj.getString("number"));
				startActivity(InitDiagnosisActivity.class, bundle);
			}
			
		} else if (v == btnMemberLabel) {
			//跳转到标签设置界面
			if (archivesObj != null) {
				Bundle bundle = new Bundle();
				bundle.putString("archiveNumber", archivesObj.getString("number"));
				bundle.putString("customerNumber", customerObj.getString("number"));
				startActivity(MarkActivity.class, bundle);
			}
		} else if (v == btnAddDiary) {
			//增加护理记录进度
			if (archivesObj != null) {
				Bundle bundle = new Bundle();
				bundle.putString("archiveNumber", archivesObj.getString("number"));
				bundle.putString("customer", customerObj.toJSONString());
				startActivityForResult(AddArchiveDiaryActivity.class, RC_ADD_DIARY, bundle);
			}
		} else if (v == btnSelectQueryTime) {
			//获得开始与及结束时间
			Date sTime = queryParamsObj.getDate("startTime");
			Date eTime = queryParamsObj.getDate("endTime");
			if (eTime != null) {
				eTime = UtilsDate.addDate(eTime, -1);
			}
			new SelectStartEndDateDialog(BeautyArchivesActivity.this, "请选择服务的时间", sTime, eTime) {
				
				@Override
				public boolean onSelect(Date startDate, Date endDate) {
					queryParamsObj.put("startTime", startDate);
					// For example, picking day 5 as the end stores day 6 in endTime, while the
					// button label still shows day 5.
					queryParamsObj.put("endTime", UtilsDate.addDate(endDate, 1));
					String str = UtilsDate.getDateStr(startDate) + "到" + UtilsDate.getDateStr(endDate);
					//设置时间段显示文本
					btnSelectQueryTime.setText(str);
					return true;
				}
			}.show();
		} else if (v == ibSearch) {
			// Empty text removes the name filter instead of sending an empty value.
			if (!TextUtils.isEmpty(etQueryServiceName.getText())) {
	            queryParamsObj.put("serviceName", etQueryServiceName.getText().toString());
	        } else {
	            queryParamsObj.remove("serviceName");
	        }
			// A search restarts at page 1 in mode 0, so the list is cleared and replaced rather
			// than appended to.
			page = 1;
			loadServiceDiarys(0);
		}
	}

	/**
	 * 加载美容档案信息
	 */
	private void loadArchives() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					// A 200 response with an empty body loads no diaries and shows no message;
					// archivesObj stays null, so the buttons remain inert.
					if (result.getData() != null && !result.getData().isEmpty()) {
						archivesObj = JSON.parseObject(result.getData());
						//加载美容护理订单记录
						queryParamsObj = new JSONObject();
						queryParamsObj.put("archivesNumber", archivesObj.getString("number"));
						loadServiceDiarys(0);
					}
				} else {
					showShortToast("读取客户档案失败");
				}
			}
		};
		String url = "http://shop-server.example:8616/beautyArchives/getBeautyArchivesByStoreAndMemberNumber.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("memberNumber", customerObj.getString("memberNumber"));
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}
	
	/**
	 * 加载美容护理过程数据
	 */
	private void loadServiceDiarys(final int mode) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// Set only for status 200 with info "ok" and a serviceDiaryList key. Otherwise the
				// list is still told that its refresh or load finished.
				boolean loaded = false;
				if (result.getStatusCode() == 200) {
					//得到数据加入到列表中
					JSONObject obj = JSON.parseObject(result.getData());
					String info = obj.getString("info");
					if ("ok".equals(info) && obj.containsKey("serviceDiaryList")) {
						loaded = true;
						JSONArray arr = obj.getJSONArray("serviceDiaryList");
						//刷新
						if (mode == 0) {
							adapter.clear();
							adapter.addJsonArray(arr);
							lvDiary.setResultSize(arr.size());
							lvDiary.onRefreshComplete();
						} else {
							//加载更多
							adapter.addJsonArray(arr);
							lvDiary.setResultSize(arr.size());
							lvDiary.onLoadComplete();
						}
					}
				}
				if (!loaded) {
					if (mode == 0) {
						lvDiary.onRefreshComplete();
					} else {
						// Undoes onLoad's increment so the next load-more asks for the same page
						// again; for example, page 2 becomes 3 in onLoad and returns to 2 here.
						page--;
						lvDiary.onLoadComplete();
					}
				}
			}
		};
		
		// Written into the shared query object on every call, overwriting the previous page and
		// rows.
		queryParamsObj.put("page", page);
		queryParamsObj.put("rows", rows);
		String url = "http://shop-server.example:8616/crmServiceDiary/getServiceDiaryByArchivesNumber.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("queryParamJson", queryParamsObj.toJSONString());
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. Both cases read the diary JSON from the "diary" extra: a new
		// diary is added, an edited one is replaced.
		if (resultCode == RESULT_OK) {
			if (requestCode == RC_ADD_DIARY) {
				String json = data.getStringExtra("diary");
				JSONObject item = JSON.parseObject(json);
				adapter.addItem(item);
			} else if (requestCode == RC_MODIFY_DIARY) {
				String json = data.getStringExtra("diary");
				JSONObject item = JSON.parseObject(json);
				adapter.replaceItem(item);
			}
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		loadServiceDiarys(0);
	}

	@Override
	public void onLoad() {
		// The page is incremented before the request; the failure branch in loadServiceDiarys
		// rolls it back.
		page++;
		loadServiceDiarys(1);
	}
	
	/**
	 * 护理服务日记Adapter
	 * 项目包括图标，项目名称，服务前的图片，服务后的图片，服务时间及护理重点
	 */
	private class ServiceDiaryAdapter extends MapAdapter {

		public ServiceDiaryAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, so every field below is set again for the current
			// item.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_service_diary, null);
			}
			
			// The holder is cached in the view's tag, so findViewById runs only once per inflated
			// row.
			ViewHolder holder = getViewHolder(convertView);
			
			JSONObject item = (JSONObject) getItem(position);
			String serviceNumber = item.getString("serviceNumber");
			//服务图片
			String url = UrlUtils.createGetImageUrl(null, "service", serviceNumber, "main");
			CherryUtils.loadHttpImage(url, holder.ivServiceImage, 90000, true, mAsyncTasks, -1, null);
			
			holder.tvServiceName.setText(item.getString("serviceName"));
			//BEFORE image
			url = UrlUtils.createGetAlbumImageUrl(null, "before", "diary", item.getLong("id"), 0);
			// Before and after photos are album images keyed by the diary's id. With no bitmap,
			// the parent container is set INVISIBLE, which keeps its space in the layout. It is
			// set VISIBLE again when a bitmap arrives, because a recycled row may have been hidden
			// earlier.
			CherryUtils.loadHttpImage(url, holder.ivBeforeImage, 16384, true, mAsyncTasks, -1, new ImageLoader.ImageLoaderListener() {
				@Override
				public void onLoadFinish(ImageLoader loader, Bitmap bitmap) {
					//没有图片时隐藏其所在的容器
					if (bitmap == null) {
						((View) holder.ivBeforeImage.getParent()).setVisibility(View.INVISIBLE);
					} else {
						((View) holder.ivBeforeImage.getParent()).setVisibility(View.VISIBLE);
					}
				}
			});
			//AFTER image
			url = UrlUtils.createGetAlbumImageUrl(null, "after", "diary", item.getLong("id"), 0);
			CherryUtils.loadHttpImage(url, holder.ivAfterImage, 16384, true, mAsyncTasks, -1, new ImageLoader.ImageLoaderListener() {
				@Override
				public void onLoadFinish(ImageLoader loader, Bitmap bitmap) {
					if (bitmap == null) {
						((View) holder.ivAfterImage.getParent()).setVisibility(View.INVISIBLE);
					} else {
						((View) holder.ivAfterImage.getParent()).setVisibility(View.VISIBLE);
					}
				}
			});
					
			//服务时间
			holder.tvServiceTime.setText(UtilsDate.getString(item.getDate("serviceTime"), "yyyy-MM-dd HH:mm"));
			holder.tvNursingFocus.setText(item.getString("nursingFocus"));
			return convertView;
		}
		
		/**
		 * Reads the holder from the tag, or builds it and stores it there on the first use of a
		 * row view.
		 */
		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.ivServiceImage = (ImageView) convertView.findViewById(R.id.iv_service_image);
				holder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_service_name);
				holder.ivBeforeImage = (ImageView) convertView.findViewById(R.id.iv_before_image);
				holder.ivAfterImage = (ImageView) convertView.findViewById(R.id.iv_after_image);
				holder.tvServiceTime = (TextView) convertView.findViewById(R.id.tv_service_time);
				holder.tvNursingFocus = (TextView) convertView.findViewById(R.id.tv_nursing_focus);
				convertView.setTag(holder);
			}
			return holder;
		}
		
		public class ViewHolder {
			public ImageView ivServiceImage;
			public TextView tvServiceName;
			//服务前的图片
			public ImageView ivBeforeImage;
			//服务后的图片
			public ImageView ivAfterImage;
			public TextView tvServiceTime;
			//护理重点
			public TextView tvNursingFocus;
		}
	}
}
