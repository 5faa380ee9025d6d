// Stand-in for the app's backend: crmBusinessManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Business {
	static void register() {
		// everything is checked first; then prestores are used, card balances paid and the order and service records made
		StandInServer.on("/crmBusinessManage/checkout.action", r -> {
			JSONObject s = r.store(), card = r.p("memberCardNumber") == null ? null : MemberCard.card(r, r.p("memberCardNumber"), true);
			JSONObject c = Customer.of(r.db, s.get("id"), r.p("customerNumber") != null ? r.p("customerNumber") : card == null ? null : card.get("customerNumber"));
			if (c == null && (r.p("customerNumber") != null || card != null)) {
				throw Order.fail(3, "客户信息错误");
			}
			JSONObject e = Order.employee(r);
			JSONArray in = r.arr("jsonItems");
			if (in.isEmpty()) {
				throw Order.fail(1, "至少有一个消费项目");
			}
			List<JSONObject> items = new ArrayList<>();
			for (int i = 0; i < in.size(); i++) {
				JSONObject x = in.getJSONObject(i);
				items.add("USE".equals(x.getString("sellRecordType")) ? Prestore.use(r, card, x) : Order.item(r, "BUY", x));
			}
			double need = Order.needPay(r);
			JSONArray pays = Order.payments(r, card, need);
			for (JSONObject i : items) {
				if (i.get("prestoreId") != null) {
					JSONObject p = r.db.get("prestore", i.remove("prestoreId"));
					p.put("remainCount", p.getIntValue("remainCount") - i.getIntValue("count"));
				}
			}
			JSONObject o = Order.add(r, "CHECKOUT", card, c, e, need, pays, items);
			items.stream().filter(i -> "service".equals(i.get("category"))).forEach(i -> StoreService.served(r.db, o, i));
			return Reply.ok(null);
		});
	}
}
