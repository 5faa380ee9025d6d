/*
 * Lists recharge records with one row per map, showing the recharge amount and the bonus amount,
 * both with the same one-character prefix, and the time. A holder is built once per inflated view
 * and stored in its tag, so recycled rows reuse the view lookups and are refilled by padding on
 * each call.
 */
package com.jalralor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralor.R;

import java.util.List;
import java.util.Map;

/**
 * 充值记录适配器.
 */
public class MemberCardRechargeHistoryAdapter extends BaseAdapter {
	/**
	 * Each map is read for "amount", "givingAmount" and "createTime".
	 */
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public MemberCardRechargeHistoryAdapter(Context context, List<Map<String, String>> list) {
		super();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberCardRechargeHistoryViewHolder mcrhvh = null;

		if (convertView == null) {
			// Inflated with a null parent, hence the lint suppression.
			convertView = inflater.inflate(R.layout.item_member_card_recharge_history, null);
			mcrhvh = new MemberCardRechargeHistoryViewHolder(convertView);
			convertView.setTag(mcrhvh);
		} else {
			mcrhvh = (MemberCardRechargeHistoryViewHolder) convertView.getTag();
		}
		padding(mcrhvh, position);
		return convertView;
	}

	private void padding(MemberCardRechargeHistoryViewHolder mcrhvh, int position) {
		// A missing key makes string concatenation show the prefix followed by "null", and
		// setText(null) gives an empty time.
		Map<String, String> map = list.get(position);
		String amount = map.get("amount");
		String givingAmount = map.get("givingAmount");
		String createTime = map.get("createTime");

		mcrhvh.rechargeBalance.setText("\uffe5" + amount);
		mcrhvh.givingAmount.setText("\uffe5" + givingAmount);
		mcrhvh.rechargeTime.setText(createTime);
	}

	/**
	 * Holds the three TextViews so findViewById runs only once per inflated row.
	 */
	static class MemberCardRechargeHistoryViewHolder {
		// 充值金额.
		TextView rechargeBalance;
		// 赠送金额.
		TextView givingAmount;
		// 充值时间.
		TextView rechargeTime;

		public MemberCardRechargeHistoryViewHolder(View convertView) {
			rechargeBalance = (TextView) convertView.findViewById(R.id.rechargeBalance);
			givingAmount = (TextView) convertView.findViewById(R.id.giving_amount);
			rechargeTime = (TextView) convertView.findViewById(R.id.rechargeTime);
		}
	}
}
