package com.jalralor.crm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.RequestResultTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.enums.ReservationStatus;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.HashMap;
import java.util.Map;

/**
 * 预约详情：查看预约，确认、取消或完成预约
 */
public class MemberReservation extends BaseActivity implements View.OnClickListener {
	private long reservationId;

	private TextView tvTime, tvStatus, tvMemberName, tvMemberMobile, tvEmpName, tvEmpMobile, tvDescription;
	private ImageView ivMemberPhoto, ivEmpPhoto;
	private View btnConfirm, btnCancel, btnFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_reservation);

		reservationId = getIntent().getLongExtra("reservationId", -1);
		initViews();
		initEvents();
		loadReservation();
	}

	@Override
	protected void initViews() {
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvMemberName = (TextView) findViewById(R.id.tv_member_name);
		tvMemberMobile = (TextView) findViewById(R.id.tv_member_mobile);
		ivMemberPhoto = (ImageView) findViewById(R.id.iv_member_photo);
		tvEmpName = (TextView) findViewById(R.id.tv_emp_name);
		tvEmpMobile = (TextView) findViewById(R.id.tv_emp_mobile);
		ivEmpPhoto = (ImageView) findViewById(R.id.iv_emp_photo);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		btnConfirm = findViewById(R.id.btn_confirm);
		btnCancel = findViewById(R.id.btn_cancel);
		btnFinish = findViewById(R.id.btn_finish);
	}

	@Override
	protected void initEvents() {
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
	}

	private void loadReservation() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					showReservation(JSON.parseObject(result.getData()));
				} else {
					showShortToast("获取预约详情失败");
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(reservationId));
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/reservationManage/getReservationDetail.action", params));
	}

	private void showReservation(JSONObject reservation) {
		tvTime.setText(UtilsDate.getString(reservation.getDate("reservationTime"), "yyyy年MM月dd日 HH点mm分"));
		tvDescription.setText(reservation.getString("description"));
		tvMemberName.setText(reservation.getString("memberNickName"));
		tvMemberMobile.setText(reservation.getString("memberMobile"));
		tvEmpName.setText(reservation.getString("empName"));
		tvEmpMobile.setText(reservation.getString("empMobile"));
		CherryUtils.loadHttpImage(UrlUtils.createGetImageUrl(null, "member", reservation.getLong("memberId"), "portrait"),
				ivMemberPhoto, 90000, true, mAsyncTasks, R.drawable.employee_photo_default, null);
		CherryUtils.loadHttpImage(UrlUtils.createGetImageUrl(null, "employee", reservation.getLong("empId"), "portrait"),
				ivEmpPhoto, 90000, true, mAsyncTasks, R.drawable.employee_photo_default, null);

		ReservationStatus status = ReservationStatus.get(reservation.getIntValue("status"));
		if (status != null) {
			tvStatus.setText(status.getTextResId());
			tvStatus.setTextColor(getResources().getColor(status.getColorResId()));
		}
		// 待确认可确认或取消，已确认可完成或取消
		boolean canModify = FunctionCache.has(FunctionCache.MODIFY_RESERVATION);
		boolean waiting = status == ReservationStatus.WAITING_CONFIRM;
		boolean confirmed = status == ReservationStatus.CONFIRMED;
		btnConfirm.setVisibility(canModify && waiting ? View.VISIBLE : View.GONE);
		btnCancel.setVisibility(canModify && (waiting || confirmed) ? View.VISIBLE : View.GONE);
		btnFinish.setVisibility(canModify && confirmed ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == btnConfirm) {
			changeState(ReservationStatus.CONFIRMED);
		} else if (v == btnCancel) {
			changeState(ReservationStatus.CANCELED);
		} else if (v == btnFinish) {
			changeState(ReservationStatus.FINISHED);
		}
	}

	private void changeState(ReservationStatus status) {
		RequestResultTask task = new RequestResultTask(mAsyncTasks) {
			@Override
			public void onReturn(HttpAsyncTask.HttpResult httpResult) {
				hideLoadingDialog();
			}

			@Override
			public void onSuccess(Object data) {
				showShortToast("操作成功");
				setResult(RESULT_OK);
				defaultFinish();
			}

			@Override
			public void onBusinessError(int errorCode, String msg, Object data) {
				showShortToast(msg);
			}

			@Override
			public void onError(int statusCode, String response) {
				showShortToast("操作失败，请稍后再试");
			}
		};
		showLoadingDialog("正在提交...", false);
		task.setUrl("http://crm.example:8616/reservationManage/changeState.action")
				.addParams("id", String.valueOf(reservationId))
				.addParams("status", String.valueOf(status.getValue()))
				.start();
	}
}
