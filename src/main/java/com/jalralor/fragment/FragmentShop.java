/*
 * Shows the current store's name, banner and logo above a menu of management entries, each of
 * which opens another screen. Store data comes from Config.getStoreObj(): getStoreInfo copies its
 * id into storeId, and the image loaders and some click cases then use that id, so it has to run
 * first. Most entries are shown and wired only when FunctionCache reports the matching permission.
 * A single shared listener maps the clicked view id to a target activity and its extras. Editing
 * the store comes back through onActivityResult, which rereads the store and reloads both images,
 * and ending business posts a request after a confirmation dialog.
 */
package com.jalralor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.ApplyForJobLists;
import com.jalralor.crm.activity.BusinessHourse;
import com.jalralor.crm.activity.CustomersManage;
import com.jalralor.crm.activity.EmployeeManage;
import com.jalralor.crm.activity.ExpenseManage;
import com.jalralor.crm.activity.MemberCardTypeManage;
import com.jalralor.crm.activity.OrderList;
import com.jalralor.crm.activity.PromoManage;
import com.jalralor.crm.activity.ServiceCommodityManage;
import com.jalralor.crm.activity.ShopPackageManage;
import com.jalralor.crm.activity.StoreActivity;
import com.jalralor.crm.activity.StoreManage;
import com.jalralor.crm.activity.StoreNoticeManage;
import com.jalralor.crm.activity.StoreReservation;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.CircularImage;
import com.jalralor.view.RightArrowButton;

public class FragmentShop extends BaseFragment {
    private CircularImage logo;
    private TextView name;
    private ImageView storeInfoStoreImageImageView;
    /**
     * Set by getStoreInfo from the store object; it stays null when there is no store object and
     * is then passed as-is into both image URLs.
     */
    private Long storeId;
    /**
     * Request code for the store edit screen; onActivityResult refreshes only for this code.
     */
    private final int RC_STORE_MANAGE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView must be set before the init steps, since initViews looks its views up in it.
        mView = inflater.inflate(R.layout.fragment_shop, container, false);

        // Order matters: initViews fills the fields that init's image loads and name text use.
        initViews();
        initEvents();
        init();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        storeInfoStoreImageImageView = (ImageView) mView.findViewById(R.id.storeInfoStoreImageImageView);
        logo = (CircularImage) mView.findViewById(R.id.storeInfoLogoImageView);
        name = (TextView) mView.findViewById(R.id.storeInfoStoreName);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void init() {
        // Runs before the image loads because both URLs are built from the storeId it sets.
        getStoreInfo();
        loadStoreImage();
        loadStoreLogo();
        loadRightArrowButtonData();
    }

    private void getStoreInfo() {
        // With no store object, the name keeps its layout text and storeId is not set.
        if (Config.getStoreObj() != null) {
            this.storeId = Config.getStoreObj().getLong("id");
            name.setText(Config.getStoreObj().getString("storeName"));
        }
    }

    private void loadStoreImage() {
        ViewGroup.LayoutParams layoutParams = storeInfoStoreImageImageView.getLayoutParams();
        // The banner height is 0.3125 of the screen width, a 16:5 shape; on a 1080-pixel-wide
        // screen (int)(1080 * 0.3125) gives 337 pixels.
        layoutParams.height = (int) (mScreenWidth * 0.3125);
        // The banner and the logo use the same URL builder and differ only in the last argument.
        String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "main");
        CherryUtils.loadHttpImage(url, storeInfoStoreImageImageView, 128000, true, mAsyncTasks,
                R.drawable.default_image_large, null);
    }

    private void loadStoreLogo() {
        String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "logo");
        CherryUtils.loadHttpImage(url, logo, 36864, false, mAsyncTasks, R.drawable.default_image_small, null);
    }

    private void loadRightArrowButtonData() {
        // The store management and logout entries are wired without any check; the others below
        // are wired only when their permission is present.
        RelativeLayout myStoreManageLayout = (RelativeLayout) findViewById(R.id.myStoreManage);
        myStoreManageLayout.setOnClickListener(rightArrowButtonOnClick);

        RightArrowButton customerManage = (RightArrowButton) findViewById(R.id.customerManage);
        // Without the permission the entry keeps the visibility set in the layout and gets no
        // click listener, so it cannot open its screen.
        if (FunctionCache.has("MEMBER_MANAGE")) {
            customerManage.setVisibility(View.VISIBLE);
            customerManage.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton employeeManage = (RightArrowButton) findViewById(R.id.myEmployees);
        if (FunctionCache.has("STORE_EMPLOYEE_MANAGE")) {
            employeeManage.setVisibility(View.VISIBLE);
            employeeManage.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton memberCardTypeManage = (RightArrowButton) findViewById(R.id.memberCardType);
        if (FunctionCache.has("MEMBER_CARD_TYPE_MANAGE")) {
            memberCardTypeManage.setVisibility(View.VISIBLE);
            memberCardTypeManage.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton serviceCommodityManage = (RightArrowButton) findViewById(R.id.serviceCommodityManage);
        // Shown when either the service key or the commodity key is present; this one entry covers
        // both keys.
        if (FunctionCache.hasAny("STORE_SERVICE_MANAGE", "STORE_COMMODITY_MANAGE")) {
            serviceCommodityManage.setVisibility(View.VISIBLE);
            serviceCommodityManage.setOnClickListener(rightArrowButtonOnClick);
        }


        RightArrowButton shopReservation = (RightArrowButton) findViewById(R.id.shopReservation);
        if (FunctionCache.has("STORE_RESERVATION_MANAGE")) {
            shopReservation.setVisibility(View.VISIBLE);
            shopReservation.setOnClickListener(rightArrowButtonOnClick);
        }
        RightArrowButton shopPackageManage = (RightArrowButton) findViewById(R.id.shopPackageManage);
        if (FunctionCache.has("STORE_PACKAGE_MANAGE")) {
            shopPackageManage.setVisibility(View.VISIBLE);
            shopPackageManage.setOnClickListener(rightArrowButtonOnClick);
        }


        RightArrowButton applyforjobListManager = (RightArrowButton) findViewById(R.id.applyforjobList);
        if (FunctionCache.has("STORE_APPLY_FOR_JOB")) {
            applyforjobListManager.setVisibility(View.VISIBLE);
            applyforjobListManager.setOnClickListener(rightArrowButtonOnClick);
        }



        RightArrowButton businessHoursManage = (RightArrowButton) findViewById(R.id.businessHoursManage);
        if (FunctionCache.has("STORE_BUSINESSHOURS_MANAGE")) {
            businessHoursManage.setVisibility(View.VISIBLE);
            businessHoursManage.setOnClickListener(rightArrowButtonOnClick);
        }


        RightArrowButton expenseManage = (RightArrowButton) findViewById(R.id.expenseManage);
        if (FunctionCache.has("STORE_EXPENSE_MANAGE")) {
            expenseManage.setVisibility(View.VISIBLE);
            expenseManage.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton promoManage = (RightArrowButton) findViewById(R.id.promoManage);
        if (FunctionCache.has("PROMO_MANAGE")) {
            promoManage.setVisibility(View.VISIBLE);
            promoManage.setOnClickListener(rightArrowButtonOnClick);
        }

        // 活动管理
        RightArrowButton activityManage = (RightArrowButton) findViewById(R.id.activityManage);
        if (FunctionCache.has("STORE_ACTIVITY_MANAGE")) {
            activityManage.setVisibility(View.VISIBLE);
            activityManage.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton storeOrder = (RightArrowButton) findViewById(R.id.storeOrder);
        if (FunctionCache.has("STORE_ORDER_MANAGE")) {
            storeOrder.setVisibility(View.VISIBLE);
            storeOrder.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton sendNotice = (RightArrowButton) findViewById(R.id.send_notice);
        if (FunctionCache.has("SEND_STORE_NOTICE")) {
            sendNotice.setVisibility(View.VISIBLE);
            sendNotice.setOnClickListener(rightArrowButtonOnClick);
        }

        RightArrowButton endBusiness = (RightArrowButton) findViewById(R.id.end_business);
        if (FunctionCache.has("END_BUSINESS")) {
            endBusiness.setVisibility(View.VISIBLE);
            endBusiness.setOnClickListener(rightArrowButtonOnClick);
        }

        //退出登录
        RightArrowButton logoutStore = (RightArrowButton) findViewById(R.id.logoutStore);
        // No permission check, so logout is offered to every user.
        logoutStore.setOnClickListener(rightArrowButtonOnClick);
    }

    /**
     * One listener serves all entries. Cases that open a plain screen only set activityClass and
     * extras, and the shared start at the end launches it.
     */
    View.OnClickListener rightArrowButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null for the cases that act on their own (store edit, end business, logout)
            // and for unknown ids, so the shared start is skipped for them.
            Class<?> activityClass = null;
            Bundle bundle = new Bundle();

            switch (v.getId()) {
                case R.id.myStoreManage:
                    // Started for a result, unlike the other entries, so that onActivityResult can
                    // refresh the name and images after an edit.
                    startActivityForResult(StoreManage.class, RC_STORE_MANAGE, null);
                    break;
                case R.id.customerManage:
                    activityClass = CustomersManage.class;
                    bundle.putBoolean("showAll", true);
                    break;
                case R.id.myEmployees:
                    activityClass = EmployeeManage.class;
                    break;

                // 服务管理
                case R.id.serviceCommodityManage:
                    activityClass = ServiceCommodityManage.class;
                    // mode 1 is passed here and mode 2 for the activity entry; the target screens
                    // read its meaning.
                    bundle.putInt("mode", 1);
                    break;

                // 预约设置
                case R.id.shopReservation:
                    activityClass = StoreReservation.class;
                    break;
                // 套餐管理
                case R.id.shopPackageManage:
                    activityClass = ShopPackageManage.class;
                    break;

                //营业时间管理
                case R.id.businessHoursManage:
                    activityClass = BusinessHourse.class;
                    // Unboxes storeId, which getStoreInfo set when the view was created.
                    bundle.putLong("storeId", storeId);
                    break;
                //费用支出
                case R.id.expenseManage:
                    activityClass = ExpenseManage.class;
                    break;
                case R.id.promoManage:
                    activityClass = PromoManage.class;
                    break;

                // 店铺活动
                case R.id.activityManage:
                    activityClass = StoreActivity.class;
                    bundle.putInt("mode", 2);
                    break;
                case R.id.memberCardType: {
                    activityClass = MemberCardTypeManage.class;
                }
                break;
                case R.id.storeOrder:
                    activityClass = OrderList.class;
                    JSONObject paramsObj = new JSONObject();
                    // The order list gets its filter as a serialized JSON object, e.g.
                    // {"storeId":12} for store 12, together with flags for the title and the
                    // hidden store info.
                    paramsObj.put("storeId", Config.getStoreObj().get("id"));
                    bundle.putString("jsonParams", paramsObj.toJSONString());
                    bundle.putBoolean("hideStoreInfo", true);
                    bundle.putString("title", "店铺订单");
                    break;
                case R.id.send_notice:
                    activityClass = StoreNoticeManage.class;
                    break;
                case R.id.end_business:
                    // Only shows a confirmation dialog here; the request is sent from the dialog's
                    // positive button.
                    endBusiness();
                    break;
                case R.id.applyforjobList:
                    activityClass = ApplyForJobLists.class;
                    bundle.putLong("storeId", Config.getStoreObj().getLong("id"));
                    break;
                case R.id.logoutStore:
                    // Logout is handed to the host activity; if the activity does not implement
                    // the interface, the click does nothing.
                    if (getActivity() instanceof OnLogoutStoreClick) {
                        ((OnLogoutStoreClick) getActivity()).onLogoutStore();
                    }
                    break;
                default:
            }

            if (null != activityClass) {
                startActivity(activityClass, bundle);
            }

        }
    };

    /**
     * Implemented by the host activity to handle the logout entry.
     */
    public interface OnLogoutStoreClick {
        public void onLogoutStore();
    }

    // 获取activity返回结果后,重新加载首页数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the screen as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_STORE_MANAGE:
                    // The store is reread first so that the reloaded images use the current
                    // storeId; each view's loader is cleared before its new load starts.
                    getStoreInfo();
                    ImageLoader.clearLoader(storeInfoStoreImageImageView);
                    loadStoreImage();
                    ImageLoader.clearLoader(logo);
                    loadStoreLogo();
                    break;
            }
        }
    }

    private void endBusiness() {
        // One listener serves both dialog buttons, and only the positive button sends the request.
        DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logWarn(which + "");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showLoadingDialog("正在处理数据...");
                    HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
                        @Override
                        protected void onPostExecute(HttpResult result) {
                            super.onPostExecute(result);
                            // Hidden before the result check, so the loading dialog closes on
                            // success and on failure alike.
                            hideLoadingDialog();

                            if (result.getStatusCode() == 200) {
                                // A 200 reply whose body is "0" means success, and any other body
                                // is shown to the user as the message. A non-200 status gives a
                                // generic failure toast.
                                if ("0".equals(result.getData())) {
                                    showShortToast("结束营业成功");
                                } else {
                                    showLongToast(result.getData());
                                }
                            } else {
                                showShortToast("结束营业失败");
                            }
                        }
                    };
                    String url = "http://api.example:8616/crm/endBusiness.action";
                    // No request parameters are sent. The thread pool executor lets this run
                    // alongside other tasks instead of queuing behind them on AsyncTask's serial
                    // executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, null));
                }
            }
        };

        new AlertDialog.Builder(mContext).setTitle("结束营业")
                .setMessage("确定要结束今天的营业吗?")
                .setPositiveButton("确定", onButtonClick)
                .setNegativeButton("取消", onButtonClick)
                .show();
    }
}
