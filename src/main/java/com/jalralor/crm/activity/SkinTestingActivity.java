/*
 * Records skin test results for one archive. Like the skin status screen, it needs an
 * "archiveNumber" extra, loads the saved record under "skinTesting", and closes on any load
 * failure. Each question carries an "options" object whose entries are the individual checks and
 * inputs. A row tap hands that question to one shared ArchiveStatusSelectDialog. submit copies
 * every question's options back into testingObj and posts it together with the remarks.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.jalralor.dialog.ArchiveStatusSelectDialog;
import com.jalralor.utils.CherryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 皮肤检测：逐项记录检测结果
 */
@SuppressLint("InflateParams")
public class SkinTestingActivity extends BaseActivity {
	/**
	 * Saved record keyed by question name, each value an options object, plus "archivesNumber" and
	 * "remarks"; it starts with only the archive number.
	 */
	private JSONObject testingObj = new JSONObject();
	private String archiveNumber;

	private SkinTestingAdapter adapter;
	private ListView listView;
	private EditText etRemarks;
	/**
	 * One dialog is reused for every row. Its confirm only redraws the list, and submit reads
	 * options from the adapter's question objects, so answers must live in those objects.
	 */
	private ArchiveStatusSelectDialog selectDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin_testing);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			defaultFinish();
			return;
		}
		archiveNumber = bundle.getString("archiveNumber");
		testingObj.put("archivesNumber", archiveNumber);

		initViews();
		initEvents();
		loadData();
	}

	@Override
	protected void initViews() {
		etRemarks = (EditText) findViewById(R.id.et_remarks);
		listView = (ListView) findViewById(R.id.lv_testing);
		adapter = new SkinTestingAdapter(this, listView);
		selectDialog = new ArchiveStatusSelectDialog(this) {
			@Override
			protected boolean onInputOk(String label, View view) {
				adapter.notifyDataSetChanged();
				return true;
			}
		};
	}

	@Override
	protected void initEvents() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the row's own question object, not a copy, so changes made through the
				// dialog stay in the adapter's data.
				selectDialog.setQuestionObj((JSONObject) adapter.getItem(position));
				selectDialog.showAsDropDown(view, 0, 0);
			}
		});
	}

	private void loadData() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() != 200) {
					showShortToast("加载数据失败");
					defaultFinish();
					return;
				}
				JSONObject obj = JSON.parseObject(result.getData());
				if (!"ok".equals(obj.getString("info"))) {
					showShortToast("加载数据失败");
					defaultFinish();
					return;
				}
				// Without a saved record, every question keeps the options from the resource.
				if (obj.getJSONObject("skinTesting") != null) {
					testingObj = obj.getJSONObject("skinTesting");
				}
				loadQuestion();
			}
		};
		String url = "http://crm.example:8616/skinTesting/getSkinTestingByArchivesNumber.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("archivesNumber", archiveNumber);

		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	/** 检测项目来自 R.string.skin_testing，已保存的结果按项目名称(name)填回选项 */
	private void loadQuestion() {
		JSONArray arr = JSON.parseArray(getResources().getString(R.string.skin_testing));
		// A question with no saved entry keeps its default options; a saved entry replaces that
		// question's options entirely.
		for (int i = 0; i < arr.size(); i++) {
			JSONObject question = arr.getJSONObject(i);
			JSONObject options = testingObj.getJSONObject(question.getString("name"));
			if (options != null) {
				question.put("options", options);
			}
		}
		adapter.addJsonArray(arr);

		String remarks = testingObj.getString("remarks");
		if (!TextUtils.isEmpty(remarks)) {
			etRemarks.setText(remarks);
			etRemarks.setSelection(remarks.length());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ok) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}

	private void submit() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// The body is parsed only after a 200 status, because || stops at the first true
				// test.
				if (result.getStatusCode() != 200 || !"ok".equals(JSON.parseObject(result.getData()).getString("info"))) {
					showShortToast("保存数据失败");
					return;
				}
				showShortToast("保存数据成功");
				defaultFinish();
			}
		};
		// Every question's options are written back, including rows never touched, so the saved
		// record covers the whole list.
		for (Map<String, Object> question : adapter.getData()) {
			testingObj.put((String) question.get("name"), question.get("options"));
		}
		testingObj.put("remarks", etRemarks.getText().toString());
		String url = "http://crm.example:8616/skinTesting/saveSkinTesting.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("skinTestingJson", testingObj.toJSONString());

		showLoadingDialog("正在保存数据...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	private class SkinTestingAdapter extends MapAdapter {

		public SkinTestingAdapter(Context cxt, AdapterView<ListAdapter> aView) {
			super(cxt, aView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// All rows share one layout, so any recycled view fits.
				convertView = inflater.inflate(R.layout.item_skin_testing, null);
			}
			JSONObject obj = (JSONObject) getItem(position);
			((TextView) convertView.findViewById(R.id.tv_label)).setText(obj.getString("title"));
			((TextView) convertView.findViewById(R.id.tv_answer)).setText(getAnswerShowString(obj.getJSONObject("options")));
			return convertView;
		}

		/** 选中的选项与填写的内容，以“,”分隔 */
		private String getAnswerShowString(JSONObject options) {
			// Entries are visited in the options object's key order. A "check" shows its label
			// when "checked" is "1", an "input" shows a non-empty answer, and a "check_input"
			// shows prefixLabel + answer + suffixLabel when checked. For example, a checked check
			// labelled "Dry" plus input "T-zone" yields "Dry,T-zone".
			List<String> answers = new ArrayList<String>();
			for (String key : options.keySet()) {
				JSONObject opt = options.getJSONObject(key);
				String type = opt.getString("type");
				String answer = opt.getString("answer");
				boolean checked = "1".equals(opt.getString("checked"));
				if ("check".equals(type) && checked) {
					answers.add(opt.getString("label"));
				} else if ("input".equals(type) && !TextUtils.isEmpty(answer)) {
					answers.add(answer);
				} else if ("check_input".equals(type) && checked) {
					answers.add(opt.getString("prefixLabel") + answer + opt.getString("suffixLabel"));
				}
			}
			return CherryUtils.listToString(answers, ",");
		}
	}
}
