/*
 * Lists the member card types from the server and lets the user add, modify or delete them, each
 * action gated by a FunctionCache permission. The add menu item opens an editor with request code
 * 1, and a long press offers modify (request code 2) and delete. Both request codes reload the
 * whole list when the result is RESULT_OK, and so does a successful delete. The touch listener
 * stores the last finger position in px and py, and the long-press handler reads those values to
 * place its popup, so the touch event has to arrive before the long click.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberCardTypeManage extends BaseActivity
{
    private ListView listView;
    private MemberCardTypeListAdapter adapter;
    /**
     * px and py are in the ListView's own coordinates and are overwritten on every touch event.
     */
    private float px;
    private float py;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_card_type_manage);

        initViews();
        initEvents();
        loadMemberCardTypeList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
        // Without the ADD_MEMBER_CARD_TYPE permission the add item is taken out of the action bar,
        // so the R.id.add branch below can't be reached.
        MenuItem menuItem = menu.findItem(R.id.add);
        if (null != menuItem && !FunctionCache.has("ADD_MEMBER_CARD_TYPE"))
            menu.removeItem(menuItem.getItemId());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.add:
                ComponentName comp = new ComponentName(this, AddMemberCardType.class);
                Intent intent = new Intent();
                intent.setComponent(comp);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }

        // The superclass is called even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 both lead to the same reload, and a canceled editor changes nothing.
        switch (requestCode)
        {
            case 1:// 新增会员卡类型
            case 2:// 修改会员卡类型
                if (resultCode == RESULT_OK)
                    loadMemberCardTypeList();
                break;
        }
    }

    /**
     * 加载会员卡类型列表
     */
    private void loadMemberCardTypeList()
    {
        String url = "http://api.example:8616/crmMemberCardManage/getMemberCardTypeList.action";
        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks)
        {
            @Override
            protected void onPostExecute(HttpResult result)
            {
                try
                {
                    // Any status other than 200 shows a toast and leaves the current rows as they
                    // are.
                    if (result.getStatusCode() != 200)
                    {
                        showShortToast("请求数据失败");
                    }
                    else
                    {
                        String str = result.getData();// 返回成功后的json字符串的数据
                        JSONArray arr = JSONArray.parseArray(str);
                        // Clearing first makes each load replace the list instead of appending a
                        // second copy of the rows.
                        adapter.clear();
                        adapter.addJsonArray(arr);
                    }
                }
                catch (Exception e)
                {
                    showShortToast("请求数据失败");
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, null));
    }

    @Override
    protected void initViews()
    {
        listView = (ListView) findViewById(R.id.lv_member_card_type);
        adapter = new MemberCardTypeListAdapter(this, new ArrayList<Map<String, Object>>(), listView);
    }

    @Override
    protected void initEvents()
    {
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // 取得手指所在控件中的位置
                px = event.getX();
                py = event.getY();
                // Returning false lets the ListView go on handling the touch, so scrolling, clicks
                // and long presses still work.
                return false;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id)
            {
                // Adapter items are fastjson JSONObjects, so "id" and "name" are read from the
                // clicked record.
                JSONObject clickItem = (JSONObject) adapter.getItem(position);
                final Long mctId = clickItem.getLong("id");
                final String mctName = clickItem.getString("name");
                PopMenu menu = new PopMenu(MemberCardTypeManage.this, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                {
                    @Override
                    protected void onMenuClick(int position, String text, Map<String, Object> item)
                    {
                        // Actions are matched by the text of the menu entry, so these strings must
                        // match the ones passed to addItem below.
                        if ("修改".equals(text))
                        {
                            ComponentName comp = new ComponentName(MemberCardTypeManage.this, ModifyMemberCardType.class);
                            Intent intent = new Intent();
                            intent.setComponent(comp);
                            intent.putExtra("mctId", mctId);
                            startActivityForResult(intent, 2);
                        }
                        if ("删除".equals(text))
                        {
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(MemberCardTypeManage.this).setTitle("删除确认").setMessage(
                                            "确定要删除[" + mctName + "]吗?");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // 删除数据
                                    HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks)
                                    {
                                        @Override
                                        protected void onPostExecute(HttpResult result)
                                        {
                                            // On success the list is reloaded from the server
                                            // instead of removing the row locally; any other
                                            // status only shows a toast.
                                            if (result.getStatusCode() == 200)
                                            {
                                                // 重新加载
                                                loadMemberCardTypeList();
                                            }
                                            else
                                                showShortToast("删除失败");
                                        }
                                    };

                                    // 请求参数
                                    Map<String, String> params = new HashMap<String, String>();
                                    // The request carries the id that the ListView passed to the
                                    // long-click listener.
                                    params.put("id", DataConvert.toString(id));

                                    // 执行请求
                                    task.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            new HttpAsyncTask.HttpRequestParam(
                                                    "http://api.example:8616/crmMemberCardManage/removeMemberCardTypeById.action",
                                                    params));
                                }
                            });
                            // A null listener means Cancel just dismisses the dialog without
                            // sending a request.
                            builder.setNegativeButton("取消", null);
                            builder.show();
                        }
                    }
                };
                // Each entry is added only when its permission is cached, so a user may see one
                // entry, both, or none.
                if (FunctionCache.has("MODIFY_MEMBER_CARD_TYPE"))
                    menu.addItem("修改");
                if (FunctionCache.has("REMOVE_MEMBER_CARD_TYPE"))
                    menu.addItem("删除");

                // With neither permission the popup is never shown, but the long press is still
                // consumed.
                if (!menu.getData().isEmpty())
                {
                    int menuWidth = (int) (100 * mDensity);
                    menu.setWidth(menuWidth);
                    int[] p = new int[2];
                    parent.getLocationOnScreen(p);
                    // The popup is sized to 100 density units, and its offset puts its right edge
                    // about 10 units left of the finger. For example, with mDensity 2 and px 400,
                    // the width is 200 and the x offset is 400 - 200 - 20 = 180. The y offset adds
                    // the ListView's screen top p[1] to the touch y, minus 20.
                    menu.showAsDropDown(parent, (int) (px - menuWidth - 10 * mDensity), (int) (py + p[1] - 10 * mDensity));
                }
                // Returning true marks the long press as handled, so a normal item click doesn't
                // follow it.
                return true;
            }
        });
    }

    /**
     * 会员卡类型列表显示Adapter
     * 
     * @ClassName: MemberCardTypeListAdapter
     */
    private class MemberCardTypeListAdapter extends MapAdapter
    {
        public MemberCardTypeListAdapter(Context context, List<Map<String, Object>> data, ListView listView)
        {
            super(context, data, listView);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A row view is inflated only when none is recycled; its TextViews are stored in a
            // ViewHolder tag so later calls skip findViewById.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.member_card_type_item, null);

                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.name);
                holder.tvServiceDiscount = (TextView) convertView.findViewById(R.id.service_discount);
                holder.tvCommodityDiscount = (TextView) convertView.findViewById(R.id.commodity_discount);
                holder.tvAmount = (TextView) convertView.findViewById(R.id.recharge_amount);
                holder.tvGivingAmount = (TextView) convertView.findViewById(R.id.giving_amount);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // The JSONObject cast relies on addJsonArray having filled data with the array's
            // objects. The discounts are read with getInteger, which gives null when a key is
            // missing, and formatDiscount receives that null as it is.
            JSONObject item = (JSONObject) data.get(position);
            Double amount = DataConvert.toDouble(item.get("amount"));
            Double givingAmount = DataConvert.toDouble(item.get("givingAmount"));
            holder.tvName.setText(DataConvert.toString(item.get("name")));
            holder.tvServiceDiscount.setText("服务折扣:" + CherryUtils.formatDiscount(item.getInteger("serviceDiscount")));
            holder.tvCommodityDiscount.setText("商品折扣:"
                    + CherryUtils.formatDiscount(item.getInteger("commodityDiscount")));
            holder.tvAmount.setText("充值金额:" + CherryUtils.formatAmount(amount));
            holder.tvGivingAmount.setText("赠送金额:" + CherryUtils.formatAmount(givingAmount));

            return convertView;
        }
    };

    /**
     * 会员卡类型列表显示视图管理
     * 
     * @ClassName: ViewHolder
     */
    private final static class ViewHolder
    {
        /**
         * 会员卡类型名称
         */
        public TextView tvName;
        /**
         * 服务折扣
         */
        public TextView tvServiceDiscount;
        /**
         * 商品折扣
         */
        public TextView tvCommodityDiscount;
        /**
         * 充值金额
         */
        public TextView tvAmount;
        /**
         * 赠送金额
         */
        public TextView tvGivingAmount;
    };
}
