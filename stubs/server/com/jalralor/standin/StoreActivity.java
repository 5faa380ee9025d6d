// Stand-in for the app's backend: crmStoreActivity endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class StoreActivity {
	static void register() {
		StandInServer.on("/crmStoreActivity/getList.action", r -> {
			JSONObject q = r.json("params");
			Predicate<JSONObject> p;
			if (q.get("storeNumber") != null) {
				JSONObject s = r.db.one("store", "number", q.get("storeNumber"));
				p = a -> s != null && Db.eq(a.get("storeId"), s.get("id"));
			} else if (q.get("memberId") != null) {
				p = a -> Employee.of(r.db, a.get("storeId"), q.get("memberId")) != null;
			} else {
				p = a -> r.session().storeId == null || Db.eq(a.get("storeId"), r.session().storeId);
			}
			List<JSONObject> list = r.db.where("storeActivity", p);
			Collections.reverse(list);
			return r.page(list).stream().map(a -> row(r, a)).collect(Collectors.toList());
		});
		StandInServer.on("/crmStoreActivity/getBean.action", r -> {
			JSONObject a = r.db.get("storeActivity", r.p("id"));
			if (a == null) {
				return Reply.text(404, "活动不存在");
			}
			JSONObject o = row(r, a);
			if ("VOTE".equals(a.get("type"))) {
				o.put("voted", r.db.first("voteResult", v -> Db.eq(v.get("storeActivityId"), a.get("id")) && Db.eq(v.get("memberId"), r.member().get("id"))) != null);
			}
			return o;
		});
		StandInServer.on("/crmStoreActivity/add.action", r -> {
			JSONObject s = r.store(), a = r.json("json");
			if (a.getString("title") == null || a.getString("title").isBlank()) {
				return Reply.fail("请输入活动标题");
			}
			a.remove("id");
			a.put("storeId", s.get("id"));
			a.putIfAbsent("type", "NORMAL");
			a.put("status", "NORMAL");
			r.db.add("storeActivity", a);
			Vote.add(r.db, a, r.arr("jsonVotes"));
			JSONObject o = new JSONObject();
			o.put("id", a.get("id"));
			return Reply.ok(o);
		});
		StandInServer.on("/crmStoreActivity/cancel.action", r -> setStatus(r, "CANCEL_STORE_ACTIVITY", "CANCELED"));
		StandInServer.on("/crmStoreActivity/publish.action", r -> setStatus(r, "PUBLISH_STORE_ACTIVITY", "NORMAL"));
		StandInServer.on("/crmStoreActivity/remove.action", r -> setStatus(r, "REMOVE_STORE_ACTIVITY", null));
	}

	/** Sets the status of an activity of the session's store (removes it for null), if the employee has the permission. */
	private static Object setStatus(Req r, String function, String status) {
		JSONObject a = r.db.get("storeActivity", r.p("id"));
		if (a == null || !Db.eq(a.get("storeId"), r.store().get("id"))) {
			return Reply.fail("活动不存在");
		}
		if (!Employee.functions(r.db, r.employee()).contains(function)) {
			return Reply.fail("您没有该操作的权限");
		}
		if (status == null) {
			r.db.remove("storeActivity", a.get("id"));
		} else {
			a.put("status", status);
		}
		return Reply.ok(null);
	}

	private static JSONObject row(Req r, JSONObject a) {
		JSONObject o = Db.out(a), s = r.db.get("store", a.get("storeId"));
		o.put("storeName", s.get("storeName"));
		o.put("storeNumber", s.get("number"));
		o.put("currentTime", System.currentTimeMillis());
		return o;
	}
}
