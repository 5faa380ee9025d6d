/*
 * Shows a store's commodities as a paged list loaded from the server, with pull-down refresh,
 * pull-up loading and sort, status-filter and name-search controls. All of these controls write
 * into shared query state (queryParams, sort, order, page), and each change restarts a refresh
 * through loadCommodityList. The mode argument chooses how the list behaves. With mode 1
 * (management), a tap opens details, and a long press offers on/off-shelf and modify actions
 * according to FunctionCache permissions. With any other mode (selection), a tap fetches the
 * commodity's models, and the chosen commodity plus model is returned to the calling activity as
 * its result.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.crm.activity.AddCommodity;
import com.jalralor.crm.activity.DetailCommodity;
import com.jalralor.crm.activity.ModifyCommodity;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品管理
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class FragmentCommodityManage extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    // These two values serve two purposes: as the load direction passed to loadCommodityList, and
    // as the mode values compared against the mode field (1 for management, anything else for
    // selection).
    private static final int REFRESH = 1;// 下拉刷新
    private static final int LOAD = 2;// 加载更多

    // Shown only in management mode when the ADD_STORE_COMMODITY permission is present; see
    // initViews.
    private ImageButton btnAdd;
    private Button btnSort;
    private Button btnFilter;

    private ImageButton btnSearch;

    // 1商品管理 2选择商品
    private int mode;

    // 商品列表
    private PullToRefreshListView lvCommodity;
    private CommodityListAdapter adapter;

    // 商品名称录入
    private View llSearch;
    private EditText etText;
    private ImageView ivOk;

    // 弹出框
    private PopMenu pmSort;// 排序
    private PopMenu pmFilter;// 筛选

    // 查询参数
    private JSONObject queryParams = new JSONObject();
    // 1-based page number sent with each list request. A refresh resets it to 1, a load raises it
    // before the request is sent, and a failed load lowers it again so the same page is retried
    // next time.
    int page = 1;
    // Page size, and also the has-more test: a reply with exactly 10 rows keeps pull-up loading
    // enabled, while a reply with 7 rows disables it.
    int rows = 10;
    // Stays null until an item is picked from the sort menu, so requests carry no sort or order
    // parameters before then.
    private String sort;// 排序方式 commodityName,commodityPrice,createTime
    private String order;// 升序降序 asc,desc

    // 长按位置
    private float px, py;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_commodity_manage, container, false);
        // When the argument is missing, the default is 2, which puts the fragment in selection
        // mode rather than management mode.
        mode = getArguments().getInt("mode", LOAD);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        btnAdd = (ImageButton) findViewById(R.id.add);
        btnSearch = (ImageButton) findViewById(R.id.search);

        if (mode == REFRESH && FunctionCache.has("ADD_STORE_COMMODITY")) {
            btnAdd.setVisibility(View.VISIBLE);
        } else {
            btnAdd.setVisibility(View.GONE);
        }
        lvCommodity = (PullToRefreshListView) findViewById(R.id.lv_commodity);
        lvCommodity.setScrollLoadEnabled(true);

        btnSort = (Button) findViewById(R.id.sort);
        btnFilter = (Button) findViewById(R.id.filter);

        // The adapter starts with an empty list. It must exist before any refresh runs, because
        // loadCommodityList clears it and appends to it.
        adapter = new CommodityListAdapter(getActivity(), new ArrayList<Map<String, Object>>(),
                lvCommodity.getRefreshableView());
        // 排序弹出窗口
        createSortPopMenu();
        // 筛选弹出窗口
        createFilterPopMenu();

        llSearch = findViewById(R.id.ll_search);
        etText = (EditText) findViewById(R.id.text);
        ivOk = (ImageView) findViewById(R.id.ok);
    }

    @Override
    protected void initEvents() {
        btnAdd.setOnClickListener(this);

        lvCommodity.getRefreshableView().setOnItemClickListener(this);
        lvCommodity.getRefreshableView().setOnItemLongClickListener(this);
        // Returning false lets the list go on handling the touch normally. The listener only
        // records the position for onItemLongClick.
        lvCommodity.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {// 捕获长按位置
                px = event.getX();
                py = event.getY();
                return false;
            }
        });
        lvCommodity.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {// 下拉刷新
                // A pull-down restarts from page 1 and replaces the current rows.
                loadCommodityList(REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {// 上拉加载
                loadCommodityList(LOAD);
            }
        });

        btnSearch.setOnClickListener(this);
        btnSort.setOnClickListener(this);
        btnFilter.setOnClickListener(this);
        ivOk.setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Starts a pull-down refresh, which the listener set in initEvents turns into a page-1
        // load. initEvents therefore has to run first.
        lvCommodity.doPullRefreshing(true, 100);
    }

    // 排序弹出窗口
    private void createSortPopMenu() {
        pmSort = new PopMenu(mContext, mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT) {

            @Override
            protected void onMenuClick(int position, String text, Map<String, Object> item) {
                btnSort.setText(text);
                switch (position) {
                case 0:
                    sort = "commodityName";
                    order = "asc";
                    break;
                case 1:
                    sort = "commodityPrice";
                    order = "asc";
                    break;
                case 2:
                    sort = "commodityPrice";
                    order = "desc";
                    break;
                case 3:
                    sort = "createTime";
                    order = "desc";
                    break;
                case 4:
                    sort = "createTime";
                    order = "asc";
                    break;
                default:
                    break;
                }
                lvCommodity.doPullRefreshing(true, 100);// 快速刷新
            }
        };
        pmSort.addItems(new String[] { "名称", "价格最低", "价格最高", "最近增加", "最早增加" });
    }

    // 筛选弹出窗口
    private void createFilterPopMenu() {
        pmFilter = new PopMenu(mContext, mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT) {

            @Override
            protected void onMenuClick(int position, String text, Map<String, Object> item) {
                btnFilter.setText(text);
                switch (position) {
                case 0:
                    queryParams.put("states", new int[] { 1, 2 });
                    break;
                case 1:
                    queryParams.put("states", new int[] { 1 });
                    break;
                case 2:
                    queryParams.put("states", new int[] { 2 });
                    break;
                default:
                    break;
                }

                lvCommodity.doPullRefreshing(true, 100);// 快速刷新
            }
        };
        pmFilter.addItems(new String[] { "全部", "未下架", "已下架" });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.filter:
            pmFilter.showAsDropDown(v);
            break;
        case R.id.ok:
            // An empty box removes the name filter instead of sending an empty name, so confirming
            // a blank search lists everything again.
            String text = etText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                queryParams.put("commodityName", text);
            } else {
                queryParams.remove("commodityName");
            }
            lvCommodity.doPullRefreshing(true, 100);// 快速刷新
            break;
        case R.id.sort:
            pmSort.showAsDropDown(v);
            break;
        case R.id.search:
            // Only shows or hides the search bar. The filter in queryParams stays as it was until
            // the ok icon is pressed.
            if (llSearch.getVisibility() == View.GONE) {
                llSearch.setVisibility(View.VISIBLE);
            } else {
                llSearch.setVisibility(View.GONE);
            }
            break;
        case R.id.add:
            // Request code 1 is matched in onActivityResult, which appends the newly added
            // commodity to the list.
            startActivityForResult(AddCommodity.class, 1, null);
            break;
        default:
            break;
        }
    }

    /**
     * 更改商品状态
     * 
     * @param commodity
     * @param state
     */
    private void changeCommodityState(final JSONObject commodity, final int state) {
        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

            @Override
            protected void onPostExecute(HttpAsyncTask.HttpResult result) {
                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    // State 1 means on sale and 2 means withdrawn, which matches the stop-sell
                    // icon test in CommodityListAdapter.
                    if (state == 1) {
                        showShortToast("商品上架成功");
                    } else {
                        showShortToast("商品下架成功");
                    }
                    commodity.put("state", state);
                    adapter.notifyDataSetChanged();
                } else {
                    showShortToast("操作失败");
                }
            }
        };
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("commodityNumber", commodity.getString("number"));
        requestParams.put("state", DataConvert.toString(state));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(
                "http://shop.example:8616/crmStoreCommodityManage/changeState.action", requestParams));
    }

    /**
     * 请求商品列表
     * 
     * @param mode 1下拉刷新 2上拉加载
     */
    private void loadCommodityList(final int mode) {
        // A refresh empties the adapter before the request is sent, so the list stays empty while
        // page 1 is loading.
        if (mode == REFRESH) {
            page = 1;
            adapter.clear();
        } else {
            page++;
        }
        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

            @Override
            protected void onPostExecute(HttpAsyncTask.HttpResult result) {
                super.onPostExecute(result);
                lvCommodity.onPullUpRefreshComplete();
                lvCommodity.onPullDownRefreshComplete();
                try {
                    // A non-200 status and a parse failure are handled the same way: a toast, plus
                    // the page rollback for loads. For example, if page 3 fails, page goes back to
                    // 2, and the next pull-up requests 3 again. A missing "rows" array also fails
                    // and ends up in the catch block.
                    if (result.getStatusCode() != 200) {
                        showShortToast("读取数据错误");
                        if (mode == LOAD) {
                            page--;
                        }
                    } else {
                        String str = result.getData();
                        JSONObject obj = JSONObject.parseObject(str);
                        JSONArray arr = obj.getJSONArray("rows");
                        adapter.addJsonArray(arr);
                        lvCommodity.setLastUpdatedLabel(UtilsDate.getCurrentTime());
                        lvCommodity.setHasMoreData(arr.size() == rows);// 设置是否有更多数据，控制底部加载条
                    }
                } catch (Exception e) {
                    showShortToast("读取数据错误");
                    if (mode == LOAD) {
                        page--;
                    }
                }
            }
        };
        Map<String, String> requestParams = new HashMap<String, String>();
        // The whole filter object (states and commodityName) travels as one JSON string in the
        // jsonParams parameter.
        requestParams.put("jsonParams", queryParams.toJSONString());
        if (sort != null) {
            requestParams.put("sort", sort);
            requestParams.put("order", order);
        }
        requestParams.put("page", "" + page);
        requestParams.put("rows", "" + rows);

        task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
                "http://shop.example:8616/crmStoreCommodityManage/storeCommodityList.action", requestParams) });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are handled. A cancelled add or modify leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            JSONObject commodityObj;
            switch (requestCode) {
            case 1:// 添加商品
                String s = data.getExtras().getString("commodity");
                commodityObj = JSON.parseObject(s);
                adapter.addItem(commodityObj);
                break;
            case 2:// 修改商品
                // After a modification, the commodity's main image URL is forced to reload so that
                // a changed picture appears, and the matching row is replaced with the returned
                // data.
                String s1 = data.getExtras().getString("commodity");
                commodityObj = JSON.parseObject(s1);
                String number = commodityObj.getString("number");
                String url = UrlUtils.createGetImageUrl(null, "commodity", number, "main");
                ImageLoader.addForceLoad(url);
                adapter.replaceItem(commodityObj);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        final JSONObject storeCommodity = (JSONObject) adapter.getItem(position);
        final String number = storeCommodity.getString("number");
        final int state = storeCommodity.getInteger("state");
        if (mode == REFRESH) {// 1商品管理，弹出菜单
            PopMenu menu = new PopMenu(mContext, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT) {

                @Override
                protected void onMenuClick(int position, String text, Map<String, Object> item) {
                    if ("修改".equals(text)) {// 修改
                        Bundle bundle = new Bundle();
                        bundle.putString("commodityNumber", number);
                        FragmentCommodityManage.this.startActivityForResult(ModifyCommodity.class, 2, bundle);
                    } else if ("上架".equals(text) || "下架".equals(text)) {// 上架/下架
                        String name = storeCommodity.getString("commodityName");
                        String msg = "确定要将[" + name + "]";
                        // The target state is the opposite of the current one. Withdrawing (1
                        // becomes 2) warns that bundles containing the commodity are withdrawn
                        // too, and the change is sent only after the dialog is confirmed.
                        int newstate;
                        if (state == 1) {// 未下架，点击后转为下架
                            newstate = 2;
                            msg += "下架吗? 商品下架后，包含该商品的套餐也将下架";
                        } else {
                            newstate = 1;
                            msg += "上架吗?";
                        }
                        final int targetState = newstate;
                        new AlertDialog.Builder(FragmentCommodityManage.this.mContext).setTitle(msg)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        changeCommodityState(storeCommodity, targetState);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                }
            };
            if (FunctionCache.has("CHANGE_STORE_SERVICE_STATE")) {
                // The label depends on the current state, and onMenuClick matches on these exact
                // strings.
                menu.addItem(state == 1 ? "下架" : "上架");
            }
            if (FunctionCache.has("MODIFY_STORE_SERVICE")) {
                menu.addItem("修改");
            }
            // If the user holds neither permission, the menu is empty and is not shown.
            if (menu.getData().size() > 0) {
                // The menu is 100 dp wide and placed to the left of the touch point. For example,
                // with density 2 and px 400, the width is 200 and the x offset is 400 - 200 - 20 =
                // 180. The y offset adds the list's top position on screen to py, minus 10 dp.
                int menuWidth = (int) (100 * mDensity);
                menu.setWidth(menuWidth);
                int[] p = new int[2];
                parent.getLocationOnScreen(p);
                menu.showAsDropDown(parent, (int) (px - menuWidth - 10 * mDensity),
                        (int) (py + p[1] - 10 * mDensity));
            }
        } else {// 2商品选择，进入详情
            Bundle bundle = new Bundle();
            bundle.putString("commodityNumber", number);
            startActivity(DetailCommodity.class, bundle);
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final JSONObject commodity = (JSONObject) parent.getAdapter().getItem(position);
        String number = commodity.getString("number");
        if (mode == REFRESH) {// 1 商品管理 进入详情
            Bundle bundle = new Bundle();
            bundle.putString("commodityNumber", number);
            startActivity(DetailCommodity.class, bundle);
        } else {// 2 商品选择
            // In selection mode, withdrawn commodities (state 2) cannot be picked. Any other state
            // goes on to fetch its models.
            if (commodity.getInteger("state") == 2) {// 已下架
                showShortToast("该商品已下架");
            } else {
                selectCommodity(commodity);
            }
        }
    }

    // 选择了商品型号
    private void returnResult(JSONObject commodity, JSONObject commodityModel) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // 添加商品型号信息
        commodity.put("commodityModel", commodityModel.get("modelName"));
        commodity.put("commodityPrice", commodityModel.get("price"));
        commodity.put("commodityModelId", commodityModel.get("id"));
        commodity.put("commodityModelNumber", commodityModel.get("number"));
        bundle.putString("data", commodity.toJSONString());
        intent.putExtras(bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * 选择商品
     * 
     * @param commodity
     */
    private void selectCommodity(final JSONObject commodity) {
        String number = commodity.getString("number");
        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

            @Override
            protected void onPostExecute(HttpAsyncTask.HttpResult result) {
                FragmentCommodityManage.this.hideLoadingDialog();
                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    try {
                        JSONObject obj = JSONObject.parseObject(result.getData());
                        final JSONArray commodityModels = obj.getJSONArray("commodityModels");
                        if (commodityModels.size() == 1) {// 如果只有一个型号，直接返回
                            returnResult(commodity, commodityModels.getJSONObject(0));
                        } else {
                            // This local adapter feeds only the model dialog. It is separate from
                            // the adapter field that backs the commodity list.
                            ModelListAdapter adapter = new ModelListAdapter(getActivity(), null);
                            adapter.addJsonArray(commodityModels);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("选择商品型号")
                                    .setAdapter(adapter, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            returnResult(commodity, commodityModels.getJSONObject(which));
                                        }
                                    });
                            builder.create().show();
                        }
                    } catch (Exception e) {
                        showShortToast("读取商品型号数据失败");
                    }
                } else {
                    showShortToast("读取商品型号数据失败");
                }
            }
        };
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("commodityNumber", number);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(
                "http://shop.example:8616/crmStoreCommodityManage/getStoreCommodityDetail.action", requestParams));
    }

    /**
     * 商品列表适配器
     */
    private class CommodityListAdapter extends MapAdapter {

        public CommodityListAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
            super(context, data, listView);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_commodity_list, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
                holder.tvName = (TextView) convertView.findViewById(R.id.name);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
                holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
                holder.tvModel = (TextView) convertView.findViewById(R.id.model);
                holder.ivStopSell = (ImageView) convertView.findViewById(R.id.stop_sell);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = (JSONObject) data.get(position);
            String number = item.getString("number");
            holder.tvName.setText(item.getString("commodityName"));
            holder.tvPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice")));
            holder.tvDescription.setText(item.getString("description"));
            holder.tvModel.setText(item.getString("commodityModel"));
            // Both branches are needed, because a recycled row may still show the stop-sell mark
            // from a withdrawn commodity it displayed before.
            if (item.getIntValue("state") == 2) {// 下架
                holder.ivStopSell.setVisibility(View.VISIBLE);
            } else {
                holder.ivStopSell.setVisibility(View.GONE);
            }
            // 加载图片
            String url = UrlUtils.createGetImageUrl(null, "commodity", number, "main");
            CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true, FragmentCommodityManage.this.mAsyncTasks,
                    R.drawable.default_image_small, null);
            return convertView;
        }

    }

    // Holds one row's child views, attached as the row's tag by CommodityListAdapter.
    private final class ViewHolder {
        public ImageView ivImage;
        public TextView tvName;
        public TextView tvPrice;
        public TextView tvDescription;
        public TextView tvModel;
        public ImageView ivStopSell;// 停售标识
    }

    /**
     * 商品型号适配器
     */
    private class ModelListAdapter extends MapAdapter {

        public ModelListAdapter(Context context, ListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_select_type_or_model, null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.name);
            TextView tvPrice = (TextView) convertView.findViewById(R.id.price);

            Map<String, Object> item = (Map<String, Object>) getItem(position);
            String typeName = DataConvert.toString(item.get("modelName"));
            String price = DataConvert.toString(item.get("price"));

            tvName.setText(typeName);
            tvPrice.setText(price);

            return convertView;
        }

    }
}
