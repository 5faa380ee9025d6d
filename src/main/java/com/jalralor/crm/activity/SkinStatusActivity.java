/*
 * Shows a questionnaire for one archive, edits each answer in a dialog, and saves the answers with
 * free-text remarks. onCreate needs an "archiveNumber" extra. loadData then fetches the saved
 * record, which replaces statusObj if present, and only after that does loadQuestion fill the list
 * from a JSON array in a string resource. A row tap opens a dialog chosen by the question's type
 * (1, 2 or 3), which writes an encoded string into statusObj under the question's name. submit
 * adds the remarks and posts statusObj. Subclasses change only the protected fields, in an
 * instance initializer that runs before onCreate.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class SkinStatusActivity extends BaseActivity {
	/** PhysStatusActivity sets its own in place of these. */
	protected String statusName = "skinStatus";
	/**
	 * Loading sends "archivesNumber"; saving sends statusObj as JSON under the parameter
	 * statusName + "Json", e.g. "skinStatusJson".
	 */
	protected String loadUrl = "http://crm.example:8616/skinStatus/getSkinStatusByArchivesNumber.action";
	protected String saveUrl = "http://crm.example:8616/skinStatus/saveSkinStatus.action";
	/**
	 * layoutId is the content view; questionsId is a string resource holding the question list as
	 * a JSON array.
	 */
	protected int layoutId = R.layout.activity_skin_status, questionsId = R.string.skin_status;

	/**
	 * Answers keyed by question name, plus "archivesNumber" and "remarks". It starts with only the
	 * archive number, so a save still carries it when the server has no record.
	 */
	private JSONObject statusObj = new JSONObject();
	private String archiveNumber;

	private SkinStatusAdapter adapter;
	private ListView listView;

	private EditText etRemarks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		Bundle bundle = getIntent().getExtras();
		// Without extras there is no archive number to load against, so the screen closes at once.
		if (bundle == null) {
			defaultFinish();
			return;
		}
		archiveNumber = bundle.getString("archiveNumber");
		statusObj.put("archivesNumber", archiveNumber);

		initViews();
		initEvents();
		init();
	}

	@Override
	protected void initViews() {
		etRemarks = (EditText) findViewById(R.id.et_remarks);
		listView = (ListView) findViewById(R.id.lv_status);
		adapter = new SkinStatusAdapter(this, listView);
	}

	@Override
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
				// A non-200 status or an "info" other than "ok" closes the screen, since there is
				// no record to edit.
				if (result.getStatusCode() != 200) {
					showShortToast("数据加载失败");
					defaultFinish();
					return;
				}
				JSONObject obj = JSON.parseObject(result.getData());
				String info = obj.getString("info");
				if (!"ok".equals(info)) {
					showShortToast("数据加载失败");
					defaultFinish();
					return;
				}
				// When the reply has no record, the local object keeps only the archive number and
				// every row starts blank.
				if (obj.getJSONObject(statusName) != null) {
					statusObj = obj.getJSONObject(statusName);
				}

				// Questions are added only after the record arrives because getView reads each
				// answer from statusObj.
				loadQuestion();
			}

		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("archivesNumber", archiveNumber);

		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(loadUrl, requestParams) });
	}

	private void loadQuestion() {
		String json = getResources().getString(questionsId);
		JSONArray arr = JSON.parseArray(json);
		// Each element becomes a row that getView reads as a JSONObject with "title", "name" and
		// "type", and for some types "inputHint" and "options".
		adapter.addJsonArray(arr);

		String remarks = statusObj.getString("remarks");
		if (!TextUtils.isEmpty(remarks)) {
			etRemarks.setText(remarks);
			// Puts the cursor after the loaded text.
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
				// On a save failure the screen stays open with its edits so the user can retry.
				if (result.getStatusCode() != 200) {
					showShortToast("保存数据失败");
					return;
				}
				JSONObject obj = JSONObject.parseObject(result.getData());
				String info = obj.getString("info");
				if (!"ok".equals(info)) {
					showShortToast("保存数据失败");
					return;
				}
				showShortToast("保存数据成功");
				defaultFinish();
			}

		};
		Map<String, String> requestParams = new HashMap<String, String>();
		// Remarks are copied only at save time; the dialogs write every other answer as it is
		// confirmed.
		statusObj.put("remarks", etRemarks.getText().toString());
		requestParams.put(statusName + "Json", statusObj.toJSONString());

		showLoadingDialog("正在保存数据...");
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(saveUrl, requestParams) });
	}

	private class SkinStatusAdapter extends MapAdapter {

		public SkinStatusAdapter(Context cxt, AdapterView<ListAdapter> aView) {
			super(cxt, aView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are only reused for the same view type, and the type is position
				// parity, not the question's type: even rows inflate layout 1 and odd rows layout
				// 2.
				int viewType = getItemViewType(position);
				if (viewType == 0) {
					convertView = inflater.inflate(R.layout.item_skin_status_1, null);
				} else {
					convertView = inflater.inflate(R.layout.item_skin_status_2, null);
				}
			}

			final JSONObject obj = (JSONObject) getItem(position);
			String title = obj.getString("title");
			final String name = obj.getString("name");
			String type = obj.getString("type");

			TextView tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
			tvLabel.setText(title);

			TextView tvAnswer = (TextView) convertView.findViewById(R.id.tv_answer);
			// show answer
			String answerStr = statusObj.getString(name);
			// The stored raw string is turned into display text according to the question's type.
			tvAnswer.setText(getAnswerShowString(type, answerStr));

			// The click handler is set again on every bind because a recycled row may previously
			// have shown a different question.
			if ("1".equals(type)) {
				showType1(tvAnswer, obj);
			} else if ("2".equals(type)) {
				showType2(tvAnswer, obj);
			} else if ("3".equals(type)) {
				showType3(tvAnswer, obj);
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position % 2;
		}

		private void showType1(final TextView tvAnswer, final JSONObject obj) {
			final String title = obj.getString("title");
			final String name = obj.getString("name");
			final String inputHint = obj.getString("inputHint");

			// The listener goes on the answer's parent, so a tap anywhere in that row opens the
			// dialog.
			View parentView = (View) tvAnswer.getParent();
			parentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String answerStr = statusObj.getString(name);
					String yesOrNo = null;
					String text = "";
					if (!TextUtils.isEmpty(answerStr)) {
						// Type 1 answers are stored as "choice|text". For example, "A|note" gives
						// choice "A" and text "note", while "A" or "A|" gives empty text, since
						// split drops trailing empty parts.
						String[] ss = answerStr.split("\\|");
						yesOrNo = ss[0];
						if (ss.length > 1) {
							text = ss[1];
						}
					}
					new ArchiveInputDialogType1(SkinStatusActivity.this, title, inputHint, yesOrNo, text) {

						@Override
						protected boolean onInputOk(String yesOrNo, String text) {
							// Both parts are always written, so an empty text is saved as "A|".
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

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					List<String> selected = new ArrayList<String>();
					// Options come from the question JSON as given; selected is rebuilt from the
					// comma-separated answer, so "x,y" preselects x and y.
					List<String> options = (List<String>) obj.get("options");
					String answerStr = statusObj.getString(name);
					if (!TextUtils.isEmpty(answerStr)) {
						String[] ss = answerStr.split(",");
						for (String s : ss) {
							selected.add(s);
						}
					}

					new ArchiveInputDialogType2(SkinStatusActivity.this, title, options, selected) {

						@Override
						protected boolean onInputOk(List<String> selected) {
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

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					List<String> selected = new ArrayList<String>();
					String text = "";
					List<String> options = (List<String>) obj.get("options");
					String answerStr = statusObj.getString(name);
					if (!TextUtils.isEmpty(answerStr)) {
						// Type 3 answers are stored as "options|text", and the -1 limit keeps
						// empty parts: "|note" gives no selection and text "note", and "a,b|"
						// gives a and b with empty text.
						String[] ss = answerStr.split("\\|", -1);
						String optionStr = ss[0];
						if (ss.length > 1) {
							text = ss[1];
						}
						if (!TextUtils.isEmpty(optionStr)) {
							String[] ss2 = optionStr.split(",");
							for (String s : ss2) {
								selected.add(s);
							}
						}
					}

					new ArchiveInputDialogType3(SkinStatusActivity.this, title, inputHint, options, selected, text) {

						@Override
						protected boolean onInputOk(List<String> selected, String text) {
							// Uses the same format the parser above reads; for example, a and b
							// with text "note" become "a,b|note".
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
		 * An empty answer or an unknown type gives "". Type 2 is shown as stored. Types 1 and 3
		 * replace the bar with a comma and drop it when the text is empty, so "a,b|note" shows
		 * "a,b,note" and "A|" shows "A".
		 */
		private String getAnswerShowString(String type, String answerStr) {
			if (TextUtils.isEmpty(answerStr)) {
				answerStr = "";
			} else if ("1".equals(type)) {
				String[] ss = answerStr.split("\\|");
				String yesOrNo = ss[0];
				String text = "";
				if (ss.length > 1) {
					text = ss[1];
				}
				answerStr = yesOrNo + (TextUtils.isEmpty(text) ? "" : ("," + text));
			} else if ("2".equals(type)) {
				// type 2 answers are shown as stored
			} else if ("3".equals(type)) {
				String[] ss = answerStr.split("\\|", -1);
				String selected = ss[0];
				String text = "";
				if (ss.length > 1) {
					text = ss[1];
				}
				answerStr = selected + (TextUtils.isEmpty(text) ? "" : ("," + text));
			} else {
				answerStr = "";
			}
			return answerStr;
		}
	}

}
