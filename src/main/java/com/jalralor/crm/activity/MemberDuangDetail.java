/*
 * Shows one duang post with its replies in a paged list, and lets the user praise, report or reply
 * to it. Start-up sends three independent requests: load(0) for the first reply page,
 * loadPraiseInfo and loadReportInfo. On success, load(0) chains into loadDuangDetailInfo, which
 * fetches the post and then its album content before loadDuangDetailCallback puts the post in row
 * 0 with the replies after it. Later pages go through load(1), which appends to the same data list
 * the adapter reads. currPage is shared by every load path, and the praise and report flags are
 * kept in fields that drive the button labels.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.DuangDetailAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.enums.ReportTypes;
import com.jalralor.utils.CherryUtils;
import com.jalralor.view.AutoListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberDuangDetail extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AutoListView.OnLoadListener, AutoListView.OnRefreshListener{
	
	private AutoListView listView;
	private LayoutInflater inflater;
	
	private LinearLayout buttonLayout, replyLayout;
	private DuangDetailAdapter adapter;
	private Button reportButton, praiseButton, replyButton, publishButton;
	/**
	 * isPraised and isReported are 0/1 flags taken from the server; praisedCount is the number
	 * shown in the praise button label.
	 */
	private int isPraised, isReported, praisedCount;
	private EditText replyContent;
	
	private String duangId;
	/**
	 * Next page number to request; load raises it right after sending, so once the first page has
	 * been requested it is 2.
	 */
	private int currPage = 1;
	/**
	 * Backing list shared with the adapter; after the initial load row 0 is the post and every
	 * later row is a reply.
	 */
	private List<Map<String, String>> data;
	/**
	 * The post's fields from the bean request, with "content" set to the album response body.
	 */
	private Map<String, String> duangDetailInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_member_duang_detail);
		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			showShortToast("bundle == null");
			finish();
		}
		inflater = LayoutInflater.from(this);

		duangId = bundle.getString("duangId");
		data = new ArrayList<Map<String,String>>();
		buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
		replyLayout = (LinearLayout) findViewById(R.id.reply_layout);
		reportButton = (Button) findViewById(R.id.duang_report);
		praiseButton = (Button) findViewById(R.id.duang_praise);
		replyButton = (Button) findViewById(R.id.duang_reply);
		publishButton = (Button) findViewById(R.id.reply_publish);
		replyContent = (EditText) findViewById(R.id.reply_content);
		listView = (AutoListView) findViewById(R.id.duang_detail_list);
		adapter = new DuangDetailAdapter(this, data);
		listView.setAdapter(adapter);
		// The three requests run in parallel on the thread pool and may finish in any order; each
		// writes only its own fields.
		load(0);
		loadPraiseInfo();
		loadReportInfo();
	}
	
	@Override
	protected void initEvents() {
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		reportButton.setOnClickListener(this);
		praiseButton.setOnClickListener(this);
		replyButton.setOnClickListener(this); //显示回复框
		publishButton.setOnClickListener(this); //发布回复
	}

	@Override
	public void onClick(View v) {
		// Routes the click by view id; clicks from other ids fall through with no action.
		int androidId = v.getId();
		switch(androidId) {
			case R.id.duang_report:
				onClickReportButton();
				break;
			case R.id.duang_praise:
				onClickPraiseButton();
				break;
			case R.id.duang_reply:
				showReplyLayout();
				break;
			case R.id.reply_publish:
				onClickReplyPublish();
				break;
		}
	}
	
	/**
	 * 显示评论编辑框
	 */
	private void showReplyLayout() {
		buttonLayout.setVisibility(View.GONE);
		replyLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示按钮区
	 */
	private void showButtonLayout() {
		buttonLayout.setVisibility(View.VISIBLE);
		replyLayout.setVisibility(View.GONE);
		// Hides the soft keyboard, which the reply EditText may have left open.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyLayout.getWindowToken(), 0);
	}
	
	/**
	 * 发布按钮
	 */
	private void onClickReplyPublish() {
		final String reply = replyContent.getText().toString();
		// An empty field sends nothing.
		if (null != reply && !reply.isEmpty()) {
			HttpAsyncTask task = new HttpAsyncTask() {
				@Override
				protected void onPostExecute(HttpResult result) {
					publishButton.setEnabled(true);
					super.onPostExecute(result);
					if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
						showShortToast("系统异常, 请稍后重试!");
						// A failed publish closes the screen.
						finish();
					} else {
						showShortToast("成功!");
						replyContent.setText("");
						showButtonLayout();
						// After a successful reply the list restarts from page 1 so the new reply
						// appears, with the post row rebuilt by load(0).
						currPage = 1;
						data.clear();
						load(0);
					}
				}
			};
			
			// The reply is sent as one JSON string in the "json" form field, with createEmpType
			// fixed to "employee".
			JSONObject obj = new JSONObject();
			obj.put("duangId", duangId);
			obj.put("createEmpType", "employee");
			obj.put("content", reply);
			Map<String, String> params = new HashMap<String, String>();
			params.put("json", obj.toJSONString());
			String url = "http://crm.example:8616/crmDuangReply/add.action";
			publishButton.setEnabled(false);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.jalralor.view.AutoListView.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from page 1 and rebuilds the post row together with the
		// replies.
		currPage = 1;
		data.clear();
		load(0);
	}

	/* (non-Javadoc)
	 * @see com.jalralor.view.AutoListView.OnLoadListener#onLoad()
	 */
	@Override
	public void onLoad() {
		// Appends the page currPage points at.
		load(1);
	}
	
	/**
	 * 功能: 0:初始化, 1:加载
	 * @param loadFunction
	 */
	private void load(final int loadFunction) {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
					showShortToast("系统异常, 请稍后重试!");
					// A failed append undoes the increment from the end of load, so the same page
					// is asked for again: requesting page 3 leaves currPage at 4, and this sets it
					// back to 3.
					if (loadFunction == 1) {
						currPage--;
						listView.onLoadComplete();
					}
				} else {
					String resultData = result.getData();
					JSONArray ja = JSONArray.parseArray(resultData);
					List<Map<String, String>> replyList = CherryUtils.parse(ja, new String[]{"createTime"}, "duang", null);
					action(loadFunction, replyList);
				}
			}

			// Mode 0 holds the replies until the post detail has arrived, while mode 1 appends
			// them at once and passes the page's row count to the list.
			private void action(int loadFunction, List<Map<String, String>> replyList) {
				int resultSize = replyList.size();
				switch(loadFunction) {
					case 0: //初始化加载
						loadDuangDetailInfo(replyList);
						break;
					case 1: //加载:
						listView.onLoadComplete();
						data.addAll(replyList);
						listView.setResultSize(resultSize);
						adapter.notifyDataSetChanged();
						break;
				}
				
			}
		};
		JSONObject obj = new JSONObject();
		obj.put("duangId", duangId);
		Map<String, String> params = new HashMap<String, String>();
		params.put("params", obj.toJSONString());
		// Asks for page currPage with a fixed size of 15 rows.
		params.put("page", "" + currPage);
		params.put("rows", "15");
		String url = "http://crm.example:8616/crmDuangReply/getList.action";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
		// The increment happens at dispatch, not on success, so a further load sent before this
		// one returns already asks for the next page.
		currPage++;
	}
	
	/**
	 * Runs the post lookup in two chained steps: first the bean by duangId, then the album whose
	 * dataId is the bean's "id". The reply list is carried through both closures to the final
	 * callback, and a failure at either step closes the screen.
	 */
	private void loadDuangDetailInfo(final List<Map<String, String>> replyList) {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
					showShortToast("系统异常, 请稍后重试!");
					finish();
				} else {
					final String resultData = result.getData();
					final JSONObject duangInfo = JSONObject.parseObject(resultData);
					HttpAsyncTask task2 = new HttpAsyncTask() {
						@Override
						protected void onPostExecute(HttpResult result) {
							super.onPostExecute(result);
							// This step also counts a null body as a failure.
							if (result.getStatusCode() != HttpURLConnection.HTTP_OK || result.getData() == null) {
								showShortToast("系统异常, 请稍后重试!");
								finish();
							} else {
								String resultData = result.getData();
								duangDetailInfo = CherryUtils.parse(duangInfo, new String[]{"createTime"}, "duang", null);
								// The album response is stored unparsed under "content", replacing
								// any "content" value the bean produced.
								duangDetailInfo.put("content", resultData);
								loadDuangDetailCallback(replyList);
							}
						}
					};
					Map<String, String> params = new HashMap<String, String>();
					params.put("category", "duang");
					params.put("dataId", duangInfo.getString("id"));
					String url = "http://crm.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
					task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
				}
			}
		};
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", duangId);
		String url = "http://crm.example:8616/crmDuang/getBean.action";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping any row closes the reply box and restores the button bar.
		showButtonLayout();
	}
	
	/**
	 * Rebuilds the list with the post first and the replies after it. The result size counts only
	 * replies: 15 replies give 16 rows and a size of 15.
	 */
	private void loadDuangDetailCallback(List<Map<String,String>> replyList) {
		data.clear();
		data.add(duangDetailInfo);
		data.addAll(replyList);
		listView.onRefreshComplete();
		listView.setResultSize(replyList.size());
		adapter.notifyDataSetChanged();
	}
	
	private void loadPraiseInfo() {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
					showShortToast("系统异常, 请稍后重试!");
				} else {
					String resultData = result.getData();
					JSONObject praise = JSONObject.parseObject(resultData);
					// fastjson's getIntValue gives 0 for a missing key, which reads as "not
					// praised" with a count of 0.
					praisedCount = praise.getIntValue("count");
					isPraised = praise.getIntValue("isPraised");
					praiseEffects();
				}
			}
		};
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("duangId", duangId);
		params.put("createEmpType", "employee");
		String url = "http://crm.example:8616/crmDuangPraise/get.action";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
	}
	
	private void onClickPraiseButton() {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				praiseButton.setEnabled(true);
				super.onPostExecute(result);
				if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
					showShortToast("系统异常, 请稍后重试!");
				} else {
					// isPraised has already been flipped at send time, so the new value sets the
					// direction: from not praised with count 5, an add makes it 1 and the count 6.
					switch (isPraised) {
						case 0:
							praisedCount--;
							break;
						case 1:
							praisedCount++;
							break;
					}
					praiseEffects();
				}
			}
		};
		// The state flips before the request is sent: 0 selects the add endpoint and sets 1, and 1
		// selects the remove endpoint and sets 0.
		String url = "";
		switch (isPraised) {
			case 0: url = "http://crm.example:8616/crmDuangPraise/add.action"; isPraised = 1; break;
			case 1: url = "http://crm.example:8616/crmDuangPraise/remove.action"; isPraised = 0; break;
			// Any other value sends nothing.
			default: return;
		}
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("duangId", duangId);
		requestParams.put("createEmpType", "employee");
		// Disabled until the response arrives, so a second toggle can't start while one is in
		// flight.
		praiseButton.setEnabled(false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	private void praiseEffects() {
		// "赞(n)" is shown when not praised and "取消赞(n)" when praised, with n taken from
		// praisedCount.
		if (isPraised == 0)
			praiseButton.setText("赞(" + praisedCount + ")");
		else
			praiseButton.setText("取消赞(" + praisedCount + ")");
	}
	
	private void loadReportInfo() {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
					showShortToast("系统异常, 请稍后重试!");
				} else {
					JSONObject obj = JSONObject.parseObject(result.getData());
					isReported = obj.getIntValue("isReported");
					reportEffects();
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		// Report state is looked up by dataId and the fixed category "duang".
		requestParams.put("dataId", duangId);
		requestParams.put("category", "duang");
		String url = "http://crm.example:8616/crmReport/get.action";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	@SuppressLint("InflateParams")
	private void onClickReportButton() {
		// The dialog opens only while not reported; once isReported is nonzero, clicks do nothing.
		if (isReported == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("举报");
			View view = inflater.inflate(R.layout.dialog_report, null);
			
			final Spinner spinner = (Spinner) view.findViewById(R.id.report_reason_type);
			final EditText reason = (EditText) view.findViewById(R.id.report_reason);
			
			// Spinner choices come from ReportTypes.getArray(), and the selected entry is sent as
			// reasonType.
			String[] ary = ReportTypes.getArray();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, ary);
			spinner.setAdapter(adapter);
			
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					HttpAsyncTask task = new HttpAsyncTask() {
						@Override
						protected void onPostExecute(HttpResult result) {
							super.onPostExecute(result);
							if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
								showShortToast("系统异常, 请稍后重试!");
							} else {
								showShortToast("成功");
								// Marking the post reported relabels the button and blocks further
								// report dialogs.
								isReported = 1;
								reportEffects();
							}
						}
					};
					JSONObject report = new JSONObject();
					report.put("dataId", duangId);
					report.put("category", "duang");
					report.put("reasonType", spinner.getSelectedItem());
					report.put("reason", reason.getText().toString());
					
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("json", report.toJSONString());
					String url = "http://crm.example:8616/crmReport/add.action";
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
				}
			});
			
			// Cancel only closes the dialog.
			dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			dialog.setView(view);
			dialog.create().show();
		}
	}
	
	/**
	 * Any nonzero value counts as reported.
	 */
	private void reportEffects() {
		if (isReported != 0)
			reportButton.setText("已举报");
		else
			reportButton.setText("举报");
	}
}
