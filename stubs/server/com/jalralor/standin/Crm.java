// Stand-in for the app's backend: crm endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.stream.Collectors;

class Crm {
	static void seed(Db db) {
		for (String name : new String[] { "现金", "刷卡", "微信", "支付宝" }) {
			JSONObject o = new JSONObject();
			o.put("name", name);
			db.add("paymentMode", o);
		}
	}

	static void register() {
		StandInServer.on("/crm/getPaymentModeList.action", r -> r.db.all("paymentMode").stream().map(o -> Db.out(o, "number", "createTime")).collect(Collectors.toList()));
		StandInServer.on("/crm/endBusiness.action", r -> {
			JSONObject s = r.store();
			String today = LocalDate.now().toString();
			if (today.equals(s.getString("endBusinessDate"))) {
				return "今天已结束营业";
			}
			s.put("endBusinessDate", today);
			Employee.active(r.db, e -> Db.eq(e.get("storeId"), s.get("id"))).forEach(e -> e.put("status", 0));
			return Reply.OK;
		});
	}
}
