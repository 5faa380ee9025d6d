/*
 * Shows the logged-in employee's service-adviser score summary for last week, last month, last
 * year and the current year, and opens the detailed EvaluateReport screen for a chosen period.
 * onCreate reads the employee id from Config, binds the views, wires the clicks and then requests
 * the summary from the server in one background call. The response fills the four score TextViews.
 * The click handler sends the same employee id, as a string, in the Bundle it passes to the next
 * screen.
 */
package com.jalralor.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.EvaluateReport;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的报表组,评价管理,服务顾问评分单项报告
 * 下一页是 EvaluateReport
 */
public class FragmentMyScoreReport extends BaseActivity implements View.OnClickListener {

    private LinearLayout lastweekavgscoreId;     //每周平均评分
    private LinearLayout lastmonthavgmouthId;    //上月平均评分
    private LinearLayout lastyearscoreId;        //去年评分
    private LinearLayout currentavgscoreId;      //今年度平均评分
    private TextView lastWeekId;
    private TextView lastMonthId;
    private TextView lastYearId;
    private TextView currentYearId;
    /**
     * Read once in onCreate. The score request and every Bundle sent to EvaluateReport are built
     * from it, so it must be set before loadEvaluateSingleReportData runs and before any click.
     */
    private Long empId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_my_score_report);
        empId = Config.getEmployeeObj().getLong("id");
        initViews();
        initEvents();
        // Runs last so that the TextViews its callback writes to are already bound by initViews.
        loadEvaluateSingleReportData();
    }

    @Override
    protected void initViews() {
        lastweekavgscoreId = (LinearLayout) findViewById(R.id.lastweekavgscoreId);
        lastmonthavgmouthId = (LinearLayout) findViewById(R.id.lastmonthavgmouthId);
        lastyearscoreId = (LinearLayout) findViewById(R.id.lastyearscoreId);
        currentavgscoreId = (LinearLayout) findViewById(R.id.currentavgscoreId);

        lastWeekId = (TextView) findViewById(R.id.lastWeekId);
        lastMonthId = (TextView) findViewById(R.id.lastMonthId);
        lastYearId = (TextView) findViewById(R.id.lastYearId);
        // The current-year score is shown in the view whose layout id is currentMonthId.
        currentYearId = (TextView) findViewById(R.id.currentMonthId);
    }

    @Override
    protected void initEvents() {
        lastweekavgscoreId.setOnClickListener(this);
        lastmonthavgmouthId.setOnClickListener(this);
        lastyearscoreId.setOnClickListener(this);
        currentavgscoreId.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the bound fields. Each branch differs only in the
        // "type" value placed in the Bundle next to the employee id.
        if (v == lastweekavgscoreId) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "lastWeek");
            // "" + empId turns the Long into its decimal text, e.g. 42 becomes "42", because the
            // Bundle carries it as a String.
            bundle.putString("empId", "" + empId);
            startActivity(EvaluateReport.class, bundle);
        } else if (v == lastmonthavgmouthId) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "lastMonth");
            bundle.putString("empId", "" + empId);
            startActivity(EvaluateReport.class, bundle);
        } else if (v == lastyearscoreId) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "lastYear");
            bundle.putString("empId", "" + empId);
            startActivity(EvaluateReport.class, bundle);
        }
    }


    private void loadEvaluateSingleReportData() {
        HttpAsyncTask task = new HttpAsyncTask() {
            @Override
            protected void onPostExecute(HttpResult result) {
                Log.i("test", result.toString());
                // Only a 200 status updates the screen. Any other status leaves all four views
                // with their current text, and only the log line above records it.
                if (result.getStatusCode() == 200) {
                    String data = result.getData();
                    JSONObject obj = JSON.parseObject(data);
                    // Each score is read as a string under a key named for its period, and a
                    // missing key yields null.
                    String lastWeekScore = obj.getString("lastWeek");
                    String lastMonthScore = obj.getString("lastMonth");
                    String lastYearScore = obj.getString("lastYear");
                    String currentYearScore = obj.getString("currentYear");
                    if (!"0".equals(lastWeekScore) && lastWeekScore != null) {
                        lastWeekId.setText(CherryUtils.round(DataConvert.toDouble(lastWeekScore), 1) + "");
                    }
                    if (!"0".equals(lastMonthScore) && lastMonthScore != null) {
                        lastMonthId.setText(CherryUtils.round(DataConvert.toDouble(lastMonthScore), 1) + "");
                    }
                    if (!"0".equals(lastYearScore) && lastYearScore != null) {
                        lastYearId.setText(CherryUtils.round(DataConvert.toDouble(lastYearScore), 1) + "");
                    }
                    if (!"0".equals(currentYearScore) && currentYearScore != null) {
                        currentYearId.setText(CherryUtils.round(DataConvert.toDouble(currentYearScore), 1) + "");
                    }
                }
            }
        };
        String url = "http://app.example:8616/crmEvaluateManage/getEvaluateSingleReport.action";
        Map<String, String> pa = new HashMap<String, String>();
        // The only request parameter is the employee id as text.
        pa.put("empId", empId + "");
        HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, pa);
        task.execute(params);
    }

}
