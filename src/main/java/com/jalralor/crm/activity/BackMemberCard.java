/*
 * Shows one member card's details and lets the user refund its balance and close the card. The
 * card id comes in as the intent extra memberCardId. initViews calls init, which reads that id,
 * and initBaseInfo then fetches the card, keeps the parsed JSON in memberCard and fills the
 * labels. onClick ignores taps until memberCard is set. After that it opens the recharge, payment
 * or prestored-service screens, or runs backMemberCard. backMemberCard validates the amount, shows
 * a confirmation dialog and, on confirm, posts the refund and finishes with RESULT_OK on success.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.DialogUtils;
import com.jalralor.view.RightArrowButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员卡退卡页面
 */
public class BackMemberCard extends BaseActivity implements View.OnClickListener{
	/**
	 * Kept for backMemberCard, which inflates the confirmation dialog's content view with it.
	 */
	private LayoutInflater inflater;
	private TextView cardType;
	private TextView cardId;
	private TextView tvServiceDiscount;
	private TextView tvCommodityDiscount;
	private TextView cardBalance;
	private EditText backBalance;
	private EditText et_backReason;
	private RightArrowButton rechargeHistory;
	private RightArrowButton payHistory;
	private RightArrowButton prestoreService;
	private Button backMemberCard;
	
	/**
	 * String id from the intent. It is sent unchanged in every request and converted to a long
	 * only for the prestore screen.
	 */
	private String memberCardId;
	/**
	 * Stays null until the card fetch succeeds with status 200; onClick uses it as the gate for
	 * every button.
	 */
	private JSONObject memberCard;
	
	/**
	 * The layout must be set before initViews so that findViewById finds the views the card fetch
	 * later writes into.
	 */
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_back_member_card);
	    initViews();
		initEvents();
	}
	@Override
	protected void initViews() {
		inflater = LayoutInflater.from(this);
		cardType = (TextView) findViewById(R.id.cardType);
		cardId = (TextView) findViewById(R.id.cardId);
		tvServiceDiscount = (TextView) findViewById(R.id.service_discount);
		tvCommodityDiscount = (TextView) findViewById(R.id.commodity_discount);
		cardBalance = (TextView) findViewById(R.id.cardBalance);
		rechargeHistory = (RightArrowButton) findViewById(R.id.rechargeHistory);
		payHistory = (RightArrowButton) findViewById(R.id.payHistory);
		prestoreService = (RightArrowButton) findViewById(R.id.prestoreService);
		backBalance = (EditText) findViewById(R.id.backBalance);
		et_backReason = (EditText) findViewById(R.id.et_backReason);
		backMemberCard = (Button) findViewById(R.id.backMemberCard);
		
		// The card fetch starts here, after all views are bound, because its callback sets text on
		// them.
		init();
	}
	
	private void init() {
		//获取参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			memberCardId = bundle.getString("memberCardId");
		}
		
		// Without a card id nothing can be fetched, so the error is logged and the screen is
		// finished.
		if (memberCardId == null) {
			Log.e("BackMemberCard", "memberCardId不能为null");
			defaultFinish();
		}
		
		initBaseInfo();
	}
	
	private void initBaseInfo() {
		HttpAsyncTask task = new HttpAsyncTask() {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// Only status 200 counts as success; any other code leaves memberCard null, so all
				// four buttons stay inert.
				if (result.getStatusCode() == 200) {
					memberCard = JSONObject.parseObject(result.getData());
					String type = memberCard.getString("name");
					String id = memberCard.getString("number");
					String balance = memberCard.getString("balance");
					Integer serviceDiscount = memberCard.getInteger("serviceDiscount");
					Integer commodityDiscount = memberCard.getInteger("commodityDiscount");
					cardType.setText(type);
					cardId.setText(id);
					cardBalance.setText(balance);
					// The refund amount starts out as the full balance; the user may edit it
					// before confirming.
					backBalance.setText(balance);
					tvServiceDiscount.setText(CherryUtils.formatDiscount(serviceDiscount));
					tvCommodityDiscount.setText(CherryUtils.formatDiscount(commodityDiscount));
				} else {
					showShortToast("读取会员卡数据失败");
				}
			}
			
		};
		String url = "http://shop-server.example:8616/crmMemberCardManage/getMemberCardById.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("memberCardId", memberCardId);
		// The loading dialog is hidden in onPostExecute whether or not the request succeeded.
		showLoadingDialog("数据读取中...");
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}

	@Override
	protected void initEvents() {
		rechargeHistory.setOnClickListener(this);
		payHistory.setOnClickListener(this);
		prestoreService.setOnClickListener(this);
		backMemberCard.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (memberCard != null) {
			Bundle bundle = new Bundle();
			if (v == rechargeHistory) {
				bundle.putString("memberCardId", memberCardId);
				startActivity(MemberCardRechargeHistory.class, bundle);
			} else if (v == payHistory) {
				JSONObject paramsObj = new JSONObject();
				paramsObj.put("memberCardId", memberCardId);
				// The order list screen receives its filter as a JSON string in jsonParams,
				// together with a title.
				bundle.putString("jsonParams", paramsObj.toJSONString());
				bundle.putString("title", "会员卡消费记录");
				startActivity(OrderList.class, bundle);
			} else if (v == prestoreService) {
				// Unlike the other two screens, the prestore screen gets the id as a long,
				// converted through DataConvert.
				bundle.putLong("memberCardId", DataConvert.toLong(memberCardId));
				//设置模式为 储值项目模式
				bundle.putInt("mode", 1);
				startActivity(MemberCardPrestore.class, bundle);
			} else if (v == backMemberCard) {
				backMemberCard();
			}
		}
	}
	
	/**
	 * 会员卡退卡
	 * 对返回金额进行，确认操作
	 * 根据返回值，提示用户退款操作是否成功
	 * 如成功，结束该activity
	 */
	@SuppressLint("InflateParams")
	private void backMemberCard() {
		// The field values are captured as finals here, so the confirm listener sends what the
		// fields held when the button was tapped.
		final String back = backBalance.getText().toString();
		final String reason = et_backReason.getText().toString();
		if (validate(back)) {
			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//执行退款操作
					System.out.println("执行退卡操作: 退款金额为" + back);
		    		//告诉服务器端进行退款操作
		    		String url = "http://shop-server.example:8616/crmMemberCardManage/back.action";
		    		Map<String, String> requestParams = new HashMap<String, String>();
		    		requestParams.put("memberCardId", memberCardId);
		    		requestParams.put("back", back);
		    		requestParams.put("reason", reason);
		    		HttpAsyncTask task = new HttpAsyncTask() {
		    			protected void onPostExecute(HttpResult result) {
		    				// BaseActivity's isRequestDataFaild decides failure; only on success
		    				// does the caller receive RESULT_OK and the screen close.
		    				if (!isRequestDataFaild(result)) {
			    	           	showShortToast("成功!");
			    	            setResult(RESULT_OK);
			    	            defaultFinish();
		    				}
		    			} 
		    		};
		    		// Runs on the shared thread-pool executor rather than through start as the
		    		// other request does.
		    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
		    				new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
				}
				
			};
			
			// Inflated without a parent because the dialog supplies the container; the
			// SuppressLint on this method covers this call.
			View view = inflater.inflate(R.layout.dialog_confirm_back_member_card, null);
			TextView cardType = (TextView) view.findViewById(R.id.cardType);
			TextView cardId = (TextView) view.findViewById(R.id.cardId);
			TextView cardDiscount = (TextView) view.findViewById(R.id.cardDiscount);
			TextView cardBalance = (TextView) view.findViewById(R.id.cardBalance);
			TextView backBalance = (TextView) view.findViewById(R.id.backBalance);
			TextView tv_backReason = (TextView) view.findViewById(R.id.tv_backReason);
			
			String type = memberCard.getString("name");
			String id = memberCard.getString("number");
			// The dialog shows the raw discount field from the card JSON, not the formatted
			// service and commodity discounts shown on the page.
			String discount = memberCard.getString("discount");
			String balance = memberCard.getString("balance");
			
			tv_backReason.setText(et_backReason.getText().toString());
			cardType.setText(type);
			cardId.setText(id);
			cardBalance.setText(balance);
			// this.backBalance is the EditText field; the local TextView of the same name shadows
			// it.
			backBalance.setText(this.backBalance.getText().toString());
			cardDiscount.setText(discount);
			// No listener is passed for the back button, so only the confirm button triggers the
			// refund request.
			DialogUtils.showAlertDialog(this, "确认退卡信息", "确认", confirmListener, "返回", null, view);
		}
	}
	
	/**
	 * 验证退款金额
	 * @param back 退款金额
	 * @return 是否验证成功
	 */
	private boolean validate(String back) {
		boolean valid = true;
		// Only null or empty text is rejected with a toast; any other string passes and is sent to
		// the server unchanged.
		if (back == null || back.isEmpty()) {
			valid = false;
			showShortToast("退款金额不能为空");
		}
		return valid;
	}
}
