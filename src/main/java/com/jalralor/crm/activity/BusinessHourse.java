/*
 * Shows and edits a store's opening and closing time for each weekday. onCreate binds fourteen
 * TextViews, one start and one end per day, and loads the store's hours from the server through
 * getBusinessHourse. Each day arrives as a "start--end" string that is split into the two views.
 * Tapping a view opens a TimePicker dialog whose choice can set one view, copy a time to all seven
 * days in that column, or mark the whole row with the not-open marker "不营业". The OK menu item runs
 * saveBusinessHourse, which checks every row for empty times, posts the seven strings with
 * storeId, and closes the screen on status 200.
 */
package com.jalralor.crm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.utils.DataConvert;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The activity's behaviour depends on the MODIFY_STORE_BUSINESSHOURS function flag. Without it, no
 * view gets a click listener and the OK menu item is removed, so the loaded hours can only be
 * viewed.
 */
public class BusinessHourse extends BaseActivity {

	// 周一开始营业时间
	private TextView mondaySTTextView;
	// 周一结束营业时间
	private TextView mondayETTextView;

	// 周二开始营业时间
	private TextView tuesdaySTTextView;
	// 周二结束营业时间
	private TextView tuesdayETTextView;

	// 周三开始营业时间
	private TextView wednesdaySTTextView;
	// 周三结束营业时间
	private TextView wednesdayETTextView;

	// 周四开始营业时间
	private TextView thursdaySTTextView;
	// 周四结束营业时间
	private TextView thursdayETTextView;

	// 周五开始营业时间
	private TextView fridaySTTextView;
	// 周五结束营业时间
	private TextView fridayETTextView;

	// 周六开始营业时间
	private TextView saturdaySTTextView;
	// 周六结束营业时间
	private TextView saturdayETTextView;

	// 周日开始营业时间
	private TextView sundaySTTextView;
	// 周日结束营业时间
	private TextView sundayETTextView;

	// 营业时间设置布局
	private LayoutInflater inflater;

	/**
	 * The hour and minute shown in the open dialog. Each tap first fills them from the tapped text
	 * or the clock, the TimePicker listener then overwrites them, and the confirm handler formats
	 * them.
	 */
	private Integer currentHour = null;
	private Integer currentMinute = null;

	// 选择的单选按钮
	private int selectedCheckedId = 0;

	/**
	 * Read from the launching intent's "storeId" extra and sent with both the load request and the
	 * save request.
	 */
	private Long storeId;

	/**
	 * Views are found and wired in onCreate instead of here.
	 */
	@Override
	protected void initViews() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_hourse);

		mondaySTTextView = (TextView) findViewById(R.id.mondaySTTextView);
		mondayETTextView = (TextView) findViewById(R.id.mondayETTextView);

		tuesdaySTTextView = (TextView) findViewById(R.id.tuesdaySTTextView);
		tuesdayETTextView = (TextView) findViewById(R.id.tuesdayETTextView);

		wednesdaySTTextView = (TextView) findViewById(R.id.wednesdaySTTextView);
		wednesdayETTextView = (TextView) findViewById(R.id.wednesdayETTextView);

		thursdaySTTextView = (TextView) findViewById(R.id.thursdaySTTextView);
		thursdayETTextView = (TextView) findViewById(R.id.thursdayETTextView);

		fridaySTTextView = (TextView) findViewById(R.id.fridaySTTextView);
		fridayETTextView = (TextView) findViewById(R.id.fridayETTextView);

		saturdaySTTextView = (TextView) findViewById(R.id.saturdaySTTextView);
		saturdayETTextView = (TextView) findViewById(R.id.saturdayETTextView);

		sundaySTTextView = (TextView) findViewById(R.id.sundaySTTextView);
		sundayETTextView = (TextView) findViewById(R.id.sundayETTextView);

		// Views that get no listener here stay read-only.
		if (FunctionCache.has("MODIFY_STORE_BUSINESSHOURS")) {
			// 添加点击监听
			mondaySTTextView.setOnClickListener(new TextViewListener());
			tuesdaySTTextView.setOnClickListener(new TextViewListener());
			wednesdaySTTextView.setOnClickListener(new TextViewListener());
			thursdaySTTextView.setOnClickListener(new TextViewListener());
			fridaySTTextView.setOnClickListener(new TextViewListener());
			saturdaySTTextView.setOnClickListener(new TextViewListener());
			sundaySTTextView.setOnClickListener(new TextViewListener());

			mondayETTextView.setOnClickListener(new TextViewListener());
			tuesdayETTextView.setOnClickListener(new TextViewListener());
			wednesdayETTextView.setOnClickListener(new TextViewListener());
			thursdayETTextView.setOnClickListener(new TextViewListener());
			fridayETTextView.setOnClickListener(new TextViewListener());
			saturdayETTextView.setOnClickListener(new TextViewListener());
			sundayETTextView.setOnClickListener(new TextViewListener());
		}

		Intent intent = getIntent();
		// Bundle.getLong returns 0 when the "storeId" key is absent.
		storeId = intent.getExtras().getLong("storeId");

		// Kept in a field because every TextViewListener click inflates the dialog layout with it.
		inflater = getLayoutInflater();

		// Runs after all views are bound, so the async callback can write into them when the
		// response arrives.
		getBusinessHourse();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 获得MenuItem对象
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);

		MenuItem menuItem = menu.findItem(R.id.ok);

		if (menuItem != null) {
			// The item is removed rather than disabled, so saving is not offered without the flag.
			if (!FunctionCache.has("MODIFY_STORE_BUSINESSHOURS")) {
				menu.removeItem(menuItem.getItemId());
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.ok:
			saveBusinessHourse();
			break;
		default:
			break;
		}

		// Both handled cases still fall through to the superclass, and its return value is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	private void saveBusinessHourse() {

		// Relies on the layout's structure: every child of lLayoutId after index 0 is a row
		// ViewGroup whose children 1 and 2 are that day's start and end TextViews.
		ViewGroup vg = (ViewGroup) findViewById(R.id.lLayoutId);

		for (int i = 1; i < vg.getChildCount(); i++) {
			ViewGroup vgItem = (ViewGroup) vg.getChildAt(i);
			TextView tv1 = (TextView) vgItem.getChildAt(1);
			TextView tv2 = (TextView) vgItem.getChildAt(2);
			logWarn("tv1:" + tv1.getText() + ",tv2:" + tv2.getText());
			// A row passes only when both of its texts are non-empty. A row set to "不营业" passes
			// because the marker is text. Sync actions can leave the other column empty, and that
			// blocks the save here.
			if (TextUtils.isEmpty(tv1.getText())
					|| TextUtils.isEmpty(tv2.getText())) {
				// Returns before any request is built, so nothing is sent while any row is
				// incomplete.
				showShortToast("开始营业时间或结束营业时间不能为空！");
				return;
			}
		}

		// 周一营业时间
		String monday = mondaySTTextView.getText() + "--"
				+ mondayETTextView.getText();

		// 周二营业时间
		String tuesday = tuesdaySTTextView.getText() + "--"
				+ tuesdayETTextView.getText();

		// 周三营业时间
		String wednesday = wednesdaySTTextView.getText() + "--"
				+ wednesdayETTextView.getText();

		// 周四营业时间
		String thursday = thursdaySTTextView.getText() + "--"
				+ thursdayETTextView.getText();

		// 周五营业时间
		String friday = fridaySTTextView.getText() + "--"
				+ fridayETTextView.getText();

		// 周六营业时间
		String saturday = saturdaySTTextView.getText() + "--"
				+ saturdayETTextView.getText();

		// 周日营业时间
		String sunday = sundaySTTextView.getText() + "--"
				+ sundayETTextView.getText();

		// 提交服务器，成功后关闭页面
		HttpAsyncTask task = new HttpAsyncTask() {
			// On status 200 the screen closes. Any other status only logs the code and body, and
			// the screen stays open so the user can retry.
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				if (200 == result.getStatusCode()) {
					BusinessHourse.this.finish();
				} else {
					Log.i("test", result.getStatusCode() + "="
							+ result.getData());
				}
			}
		};

		// 设置参数
		String url = "http://cherry.example:8616/crmStoreInfoManage/modifySotreBusinessHourse.action";

		Map<String, String> requestParams = new HashMap<String, String>();

		// 参数封装
		requestParams.put("monday", monday);
		requestParams.put("tuesday", tuesday);
		requestParams.put("wednesday", wednesday);
		requestParams.put("thursday", thursday);
		requestParams.put("friday", friday);
		requestParams.put("saturday", saturday);
		requestParams.put("sunday", sunday);
		// storeId is sent as a string, like every other parameter. Each day value takes the form
		// "09:00--18:00" or "不营业--不营业".
		requestParams.put("storeId", DataConvert.toString(storeId));

		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);

		task.execute(new HttpAsyncTask.HttpRequestParam[] { params });
	}

	/**
	 * Requests the stored hours for storeId and fills the fourteen views from the JSON object the
	 * server returns.
	 */
	private void getBusinessHourse() {
		// 从服务器获取营业时间并显示
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				if (200 == result.getStatusCode()) {
					// Iterates every top-level key. Only String values are handled, and other
					// value types are skipped.
					JSONObject json = JSONObject.parseObject(result.getData());
					Set<String> keySet = json.keySet();
					Iterator<String> keyIt = keySet.iterator();
					while (keyIt.hasNext()) {
						String key = keyIt.next();
						Object value = json.get(key);
						if (value instanceof String) {
							// Splits on "--", so "09:00--18:00" gives ["09:00", "18:00"] and
							// "不营业--不营业" gives two markers.
							String[] vArr = ((String) value).split("--");
							// Matching is by prefix: the key must be the start of the view name,
							// so a key such as "monday" matches "mondaySTTextView". The first
							// branch that matches wins.
							if ("mondaySTTextView".startsWith(key)) {
								setTextViewValue(vArr, mondaySTTextView,
										mondayETTextView);
							} else if ("tuesdaySTTextView".startsWith(key)) {
								setTextViewValue(vArr, tuesdaySTTextView,
										tuesdayETTextView);
							} else if ("wednesdaySTTextView".startsWith(key)) {
								setTextViewValue(vArr, wednesdaySTTextView,
										wednesdayETTextView);
							} else if ("thursdaySTTextView".startsWith(key)) {
								setTextViewValue(vArr, thursdaySTTextView,
										thursdayETTextView);
							} else if ("fridaySTTextView".startsWith(key)) {
								setTextViewValue(vArr, fridaySTTextView,
										fridayETTextView);
							} else if ("saturdaySTTextView".startsWith(key)) {
								setTextViewValue(vArr, saturdaySTTextView,
										saturdayETTextView);
							} else if ("sundayETTextView".startsWith(key)) {
								// Reached for keys that are a prefix of "sundayETTextView", such
								// as "sunday".
								setTextViewValue(vArr, sundaySTTextView,
										sundayETTextView);
							}
						}
					}
				} else {
					// On failure the views keep their layout defaults.
					Log.i("test", result.getStatusCode() + "="
							+ result.getData());
				}
			}
		};

		// 设置参数
		String url = "http://cherry.example:8616/crmStoreInfoManage/getStoreBusinessHourse.action";

		Map<String, String> requestParams = new HashMap<String, String>();

		requestParams.put("storeId", DataConvert.toString(storeId));

		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);

		task.execute(new HttpAsyncTask.HttpRequestParam[] { params });
	}

	/**
	 * Element 0 goes to the start view and element 1 to the end view, and any further elements are
	 * ignored. A value with no "--" sets only the start view and leaves the end view as it was.
	 */
	private void setTextViewValue(String[] values, TextView st, TextView et) {
		for (int i = 0; i < values.length; i++) {
			String v;
			if (values[i].equals("不营业")) {
				v = values[i];
			} else {
				v = values[i];
			}
			if (i == 0) {
				st.setText(v);
			} else if (i == 1) {
				et.setText(v);
			}
		}
	}

	/**
	 * One new instance is attached to each of the fourteen views. Every instance shares the
	 * activity's currentHour, currentMinute and selectedCheckedId, which is safe only because a
	 * single dialog is open at a time.
	 */
	class TextViewListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Clears the radio choice from any earlier dialog. Without this, confirming with no
			// radio checked could still run a sync or not-open action left over from before.
			selectedCheckedId = 0;

			final TextView tv = (TextView) v;

			String textGet = tv.getText().toString().trim();

			// Text in "HH:mm" form, for example "08:30", yields hour 8 and minute 30. Empty text
			// or "不营业" has no colon, so the picker starts at the current time instead.
			String[] strArr = textGet.split(":");

			if (strArr.length > 1) {
				currentHour = DataConvert.toInteger(strArr[0]);
				currentMinute = DataConvert.toInteger(strArr[1]);
			} else {
				Calendar c = Calendar.getInstance();
				currentHour = c.get(Calendar.HOUR_OF_DAY);
				currentMinute = c.get(Calendar.MINUTE);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					BusinessHourse.this);

			// A fresh layout is inflated on every tap, so no picker or radio state carries over
			// from the previous dialog.
			View view = inflater.inflate(R.layout.dialog_business_hourse_set,
					null);
			TimePicker tp = (TimePicker) view
					.findViewById(R.id.businessHourseTimePicker);
			// 设置当前显示时间
			tp.setCurrentHour(currentHour);
			tp.setCurrentMinute(currentMinute);
			// 设置监听，监听时间，并赋值给全局变量
			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					// 为全局变量赋值
					currentHour = hourOfDay;
					currentMinute = minute;
				}
			});

			RadioGroup rg = (RadioGroup) view
					.findViewById(R.id.radioSelectedSyncTime);
			// Records the checked radio id, which the confirm handler reads.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					selectedCheckedId = checkedId;
				}
			});

			builder.setView(view);

			// The dialog's title and the sync target both come from which column the tapped view
			// is in, found by comparing its id with the seven start ids and the seven end ids.
			final int viewId = tv.getId();
			if (viewId == mondaySTTextView.getId()
					|| viewId == tuesdaySTTextView.getId()
					|| viewId == wednesdaySTTextView.getId()
					|| viewId == thursdaySTTextView.getId()
					|| viewId == fridaySTTextView.getId()
					|| viewId == saturdaySTTextView.getId()
					|| viewId == sundaySTTextView.getId()) {
				builder.setTitle("设置营业开始时间");
			} else if (viewId == mondayETTextView.getId()
					|| viewId == tuesdayETTextView.getId()
					|| viewId == wednesdayETTextView.getId()
					|| viewId == thursdayETTextView.getId()
					|| viewId == fridayETTextView.getId()
					|| viewId == saturdayETTextView.getId()
					|| viewId == sundayETTextView.getId()) {
				builder.setTitle("设置营业结束时间");
			}
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Three outcomes on confirm. syncAllTime copies the picked time to the
							// tapped view's whole column. noBusiness marks the tapped row as not
							// open. No radio choice sets only the tapped view.
							if (selectedCheckedId != 0) {
								if (selectedCheckedId == R.id.syncAllTime) {
									// Time formatting pads hour and minute below 10 with a leading
									// zero, so hour 9 and minute 5 give "09:05" and 14 and 30 give
									// "14:30".
									if (viewId == mondaySTTextView.getId()
											|| viewId == tuesdaySTTextView
													.getId()
											|| viewId == wednesdaySTTextView
													.getId()
											|| viewId == thursdaySTTextView
													.getId()
											|| viewId == fridaySTTextView
													.getId()
											|| viewId == saturdaySTTextView
													.getId()
											|| viewId == sundaySTTextView
													.getId()) {
										// 将上面mondaySTTextView等七个TextView的值同步变化
										String timeView = new StringBuilder()
												.append(currentHour < 10 ? "0"
														+ String
																.valueOf(currentHour)
														: currentHour)
												.append(":")
												.append(currentMinute < 10 ? "0"
														+ String
																.valueOf(currentMinute)
														: currentMinute)
												.toString();
										// All seven start times get the same value, whichever day
										// was tapped.
										mondaySTTextView.setText(timeView);
										tuesdaySTTextView.setText(timeView);
										wednesdaySTTextView.setText(timeView);
										thursdaySTTextView.setText(timeView);
										fridaySTTextView.setText(timeView);
										saturdaySTTextView.setText(timeView);
										sundaySTTextView.setText(timeView);

										// 当同步营业开始时间时，结束时间没有设置的提示覆盖
										if ("不营业".equals(mondayETTextView
												.getText().toString())) {
											// Any end view still marked "不营业" is blanked, because
											// a row cannot be both open and not open. The save
											// check then asks for an end time for that day.
											mondayETTextView.setText("");
										}
										if ("不营业".equals(tuesdayETTextView
												.getText().toString())) {
											tuesdayETTextView.setText("");
										}
										if ("不营业".equals(wednesdayETTextView
												.getText().toString())) {
											wednesdayETTextView.setText("");
										}
										if ("不营业".equals(thursdayETTextView
												.getText().toString())) {
											thursdayETTextView.setText("");
										}
										if ("不营业".equals(fridayETTextView
												.getText().toString())) {
											fridayETTextView.setText("");
										}
										if ("不营业".equals(saturdayETTextView
												.getText().toString())) {
											saturdayETTextView.setText("");
										}
										if ("不营业".equals(sundayETTextView
												.getText().toString())) {
											sundayETTextView.setText("");
										}
									} else if (viewId == mondayETTextView
											.getId()
											|| viewId == tuesdayETTextView
													.getId()
											|| viewId == wednesdayETTextView
													.getId()
											|| viewId == thursdayETTextView
													.getId()
											|| viewId == fridayETTextView
													.getId()
											|| viewId == saturdayETTextView
													.getId()
											|| viewId == sundayETTextView
													.getId()) {
										// 将上面mondayETTextView等七个TextView的值同步变化
										String timeView = new StringBuilder()
												.append(currentHour < 10 ? "0"
														+ String
																.valueOf(currentHour)
														: currentHour)
												.append(":")
												.append(currentMinute < 10 ? "0"
														+ String
																.valueOf(currentMinute)
														: currentMinute)
												.toString();
										// Same as the start-column sync, but writes the end column
										// and then blanks start views marked "不营业".
										mondayETTextView.setText(timeView);
										tuesdayETTextView.setText(timeView);
										wednesdayETTextView.setText(timeView);
										thursdayETTextView.setText(timeView);
										fridayETTextView.setText(timeView);
										saturdayETTextView.setText(timeView);
										sundayETTextView.setText(timeView);

										// 当同步营业结束时间时，开始时间没有设置的提示覆盖
										if ("不营业".equals(mondaySTTextView
												.getText().toString())) {
											mondaySTTextView.setText("");
										}
										if ("不营业".equals(tuesdaySTTextView
												.getText().toString())) {
											tuesdaySTTextView.setText("");
										}
										if ("不营业".equals(wednesdaySTTextView
												.getText().toString())) {
											wednesdaySTTextView.setText("");
										}
										if ("不营业".equals(thursdaySTTextView
												.getText().toString())) {
											thursdaySTTextView.setText("");
										}
										if ("不营业".equals(fridaySTTextView
												.getText().toString())) {
											fridaySTTextView.setText("");
										}
										if ("不营业".equals(saturdaySTTextView
												.getText().toString())) {
											saturdaySTTextView.setText("");
										}
										if ("不营业".equals(sundaySTTextView
												.getText().toString())) {
											sundaySTTextView.setText("");
										}
									}

								} else if (selectedCheckedId == R.id.noBusiness) {
									// Uses the same row structure as saveBusinessHourse: children
									// 1 and 2 of the tapped view's parent are that day's start and
									// end views. Both get the marker, and the picked time is
									// discarded.
									ViewGroup vg = (ViewGroup) tv.getParent();
									TextView tv1 = (TextView) vg.getChildAt(1);
									TextView tv2 = (TextView) vg.getChildAt(2);
									tv1.setText("不营业");
									tv2.setText("不营业");
								}
							} else {

								String timeView = new StringBuilder()
										.append(currentHour < 10 ? "0"
												+ String.valueOf(currentHour)
												: currentHour)
										.append(":")
										.append(currentMinute < 10 ? "0"
												+ String.valueOf(currentMinute)
												: currentMinute).toString();
								// Only the tapped view changes in this case.
								tv.setText(timeView);

								ViewGroup vg = (ViewGroup) tv.getParent();
								TextView tv1 = (TextView) vg.getChildAt(1);
								TextView tv2 = (TextView) vg.getChildAt(2);

								// If the other view in the same row is marked "不营业", it is cleared
								// so the row holds either times or the marker, never a mix. For
								// example, setting a start time on a closed day empties that day's
								// end view.
								if (tv == tv1) {
									if ("不营业".equals(tv2.getText().toString())) {
										tv2.setText("");
									}
								} else if (tv == tv2) {
									if ("不营业".equals(tv1.getText().toString())) {
										tv1.setText("");
									}
								}
							}
						}
					});
			// Cancel leaves every view as it was. Values the picker put into currentHour and
			// currentMinute are replaced on the next tap.
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Listeners are attached in onCreate instead of here.
	 */
	@Override
	protected void initEvents() {

	}
}
