// Stand-in for the app's backend: businessApply endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

class BusinessApply {
	static void register() {
		StandInServer.on("/businessApply/getOpenStoreApply.action", r -> {
			List<JSONObject> mine = r.db.where("shopApply", a -> Db.eq(a.get("memberId"), r.member().get("id")));
			return Reply.ok(mine.isEmpty() ? null : mine.get(mine.size() - 1));
		});
		// the stand-in approves at once: the store opens with the applicant as its owner
		StandInServer.on("/businessApply/openStoreApply.action", r -> {
			JSONObject m = r.member(), a = r.json("jsonShopApply");
			if (a.getString("shopName") == null || a.getString("shopName").isBlank()) {
				return Reply.fail("店铺名称不能为空");
			}
			a.remove("id");
			a.remove("number");
			a.put("memberId", m.get("id"));
			r.db.add("shopApply", a);
			JSONObject s = new JSONObject();
			s.put("storeName", a.get("shopName"));
			s.put("address", a.get("shopAddress"));
			s.put("contacts", a.get("contactsName"));
			for (String k : List.of("provinceId", "provinceName", "cityId", "cityName", "areaId", "areaName")) {
				s.put(k, a.get(k));
			}
			s.put("applyId", a.get("id"));
			MyShop.open(r.db, m, s, Employee.ALL_FUNCTIONS);
			return Reply.ok(a);
		});
	}
}
