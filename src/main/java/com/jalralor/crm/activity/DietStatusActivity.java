/*
 * Edits one archive's diet-status record. The archive number from the intent keys a server
 * request, and the dietStatus object it returns replaces statusObj. A question list parsed from a
 * string resource is then shown, and each row edits statusObj in place. statusObj is the single
 * shared state: rows read an answer by the question's name, the dialogs write it back, and submit
 * adds the remarks text and posts the whole object as JSON. Each answer is a string whose format
 * depends on the question type: yes/no and text joined by "|", a comma list, or a comma list, "|"
 * and text.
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
import com.jalralor.dialog.ArchiveInputDialogType1;
import com.jalralor.dialog.ArchiveInputDialogType2;
import com.jalralor.dialog.ArchiveInputDialogType3;
import com.jalralor.utils.CherryUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 饮食状况 功能：显示饮食状况
 */
@SuppressLint("InflateParams")
public class DietStatusActivity extends BaseActivity {

	private ListView listView;
	private SkinStatusAdapter adapter;
	private EditText etRemarks;

	private String archiveNumber;

	/**
	 * Holds only the archive number at first, so a save still carries it when the server returns
	 * no dietStatus; it is replaced as a whole when the server does return one.
	 */
	private JSONObject statusObj = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diet_status);

		Bundle bundle = this.getIntent().getExtras();

		// Without extras there is no archive number to load, so the screen closes at once.
		if (bundle == null) {
			defaultFinish();
		} else {
			archiveNumber = bundle.getString("archiveNumber");

			statusObj.put("archivesNumber", archiveNumber);

			initViews();
			initEvents();

			init();
		}
	}

	protected void initViews() {
		etRemarks = (EditText) findViewById(R.id.et_remarks);
		listView = (ListView) findViewById(R.id.lv_status);

		// The adapter starts empty; rows appear only after loadQuestion adds the question array.
		adapter = new SkinStatusAdapter(this, listView);
	}

	protected void initEvents() {
	}

	private void init() {
		loadData();
	}

	private void loadData() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				hideLoadingDialog();

				// Goes on only when the HTTP status is OK and info is "ok"; every other path
				// reaches the toast below and closes the screen.
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONObject obj = JSON.parseObject(result.getData());

					String info = obj.getString("info");
					if ("ok".equals(info)) {
						// A null dietStatus keeps the initial object with only the archive number,
						// so a new record starts blank.
						if (obj.getJSONObject("dietStatus") != null)
							statusObj = obj.getJSONObject("dietStatus");

						// Questions are added only after statusObj is final, because every row
						// reads its answer from it when it is drawn.
						loadQuestion();
						return;
					}
				}
				showShortToast("加载数据失败");
				defaultFinish();
			}
		};

		String url = "http://shop-api.example:8616/dietStatus/getDietStatusByArchivesNumber.action";
		Map<String, String> requestParams = new HashMap<String, String>();

		requestParams.put("archivesNumber", archiveNumber);

		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, // Url地址
				requestParams// 请求参数
		));
	}

	private void loadQuestion() {
		// The question definitions are a JSON array in a string resource. Each element carries
		// title, name and type, and depending on the type also inputHint and options.
		String json = getResources().getString(R.string.diet_status);

		JSONArray arr = JSON.parseArray(json);

		adapter.addJsonArray(arr);

		String remarks = statusObj.getString("remarks");

		if (!TextUtils.isEmpty(remarks)) {
			etRemarks.setText(remarks);
			// Puts the cursor after the restored remarks so typing continues at the end.
			etRemarks.setSelection(remarks.length());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ok) {
			// Saving is started by the action bar's ok item, and the event is still passed to the
			// superclass.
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
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONObject obj = JSONObject.parseObject(result.getData());
					String info = obj.getString("info");
					if ("ok".equals(info)) {
						showShortToast("保存数据成功");
						// Only a confirmed save closes the screen; on failure the screen stays
						// open with the edits kept in statusObj.
						defaultFinish();
					} else {
						showShortToast("保存数据失败");
					}
				} else {
					showShortToast("保存数据失败");
				}
			}
		};

		String url = "http://shop-api.example:8616/dietStatus/saveDietStatus.action";
		Map<String, String> requestParams = new HashMap<String, String>();

		// Remarks are copied into statusObj right before sending, so the posted JSON always has
		// the current text of the field.
		statusObj.put("remarks", etRemarks.getText().toString());

		requestParams.put("dietStatusJson", statusObj.toJSONString());

		showLoadingDialog("正在保存数据...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, // Url地址
				requestParams// 请求参数
		));
	}

	// ===================================================================
	// 饮食状况问题列表
	// ===================================================================
	private class SkinStatusAdapter extends MapAdapter {

		/**
		 * 获得ViewType的个数
		 */
		@Override
		public int getViewTypeCount() {
			// 总共有两种类型，分别返回0、1
			return 2;
		}

		/**
		 * 根据数据位置，获得ViewType
		 */
		@Override
		public int getItemViewType(int position) {
			// 根据索引值的余数计算返回ViewType的值
			return position % 2;
		}

		public SkinStatusAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Even positions inflate item_skin_status_1 and odd ones item_skin_status_2, matching
			// getItemViewType's position % 2. A recycled view therefore always has the right
			// layout; position 3, for example, gives type 1 and the second layout.
			if (convertView == null) {
				// 根据数据位置，获得ViewType的值
				int viewType = getItemViewType(position);

				// 如果是第1种数据
				if (viewType == 0) {
					// 装载item_skin_status_1描述的视图对象
					convertView = inflater.inflate(R.layout.item_skin_status_1, null);
				} else {// 否则，如果是第2种数据
						// 装载item_skin_status_2描述的视图对象
					convertView = inflater.inflate(R.layout.item_skin_status_2, null);
				}
			}

			// 获取数据列表中相应索引值的JSONObject对象
			final JSONObject obj = (JSONObject) getItem(position);

			/* 加载文本 */
			final String title = obj.getString("title");
			final String name = obj.getString("name");
			final String type = obj.getString("type");

			TextView tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
			tvLabel.setText(title);

			TextView tvAnswer = (TextView) convertView.findViewById(R.id.tv_answer);

			// The answer is looked up in statusObj by the question's name, so the row shows what
			// the user has entered rather than anything in the question data.
			String answerStr = statusObj.getString(name);

			tvAnswer.setText(getAnswerShowString(type, answerStr));

			// 第一种方式，输入内容型
			if ("1".equals(type)) {
				// The click listener is set again on every getView call, so a recycled row opens
				// the dialog for its current question.
				showType1(tvAnswer, obj);
			} else if ("2".equals(type)) {
				showType2(tvAnswer, obj);
			} else if ("3".equals(type)) {
				showType3(tvAnswer, obj);
			}

			// 返回item对象
			return convertView;
		}

		private void showType1(final TextView tvAnswer, final JSONObject obj) {
			final String title = obj.getString("title");
			final String name = obj.getString("name");
			final String inputHint = obj.getString("inputHint");

			// The listener is set on the answer view's parent, so a tap on the area around the
			// answer opens the dialog.
			View parentView = (View) tvAnswer.getParent();

			parentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 选择两项，第一项：有或无，第二项：输入内容
					String answerStr = statusObj.getString(name);
					String yesOrNo = null;
					String text = "";

					// Type 1 answers have the form "yesOrNo|text". "yes|daily" gives yesOrNo "yes"
					// and text "daily", while "yes" alone leaves the text empty.
					if (!TextUtils.isEmpty(answerStr)) {
						String[] ss = answerStr.split("\\|");

						yesOrNo = ss[0];

						if (ss.length > 1) {
							text = ss[1];
						}
					}

					new ArchiveInputDialogType1(DietStatusActivity.this, title, inputHint, yesOrNo, text) {

						@Override
						protected boolean onInputOk(String yesOrNo, String text) {
							// Both parts are always written, so clearing the text stores "yes|",
							// which getAnswerShowString shows as just "yes".
							String answerStr = yesOrNo + "|" + text;

							statusObj.put(name, answerStr);
							tvAnswer.setText(getAnswerShowString("1", answerStr));

							return true;
						}
					};
				}
			});
		}

		private void showType2(final TextView tvAnswer, final JSONObject obj) {
			final String title = obj.getString("title");
			final String name = obj.getString("name");

			View parentView = (View) tvAnswer.getParent();

			parentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<String> selected = new ArrayList<String>();

					// The options come from the question definition's JSON array and are used as a
					// list of strings.
					List<String> options = (List<String>) obj.get("options");

					String answerStr = statusObj.getString(name);

					if (!TextUtils.isEmpty(answerStr)) {
						// Type 2 answers are the chosen options joined by commas; "a,b" preselects
						// a and b.
						String[] ss = answerStr.split(",");

						for (String s : ss) {
							selected.add(s);
						}
					}

					new ArchiveInputDialogType2(DietStatusActivity.this, title, options, selected) {

						@Override
						protected boolean onInputOk(List<String> selected) {
							// Stored in the same comma format that the click handler splits when
							// the dialog is opened again.
							String answerStr = CherryUtils.listToString(selected, ",");

							statusObj.put(name, answerStr);
							tvAnswer.setText(getAnswerShowString("2", answerStr));

							return true;
						}
					};
				}
			});
		}

		private void showType3(final TextView tvAnswer, final JSONObject obj) {
			final String title = obj.getString("title");
			final String name = obj.getString("name");
			final String inputHint = obj.getString("inputHint");

			View parentView = (View) tvAnswer.getParent();

			parentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<String> selected = new ArrayList<String>();

					String text = "";

					List<String> options = (List<String>) obj.get("options");

					String answerStr = statusObj.getString(name);

					if (!TextUtils.isEmpty(answerStr)) {
						// The limit of -1 keeps empty fields. "|note" gives no selected options
						// and the text "note", and "a,b|" gives options a and b with empty text.
						String[] ss = answerStr.split("\\|", -1);

						String optionStr = ss[0];

						if (ss.length > 1) {
							text = ss[1];
						}

						if (!TextUtils.isEmpty(optionStr)) {
							String[] ss1 = optionStr.split(",");

							for (String s : ss1) {
								selected.add(s);
							}
						}
					}

					new ArchiveInputDialogType3(DietStatusActivity.this, title, inputHint, options, selected, text) {

						@Override
						protected boolean onInputOk(List<String> selected, String text) {
							// Written as "options|text" even when one side is empty, so an answer
							// with no text ends in "|".
							String answerStr = CherryUtils.listToString(selected, ",") + "|" + text;

							statusObj.put(name, answerStr);
							tvAnswer.setText(getAnswerShowString("3", answerStr));

							return true;
						}
					};
				}
			});
		}

		/**
		 * Turns a stored answer into the row's display text. Null or empty gives "". Types 1 and 3
		 * show the first part followed by "," and the text only when the text is non-empty. Type 2
		 * is shown as stored, and any other type shows nothing. For example, type 3 "a,b|note"
		 * shows "a,b,note" and "a,b|" shows "a,b".
		 */
		private String getAnswerShowString(String type, String answerStr) {
			if (TextUtils.isEmpty(answerStr)) {
				return "";
			}

			if ("1".equals(type)) {
				String[] ss = answerStr.split("\\|");

				String yesOrNo = ss[0];
				String text = "";

				if (ss.length > 1) {
					text = ss[1];
				}

				return yesOrNo + (TextUtils.isEmpty(text) ? "" : "," + text);
			} else if ("2".equals(type)) {
				return answerStr;
			} else if ("3".equals(type)) {
				String[] ss = answerStr.split("\\|", -1);

				String selected = ss[0];
				String text = "";

				if (ss.length > 1) {
					text = ss[1];
				}

				return selected + (TextUtils.isEmpty(text) ? "" : "," + text);
			} else {
				return "";
			}
		}
	}
}
