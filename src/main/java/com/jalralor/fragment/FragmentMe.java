/*
 * Builds the employee "me" screen. It shows the signed-in member's name, mobile and portrait,
 * shows shortcut rows only when FunctionCache reports the matching function codes, and opens the
 * matching activity when a row is tapped. The base class drives the lifecycle: initViews binds
 * widgets, initEvents sends every tap to onClick, and init creates the location proxy and fills in
 * the profile through showInfo. The status icon toggles on-duty and off-duty; going off duty goes
 * straight to the server, while going on duty first takes one location fix and checks it against
 * the store's coordinates. After a successful server reply, or a RESULT_OK from a child screen,
 * showInfo redraws the profile from the Config objects.
 */
package com.jalralor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.AddMemberCard;
import com.jalralor.crm.activity.AddMemberConsult;
import com.jalralor.crm.activity.Checkout;
import com.jalralor.crm.activity.EmpInfoSetting;
import com.jalralor.crm.activity.MyNotice;
import com.jalralor.crm.activity.MyReservation;
import com.jalralor.crm.activity.MyServiceRecord;
import com.jalralor.crm.activity.PersonalModify;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.RightArrowButton;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 组员-我的界面
 */
public class FragmentMe extends BaseFragment implements OnClickListener {

    /**
     * Request code for PersonalModify, opened by tapping the portrait; onActivityResult never
     * checks which request code came back.
     */
    public static final int RC_PERSONAL_INFO_MODIFY = 1;
    /**
     * Request code for EmpInfoSetting, kept boxed as an Integer; like RC_PERSONAL_INFO_MODIFY,
     * onActivityResult does not tell it apart.
     */
    public static final Integer RETURNCODES = 2;

    private ImageView ivPhoto;
    private TextView tvName;
    private TextView tvMobile;
    private RightArrowButton rabAddMemberCard;
    private RightArrowButton rabCheckout;
    private RightArrowButton rabReservation;
    private RightArrowButton myServiceRecord;
    private RightArrowButton rabIncome;
    private RightArrowButton myConsult;
    private RightArrowButton empInfoSettingId;
    private RightArrowButton rabMyscoreId;
    private RightArrowButton myNotice;
    private ImageView ivStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in mView rather than returned directly; the view actually
        // returned is whatever the base class's onCreateView gives back.
        mView = inflater.inflate(R.layout.fragment_me, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        ivPhoto = (ImageView) findViewById(R.id.photo);
        tvName = (TextView) findViewById(R.id.name);
        tvMobile = (TextView) findViewById(R.id.mobile);
        // 增加会员卡
        rabAddMemberCard = (RightArrowButton) findViewById(R.id.addMemberCard);
        // Both codes are required, so a user who has ADD_MEMBER_CARD without CHECKOUT does not see
        // this row.
        if (FunctionCache.hasAll("ADD_MEMBER_CARD", "CHECKOUT")) { // 录卡才有结账
            rabAddMemberCard.setVisibility(View.VISIBLE);
        }
        // 结账
        rabCheckout = (RightArrowButton) findViewById(R.id.checkout);
        // Rows are only ever switched to VISIBLE here, so a row whose code is missing keeps the
        // visibility set in the layout; the income and employee-settings rows get no check at all.
        if (FunctionCache.has("CHECKOUT")) {
            rabCheckout.setVisibility(View.VISIBLE);
        }
        // 预约
        rabReservation = (RightArrowButton) findViewById(R.id.reservation);
        if (FunctionCache.has("ADD_RESERVATION")) {
            rabReservation.setVisibility(View.VISIBLE);
        }
        // 我的服务记录
        myServiceRecord = (RightArrowButton) findViewById(R.id.myServiceRecordButton);
        // The service record, score and notice rows all depend on the same COMMON code.
        if (FunctionCache.has("COMMON")) {
            myServiceRecord.setVisibility(View.VISIBLE);
        }
        // 我的收入
        rabIncome = (RightArrowButton) findViewById(R.id.income);
        // 我的得分
        rabMyscoreId = (RightArrowButton) findViewById(R.id.myscoreId);
        if (FunctionCache.has("COMMON")) {
            rabMyscoreId.setVisibility(View.VISIBLE);
        }
        // 我的通知
        myNotice = (RightArrowButton) findViewById(R.id.my_notice);
        if (FunctionCache.has("COMMON")) {
            myNotice.setVisibility(View.VISIBLE);
        }
        // 会员咨询
        myConsult = (RightArrowButton) findViewById(R.id.my_consult);
        if (FunctionCache.has("MEMBER_CONSULTATION")) {
            myConsult.setVisibility(View.VISIBLE);
        }
        // 员工标准信息设置
        empInfoSettingId = (RightArrowButton) findViewById(R.id.empInfoSettingId);
        // 在岗状态展示
        ivStatus = (ImageView) findViewById(R.id.iv_status);
    }

    @Override
    protected void initEvents() {
        // Every clickable view goes to the single onClick dispatcher, including rows that may stay
        // hidden.
        rabAddMemberCard.setOnClickListener(this);
        rabCheckout.setOnClickListener(this);
        rabReservation.setOnClickListener(this);
        myServiceRecord.setOnClickListener(this);
        rabIncome.setOnClickListener(this);
        empInfoSettingId.setOnClickListener(this);
        myNotice.setOnClickListener(this);
        myConsult.setOnClickListener(this);
        rabMyscoreId.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        ivStatus.setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Created once here; changeMyStatus and onDestroy both use this proxy, so both depend on
        // init having run first.
        locationManagerProxy = LocationManagerProxy.getInstance(getActivity());
        showInfo();
    }

    /**
     * Reads everything from Config on each call, so calling it again after Config changes, such as
     * a profile edit or a status change, refreshes the whole header.
     */
    private void showInfo() {
        tvName.setText(Config.getMemberObj().getString("name"));
        tvMobile.setText(Config.getMemberObj().getString("mobile"));
        String url = UrlUtils.createGetImageUrl(null, "member", Config.getMemberObj().getString("number"), "portrait");
        // If the portrait cannot be loaded, employee_photo_default is shown; the load is tracked
        // in mAsyncTasks along with the fragment's other tasks.
        CherryUtils.loadHttpImage(url, ivPhoto, 250000, false, mAsyncTasks, R.drawable.employee_photo_default, null);
        JSONObject empObj = Config.getEmployeeObj();
        // Without an employee object the status toggle is hidden, so changeMyStatus cannot be
        // reached from it.
        if (empObj == null) {
            ivStatus.setVisibility(View.GONE);
        } else {
            ivStatus.setVisibility(View.VISIBLE);
            // A missing status counts as off duty: null becomes 0 and shows not_working, 1 shows
            // working, and any other value leaves the previous image in place.
            Integer status = Config.getEmployeeObj().getInteger("status");
            if (status == null) {
                status = 0;
            }
            if (status == 0) {
                ivStatus.setImageResource(R.drawable.not_working);
            } else if (status == 1){
                ivStatus.setImageResource(R.drawable.working);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted, so an OK result from either PersonalModify or
        // EmpInfoSetting reloads the profile; a cancelled result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            ImageLoader.clearLoader(ivPhoto);
            showInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields bound in initViews; the income row
        // matches but does nothing.
        if (v == rabAddMemberCard) { // 增加会员卡
            startActivity(AddMemberCard.class);
        } else if (v == rabCheckout) { // 结账
            startActivity(Checkout.class);
        } else if (v == rabReservation) { // 预约
            startActivity(MyReservation.class);
        } else if (v == myServiceRecord) { // 历史服务记录
            startActivity(MyServiceRecord.class);
        } else if (v == rabIncome) { // 我的收入：暂无操作
        } else if (v == empInfoSettingId) { // 更改员工标准信息
            startActivityForResult(EmpInfoSetting.class, RETURNCODES, null);
        } else if (v == rabMyscoreId) { // 我的得分
            startActivity(FragmentMyScoreReport.class);
        } else if (v == myNotice) {
            startActivity(MyNotice.class);
        } else if (v == myConsult) {
            startActivity(AddMemberConsult.class);
        } else if (v == ivPhoto) {
            startActivityForResult(PersonalModify.class, RC_PERSONAL_INFO_MODIFY, null);
        } else if (v == ivStatus) {
            changeMyStatus();
        }
    }

    // 改变自己的上下班状态
    private void changeMyStatus() {
        // Status 1 means on duty and 0 off duty, matching the icons in showInfo. Going off duty
        // needs no location check, and any other value does nothing.
        int currentStatus = Config.getEmployeeObj().getIntValue("status");
        if (currentStatus == 1) {
            changeStatus(0);
        } else if (currentStatus == 0) {
            // Both store coordinates must be present; otherwise a toast asks for them and no
            // location request is made.
            final Double storeLat = Config.getStoreObj().getDouble("lat");
            final Double storeLng = Config.getStoreObj().getDouble("lng");
            if (storeLat != null && storeLng != null) {
                // Only the AMapLocation callback does any work; the plain Location callbacks are
                // left empty.
                AMapLocationListener locationListener = new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(Location location) { }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) { }

                    @Override
                    public void onProviderEnabled(String s) { }

                    @Override
                    public void onProviderDisabled(String s) { }

                    @Override
                    public void onLocationChanged(AMapLocation loc) {
                        // A fix with a non-zero error code is dropped without any message, so the
                        // user has to tap again.
                        if (loc.getAMapException().getErrorCode() == 0) {
                            // If CherryUtils.getDistance between the store and the fix is above
                            // 0.1, sign-in is refused with a toast. For example, a distance of
                            // 0.05 passes and calls changeStatus(1).
                            if (CherryUtils.getDistance(storeLat, storeLng, loc.getLatitude(), loc.getLongitude()) > 0.1) {
                                showShortToast("请先到店后，再签到上班");
                            } else {
                                changeStatus(1);
                            }
                        }
                        // The listener unregisters itself after its first callback, whatever the
                        // outcome, so each tap makes at most one sign-in attempt.
                        locationManagerProxy.removeUpdates(this);
                    }
                };
                // The reply arrives later in the listener above, after changeMyStatus has already
                // returned.
                locationManagerProxy.requestLocationData("lbs", -1, 1, locationListener);
            } else {
                showShortToast("店铺位置信息未设置，请先设置店铺的位置信息");
            }
        }
    }

    /**
     * Sends the requested status to the server. The cached employee status is changed only after
     * an HTTP 200 reply whose body is "0", so the screen never shows a state the server has not
     * accepted.
     */
    private void changeStatus(final int toStatus) {
        HttpAsyncTask task = new HttpAsyncTask() {
            @Override
            protected void onPostExecute(HttpResult result) {
                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    // Body codes: "0" is success, "1" or "2" means outside store hours, and "3"
                    // means it is too early to sign off. Any other body or status code is ignored
                    // silently.
                    if ("0".equals(result.getData())) {
                        Config.getEmployeeObj().put("status", toStatus);
                        showInfo();
                    } else if ("1".equals(result.getData()) || "2".equals(result.getData())) {
                        showShortToast("非店铺营业时间，不能签到上班");
                    } else if ("3".equals(result.getData())) {
                        showShortToast("还没到下班时间");
                    }
                }
            }
        };
        String url = "http://shop-api.example:8616/crmEmployeeManage/changeState.action";
        Map<String, String> requestParams = new HashMap<>();
        // The target status is the only entry in the request map.
        requestParams.put("status", toStatus + "");
        task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
    }

    /**
     * Single location proxy shared by the sign-in flow and teardown; it is assigned in init.
     */
    private LocationManagerProxy locationManagerProxy;
    @Override
    public void onDestroy() {
        // Releases the proxy created in init before the base class tears the fragment down.
        locationManagerProxy.destroy();
        super.onDestroy();
    }
}
