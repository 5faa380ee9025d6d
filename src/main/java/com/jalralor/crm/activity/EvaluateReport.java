/*
 * Shows service quality scores for one period as a list of labelled progress bars, one row per
 * record returned by the server. The period comes from the intent's "type" extra, which defaults
 * to lastWeek, and from the radio group. Checking a radio button sets defaultType and calls
 * loadData. loadData requests the report for empId and draws only the array for the chosen period
 * through showReportChart. Each bar is scaled against the highest score in that array, which
 * getMaxValue finds.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务品质评分
 * 
 */
public class EvaluateReport extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Holds the report rows; showReportChart empties it before adding the rows of a newly drawn
	 * period.
	 */
	private LinearLayout llContainer;
	private RadioGroup rgPeriod;
	/**
	 * Current period key, one of lastWeek, lastMonth or lastYear once a radio button has been
	 * handled.
	 */
	private String defaultType = "";
	private LayoutInflater inflater;
	/**
	 * Employee id from the intent extras, sent as the only request parameter; null when the extra
	 * is absent.
	 */
	private String empId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_report);
		inflater = LayoutInflater.from(this);
		initViews();
		initEvents();
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		defaultType = bundle.getString("type", "lastWeek");
		empId = bundle.getString("empId", null);
		// Checking a button fires onCheckedChanged, which performs the first load. A type other
		// than the three keys checks nothing, so no request is sent from here.
		if("lastWeek".equals(defaultType)){
			rgPeriod.check(R.id.radio_lastWeekId);
		} else if("lastMonth".equals(defaultType)){
			rgPeriod.check(R.id.radio_lastMonthId);
		} else if("lastYear".equals(defaultType)){
			rgPeriod.check(R.id.radio_lastYearId);
		}
	}

	@Override
	protected void initViews() {
		llContainer = (LinearLayout) findViewById(R.id.container);
		rgPeriod = (RadioGroup) findViewById(R.id.rg_period);
	}

	@Override
	protected void initEvents() {
		rgPeriod.setOnCheckedChangeListener(this);
	}
	
	/**
	 * The server returns all three periods in one response, and the type captured here decides
	 * which array is drawn. Switching periods therefore fetches the whole report again.
	 */
	private void loadData(final String type){
		HttpAsyncTask httpTask = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode() == 200){
					Map<String, Object> reportData = JSON.parseObject(result.getData());
					JSONArray lastWeek = (JSONArray) reportData.get("lastWeek");
					// A period whose array is empty leaves the container showing whatever it held
					// before.
					if("lastWeek".equals(type) && lastWeek.size() > 0){
						showReportChart(lastWeek);
					}
					JSONArray lastMonth = (JSONArray) reportData.get("lastMonth");
					if("lastMonth".equals(type) &&lastMonth.size() > 0){
						showReportChart(lastMonth);
					}
					JSONArray lastYear = (JSONArray) reportData.get("lastYear");
					if("lastYear".equals(type) &&lastYear.size() > 0){
						showReportChart(lastYear);
					}
				}
			}
			
		};
		
		String url = "http://crm.example:8616/crmEvaluateManage/getEvaluatesReport.action";
		Map<String, String> params = new HashMap<String, String>();
		params.put("empId", empId);
		
		// Runs on the thread-pool executor rather than AsyncTask's default serial one, so this
		// request does not queue behind other tasks.
		httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, params) });
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == rgPeriod) {
			switch (checkedId) {
			case R.id.radio_lastWeekId:
				defaultType = "lastWeek";
				loadData(defaultType);
				break;
			case R.id.radio_lastMonthId:
				defaultType = "lastMonth";
				loadData(defaultType);
				break;
			case R.id.radio_lastYearId:
				defaultType = "lastYear";
				loadData(defaultType);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the container with one inflated row per record: the date comes from cdate, the text
	 * from score, and the bar shows the score as a percentage of the list maximum. A null or empty
	 * list returns before the container is cleared.
	 */
	@SuppressLint("InflateParams") // if null, don't have any problems.
	private void showReportChart(JSONArray lists){
		if(lists == null || lists.isEmpty() ){
			return ;
		}
		Double max = getMaxValue(lists);
		llContainer.removeAllViews();
		
		for(int i=0; i<lists.size(); i++){
			JSONObject obj = lists.getJSONObject(i);
			View view = inflater.inflate(R.layout.item_evaluate_item_report, null);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressbarId);
			TextView tvDate = (TextView) view.findViewById(R.id.dateId);
			TextView tvValue = (TextView) view.findViewById(R.id.valueId);
			tvDate.setText(obj.getString("cdate"));
			String value = obj.getString("score");
			// A missing score is treated as "0", so the row reads zero and its bar stays empty
			// whenever the maximum is positive.
			value = value == null ? "0" : value;
			tvValue.setText(CherryUtils.round(DataConvert.toDouble(value), 1) + "");
			// Example: scores 4 and 8 give max 8, so the first bar gets 4/8*100 = 50 and the
			// second gets 100; intValue drops any fraction.
			Double per = DataConvert.toDouble(value)/max*100;
			pb.setProgress(per.intValue());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			// Each row gets a margin of 5 on every side, multiplied by mDensity.
			lp.setMargins((int) (5 * mDensity), (int) (5 * mDensity), (int) (5 * mDensity), (int) (5 * mDensity));
			view.setLayoutParams(lp);
			llContainer.addView(view);
		}	
	}
	
	/**
	 * Returns the largest non-null score, starting from 0.0. A null or empty list, or one with
	 * only null or negative scores, therefore yields 0.0.
	 */
	private Double getMaxValue(JSONArray datas){
		Double max = 0.0;
		if(datas == null || datas.isEmpty() ){
			return max;
		}
		for(int i=0; i<datas.size(); i++){
			JSONObject obj = datas.getJSONObject(i);
			Double value = obj.getDouble("score");
			if(value != null && value > max){
				max = value;
			}
		}
		return max;
	}
	
}
