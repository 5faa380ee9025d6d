/*
 * Lists the user's stores page by page in a pull-to-refresh list, with buttons to apply to open a
 * store, join one, or view job applications. Pull-down calls loadStoreList(REFRESH), which resets
 * to page 1 and clears the adapter. Pull-up calls loadStoreList(LOAD), which advances the page and
 * appends the result. The shared page counter and the adapter data change before the request is
 * sent, and the callback corrects the counter if it fails. Tapping a row hands its id to the
 * hosting activity through OnClickStoreListener, and a successful result from an opened screen
 * triggers a fresh reload.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.crm.activity.ApplyForJobLists;
import com.jalralor.crm.activity.ApplyOpenStore;
import com.jalralor.crm.activity.StoreQueryManager;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的店铺
 *
 */
@SuppressLint("InflateParams")
public class FragmentMyShop extends BaseFragment implements View.OnClickListener {

    /**
     * The hosting activity implements this to receive taps on store rows. If the activity does not
     * implement it, taps are ignored.
     */
    public interface OnClickStoreListener {
        public void onClickStore(Long storeId);
    }

    private Button btnApplyOpenStore;
    private Button btnJoinStore;
    private Button btnApplyForJobList;
    private PullToRefreshListView pullToRefreshListView;
    private StoreAdapter adapter;

    /**
     * Request codes for startActivityForResult. onActivityResult does not check which one
     * returned. REFRESH shares the value 1 with RC_APPLY_OPEN_STORE, but the two sets are never
     * compared with each other.
     */
    private final static int RC_APPLY_OPEN_STORE = 1;
    private final static int RC_JOIN_STORE = 2;
    private final static int REFRESH = 1;
    private final static int LOAD = 2;

    /**
     * One-based page index shared by refresh and load-more. It changes before the request, so it
     * always names the page being fetched or the last page fetched.
     */
    private int page = 1;
    /**
     * The page size sent to the server, which also serves as the more-data test: a full page of 10
     * means another page may exist.
     */
    private int rows = 10;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before super.onCreateView, whose return value becomes the fragment's view, so
        // the base class works with this inflated layout.
        mView = inflater.inflate(R.layout.fragment_my_shop, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        btnApplyOpenStore = (Button) findViewById(R.id.btn_apply_open_store);
        btnJoinStore = (Button) findViewById(R.id.btn_join_store);
        btnApplyForJobList = (Button) findViewById(R.id.apply_for_job_list);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView1);
        pullToRefreshListView.setScrollLoadEnabled(true);

        // The adapter starts empty and is bound to the inner ListView. Rows arrive only through
        // loadStoreList.
        adapter = new StoreAdapter(mContext, new ArrayList<Map<String, Object>>(), pullToRefreshListView.getRefreshableView());
    }

    @Override
    protected void initEvents() {
        btnApplyOpenStore.setOnClickListener(this);
        btnJoinStore.setOnClickListener(this);
        btnApplyForJobList.setOnClickListener(this);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadStoreList(REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadStoreList(LOAD);
            }
        });

        ListView lv = pullToRefreshListView.getRefreshableView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the adapter's item id for the row. An id of -1 is excluded, and the
                // call happens only when the activity implements OnClickStoreListener.
                if (id != -1 && getActivity() instanceof OnClickStoreListener) {
                    ((OnClickStoreListener) getActivity()).onClickStore(id);
                }
            }
        });
    }

    @Override
    protected void init() {
        // Starts a pull-down refresh from code, with 100 as the second argument. The fragment has
        // no other first load, so the list stays empty until this refresh reaches loadStoreList.
        pullToRefreshListView.doPullRefreshing(true, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any screen started from here that returns RESULT_OK causes a full reload from page 1,
        // whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            loadStoreList(REFRESH);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnApplyOpenStore) {
            startActivityForResult(ApplyOpenStore.class, RC_APPLY_OPEN_STORE, null);
        } else if (v == btnJoinStore) {
            startActivityForResult(StoreQueryManager.class, RC_JOIN_STORE, null);
        } else if (v == btnApplyForJobList) {
            startActivity(ApplyForJobLists.class);
        }
    }

    private void loadStoreList(final int mode) {
        // REFRESH discards the existing rows at once, before the response arrives. LOAD keeps them
        // and asks for the next page.
        if (mode == REFRESH) {
            page = 1;
            adapter.clear();
        } else {
            page++;
        }

        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpResult result) {
                super.onPostExecute(result);
                // Both completion calls are made because the same callback serves pull-up and
                // pull-down, and nothing here records which gesture started the request.
                pullToRefreshListView.onPullUpRefreshComplete();
                pullToRefreshListView.onPullDownRefreshComplete();
                if (result.getStatusCode() == 200) {
                    JSONArray arr = JSONArray.parseArray(result.getData());
                    adapter.addJsonArray(arr);

                    pullToRefreshListView.setLastUpdatedLabel(UtilsDate.getCurrentTime());
                    // A short page ends paging. With rows at 10, a response of 10 items keeps
                    // load-more on, while 7 items or an empty array turns it off.
                    pullToRefreshListView.setHasMoreData(arr.size() == rows);
                } else {
                    // Undoes the page++ of a failed load-more so the next pull-up retries the same
                    // page: page 3 fails, page goes back to 2, and the next pull asks for 3 again.
                    // A failed refresh stays on page 1 with the list already cleared.
                    if (mode == LOAD) {
                        page--;
                    }
                    showShortToast("读取店铺列表数据失败");
                }
            }
        };

        String url = "http://app.example:8616/myShopManager/storeListWithPost.action";

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("page", page + "");
        requestParams.put("rows", rows + "");

        task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
    }

    @SuppressLint("InflateParams")
    private class StoreAdapter extends MapAdapter {

        public StoreAdapter(Context context, List<Map<String, Object>> data, AdapterView<ListAdapter> adapterView) {
            super(context, data, adapterView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered. Every field below is set on
            // each call, so a recycled row never keeps another store's text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_store_with_post, null);
            }
            JSONObject item = (JSONObject) getItem(position);
            // The store id is used only to build the logo URL. Name, number and post come straight
            // from the item's fields.
            Long storeId = item.getLong("id");

            ImageView ivLogo = (ImageView) convertView.findViewById(R.id.logo);
            String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "logo");
            CherryUtils.loadHttpImage(url, ivLogo, 36 * 1024, true, mAsyncTasks, R.drawable.default_image_small, null);

            TextView tvStoreName = (TextView) convertView.findViewById(R.id.name);
            tvStoreName.setText(item.getString("name"));
            TextView tvNumber = (TextView) convertView.findViewById(R.id.number);
            tvNumber.setText(item.getString("number"));

            TextView tvPost = (TextView) convertView.findViewById(R.id.post);
            tvPost.setText(item.getString("post"));

            return convertView;
        }
    }
}
