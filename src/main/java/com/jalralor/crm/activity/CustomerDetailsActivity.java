/*
 * Shows one customer's profile and member cards and opens the related screens that the employee's
 * permissions allow. The customer JSON passed in the intent is drawn at once; the server detail
 * then replaces customerObj and redraws it, and the card list loads in parallel. The action
 * buttons and the card option menu are filtered through FunctionCache. Card prestore and card
 * return are started for a result, so the card list reloads after they succeed.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.RequestResultTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.dialog.InputIntegerDialog;
import com.jalralor.dialog.SendTipDialog;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户详情：客户资料、会员卡，以及美容档案、会员档案、互动、提醒、积分等入口
 */
public class CustomerDetailsActivity extends BaseActivity implements View.OnClickListener {
	/** 会员卡预存、退卡后刷新会员卡列表 */
	private static final int RC_MEMBER_CARD = 1;

	/**
	 * Starts as the intent's JSON and is replaced wholesale by the detail load and by a successful
	 * integral add; every request reads the customer's number from it.
	 */
	private JSONObject customerObj;

	private ImageView ivPhoto;
	private TextView tvName, tvMobile, tvSex, tvBirthday, tvIntegral;
	private View btnBeautyArchives, btnPersonalFile, btnMemberDuang, btnSendTip, btnAddIntegral;
	private ListView lvMemberCard;
	private MemberCardAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_details);

		String json = getIntent().getStringExtra("customer");
		// Without a customer there is no number for any request, so the screen finishes before
		// views or loads are set up.
		if (TextUtils.isEmpty(json)) {
			defaultFinish();
			return;
		}
		customerObj = JSON.parseObject(json);
		initViews();
		initEvents();
		// Draws the passed-in data at once so the screen is not blank while the detail request
		// runs.
		showCustomer();
		loadCustomerDetail();
		loadMemberCards();
	}

	@Override
	protected void initViews() {
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvMobile = (TextView) findViewById(R.id.tv_mobile);
		tvSex = (TextView) findViewById(R.id.tv_sex);
		tvBirthday = (TextView) findViewById(R.id.tv_birthday);
		tvIntegral = (TextView) findViewById(R.id.tv_integral);
		btnBeautyArchives = gate(R.id.btn_beauty_archives, FunctionCache.MEMBER_CONSULTATION);
		btnPersonalFile = gate(R.id.btn_personal_file, FunctionCache.MEMBER_PERSONFILE_MANAGE);
		btnMemberDuang = gate(R.id.btn_member_duang, FunctionCache.MEMBER_INTERACTION);
		btnSendTip = gate(R.id.btn_send_tip, FunctionCache.SEND_TIP_TO_MEMBER);
		btnAddIntegral = gate(R.id.btn_add_integral, FunctionCache.ADD_MEMBER_INTEGRAL);
		lvMemberCard = (ListView) findViewById(R.id.lv_member_card);
		adapter = new MemberCardAdapter(this, lvMemberCard);
	}

	/**
	 * Hides the view when the permission is missing and returns it either way, so initEvents can
	 * attach listeners to every button without null checks.
	 */
	private View gate(int id, String function) {
		View v = findViewById(id);
		if (!FunctionCache.has(function)) {
			v.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	protected void initEvents() {
		btnBeautyArchives.setOnClickListener(this);
		btnPersonalFile.setOnClickListener(this);
		btnMemberDuang.setOnClickListener(this);
		btnSendTip.setOnClickListener(this);
		btnAddIntegral.setOnClickListener(this);
		lvMemberCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMemberCardOptions(position);
			}
		});
	}

	private void showCustomer() {
		String url = UrlUtils.createGetImageUrl(null, "member", customerObj.getString("memberNumber"), "portrait");
		CherryUtils.loadHttpImage(url, ivPhoto, 90000, true, mAsyncTasks, R.drawable.employee_photo_default, null);
		tvName.setText(customerObj.getString("name"));
		tvMobile.setText(customerObj.getString("mobile"));
		tvSex.setText(customerObj.getString("sex"));
		tvBirthday.setText(UtilsDate.getDateStr(customerObj.getDate("birthday")));
		Integer integral = customerObj.getInteger("integral");
		// A missing integral shows as 0 rather than the text null.
		tvIntegral.setText("积分：" + (integral == null ? 0 : integral));
	}

	private void loadCustomerDetail() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					// The whole object is replaced by the server's version, so fields absent from
					// the detail reply are gone afterwards.
					customerObj = JSON.parseObject(result.getData());
					showCustomer();
				} else {
					showShortToast("读取客户资料失败");
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNumber", customerObj.getString("number"));
		task.start(new HttpAsyncTask.HttpRequestParam("http://shop.example:8616/crmStoreCustomerManage/getStoreCustomerDetail.action", params));
	}

	private void loadMemberCards() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// Hidden before the status check, so the loading dialog closes on both success and
				// failure.
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					// Clearing before adding lets the reload after prestore or card return replace
					// the list instead of appending to it.
					adapter.clear();
					adapter.addJsonArray(JSONArray.parseArray(result.getData()));
				} else {
					showShortToast("加载会员卡失败");
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNumber", customerObj.getString("number"));
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam("http://crm-server.example:8616/crmMemberCardManage/getMemberCardListByCustomer.action", params));
	}

	@Override
	public void onClick(View v) {
		if (v == btnBeautyArchives) {
			Bundle bundle = new Bundle();
			bundle.putString("customer", customerObj.toJSONString());
			startActivity(BeautyArchivesActivity.class, bundle);
		} else if (v == btnPersonalFile) {
			// 会员档案按会员(id)记录
			JSONObject memberObj = (JSONObject) customerObj.clone();
			memberObj.put("id", customerObj.get("memberId"));
			Bundle bundle = new Bundle();
			bundle.putString("memberJson", memberObj.toJSONString());
			startActivity(PersonalFile.class, bundle);
		} else if (v == btnMemberDuang) {
			startActivity(MemberDuangList.class);
		} else if (v == btnSendTip) {
			new SendTipDialog(this) {
				@Override
				protected void onInputOk(View v, String content) {
					// Blank content only shows a toast; the dialog stays open and nothing is sent.
					if (TextUtils.isEmpty(content.trim())) {
						showShortToast("请输入提醒内容");
					} else {
						sendTip(this, content);
					}
				}
			};
		} else if (v == btnAddIntegral) {
			new InputIntegerDialog(this, "添加积分", null) {
				@Override
				public boolean onInputOk(String text) {
					Integer integral = DataConvert.toInteger(text);
					// A null from DataConvert or a value of zero or below is rejected with false;
					// for example "0" and "-5" both fail here.
					if (integral == null || integral <= 0) {
						showShortToast("请输入正确的积分");
						return false;
					}
					addIntegral(integral);
					return true;
				}
			};
		}
	}

	/**
	 * The dialog is passed in so that it is dismissed only on success; on a business or network
	 * error it stays open with the text the user typed.
	 */
	private void sendTip(final SendTipDialog dialog, String content) {
		RequestResultTask task = new RequestResultTask(mAsyncTasks) {
			@Override
			public void onSuccess(Object data) {
				showShortToast("提醒已发送");
				dialog.dismiss();
			}

			@Override
			public void onBusinessError(int errorCode, String msg, Object data) {
				showShortToast(msg);
			}

			@Override
			public void onError(int statusCode, String response) {
				showShortToast("发送提醒失败");
			}
		};
		task.setUrl("http://shop.example:8616/crmStoreCustomerManage/sendTip.action")
				.addParams("customerNumber", customerObj.getString("number"))
				.addParams("content", content)
				.start();
	}

	private void addIntegral(int integral) {
		RequestResultTask task = new RequestResultTask(mAsyncTasks) {
			@Override
			public void onSuccess(Object data) {
				showShortToast("添加积分成功");
				// The success data is expected to be the updated customer object, which replaces
				// customerObj and is redrawn with the new integral.
				customerObj = (JSONObject) data;
				showCustomer();
			}

			@Override
			public void onBusinessError(int errorCode, String msg, Object data) {
				showShortToast(msg);
			}

			@Override
			public void onError(int statusCode, String response) {
				showShortToast("添加积分失败");
			}
		};
		task.setUrl("http://shop.example:8616/crmStoreCustomerManage/addIntegral.action")
				.addParams("customerNumber", customerObj.getString("number"))
				.addParams("integral", String.valueOf(integral))
				.start();
	}

	/**
	 * 会员卡操作：按权限列出详情、预存、充值记录、退卡
	 */
	private void showMemberCardOptions(final int position) {
		final JSONObject card = (JSONObject) adapter.getItem(position);
		// Only the options the employee is allowed to use are added, so menu positions shift with
		// permissions.
		final List<String> items = new ArrayList<String>();
		if (FunctionCache.has(FunctionCache.MEMBER_CARD_MANAGE)) {
			items.add("会员卡详情");
		}
		if (FunctionCache.has(FunctionCache.MEMBER_CARD_PRESTORE)) {
			items.add("会员卡预存");
		}
		if (FunctionCache.has(FunctionCache.MEMBER_CARD_RECHARGE_HISTORY)) {
			items.add("充值记录");
		}
		if (FunctionCache.has(FunctionCache.BACK_MEMBER_CARD)) {
			items.add("退卡");
		}
		// With no permitted option no dialog opens and the tap does nothing.
		if (items.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(card.getString("name"))
				.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action is picked by label rather than by index because the indices
						// change. For example, with only prestore and card return allowed, which =
						// 1 means card return.
						String text = items.get(which);
						Bundle bundle = new Bundle();
						String memberCardId = DataConvert.toString(card.get("id"));
						if ("会员卡详情".equals(text)) {
							bundle.putString("jsonMemberCard", card.toJSONString());
							bundle.putInt("position", position);
							startActivity(MemberCardDetail.class, bundle);
						} else if ("会员卡预存".equals(text)) {
							bundle.putString("memberCard", card.toJSONString());
							// Prestore and card return share RC_MEMBER_CARD, so either one
							// returning RESULT_OK reloads the card list in onActivityResult.
							startActivityForResult(AddMemberCardPrestore.class, RC_MEMBER_CARD, bundle);
						} else if ("充值记录".equals(text)) {
							bundle.putString("memberCardId", memberCardId);
							startActivity(MemberCardRechargeHistory.class, bundle);
						} else if ("退卡".equals(text)) {
							bundle.putString("memberCardId", memberCardId);
							startActivityForResult(BackMemberCard.class, RC_MEMBER_CARD, bundle);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including a cancel, leaves the card list as it is.
		if (requestCode == RC_MEMBER_CARD && resultCode == RESULT_OK) {
			loadMemberCards();
		}
	}

	private class MemberCardAdapter extends MapAdapter {
		public MemberCardAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_customer_member_card, null);
			}
			JSONObject item = (JSONObject) getItem(position);
			((TextView) convertView.findViewById(R.id.tv_card_name)).setText(item.getString("name"));
			((TextView) convertView.findViewById(R.id.tv_card_number)).setText(item.getString("number"));
			((TextView) convertView.findViewById(R.id.tv_card_balance)).setText(
					"余额：" + CherryUtils.formatAmount(item.getDouble("balance")));
			return convertView;
		}
	}
}
