/*
 * Shows one member card's recharge history as a paged list: the card id comes from the launching
 * intent, and each server page of 15 rows is handed to the AutoListView together with the list the
 * adapter already shows. The list's pull-to-refresh and load-more callbacks both run through load,
 * with mode 0 for refresh and 1 for load-more. The shared currPage field holds the last page asked
 * for. onRefresh sets it back to 1, onLoad moves it forward before the request, and a failed
 * load-more request moves it back.
 */
package com.jalralor.crm.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MemberCardRechargeHistoryAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.view.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员卡充值历史界面
 */
public class MemberCardRechargeHistory extends BaseActivity implements AutoListView.OnLoadListener,
        AutoListView.OnRefreshListener
{
    /**
     * 当前显示的数据
     */
    private List<Map<String, String>> data;
    /**
     * 数据显示是Adapter
     */
    private MemberCardRechargeHistoryAdapter adapter;
    /**
     * 会员卡Id
     */
    private String memberCardId;
    /**
     * 当前的分页
     */
    private int currPage = 1;
    /**
     * 充值历史列表
     */
    private AutoListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_card_recharge_history);

        initViews();
        initEvents();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initViews()
    {
        // memberCardId is only set from the "memberCardId" extra; without any extras the activity
        // is finished through defaultFinish.
        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle)
            memberCardId = bundle.getString("memberCardId");
        else
            defaultFinish();

        data = new ArrayList<Map<String, String>>();
        listView = (AutoListView) findViewById(R.id.memberCardRechargeHistoryList);

        adapter = new MemberCardRechargeHistoryAdapter(this, data);
        listView.setAdapter(adapter);
        // The first fetch runs in refresh mode 0 while currPage is still 1.
        load(0);
    }

    @Override
    protected void initEvents()
    {
        listView.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
    }

    /**
     * 加载充值历史信息
     * 
     * @param loadFunc
     *            数据列表加载功能
     * @return void
     */
    private void load(final int loadFunc)
    {
        String url = "http://api.example:8616/crmMemberCardManage/getRechargeHistory.action";

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("memberCardId", memberCardId);
        // The page is copied when the request starts, so the callback can tell whether currPage
        // changed while the request was running.
        final int page = currPage;
        requestParams.put("page", page + "");
        requestParams.put("rows", "15");// 每页显示的条数

        // 获取数据列表
        HttpAsyncTask task = new HttpAsyncTask()
        {
            @Override
            protected void onPostExecute(HttpResult result)
            {
                if (!isRequestDataFaild(result))
                {
                    // The response is expected to be a JSON object whose "rows" array holds the
                    // records; the createTime values are formatted as yyyy-MM-dd HH:mm before the
                    // list gets them.
                    JSONArray ary = JSONObject.parseObject(result.getData()).getJSONArray("rows");
                    String[] dateKeys =
                    { "createTime" };
                    List<Map<String, String>> resultData = CherryUtils.parse(ary, dateKeys, null, "yyyy-MM-dd HH:mm");

                    listView.load(loadFunc, data, resultData);
                }
                else if (loadFunc == 0)
                {
                    listView.onRefreshComplete();
                }
                else
                {
                    listView.onLoadComplete();
                    // The page counter is undone only if nothing else moved it meanwhile. For
                    // example, with currPage at 2, onLoad sets it to 3; if that request fails and
                    // currPage is still 3, it goes back to 2, so the next load-more asks for page
                    // 3 again. If a refresh had already reset it to 1, it stays at 1.
                    if (currPage == page)
                    {
                        currPage = page - 1;
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
    }

    @Override
    public void onRefresh()
    {
        currPage = 1;
        load(0);
    }

    @Override
    public void onLoad()
    {
        // The page number goes up before the request is sent; if the request fails, the callback
        // in load lowers it again.
        currPage += 1;
        load(1);
    }
}
