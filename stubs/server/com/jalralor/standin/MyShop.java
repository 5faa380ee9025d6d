// Stand-in for the app's backend: myShopManager endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class MyShop {
	static void register() {
		StandInServer.on("/myShopManager/storeListWithPost.action", r -> {
			JSONObject m = r.member();
			return r.page(Employee.active(r.db, e -> Db.eq(e.get("memberId"), m.get("id"))).stream()
					.map(e -> listRow(r.db.get("store", e.get("storeId")), e)).collect(Collectors.toList()));
		});
		StandInServer.on("/myShopManager/loginToStore.action", r -> {
			JSONObject m = r.member();
			Object storeId = r.p("storeId") != null ? r.p("storeId") : m.get("lastStoreId");
			JSONObject e = Employee.of(r.db, storeId, m.get("id"));
			JSONObject o = new JSONObject();
			if (e == null) {
				o.put("result", 1);
				return o;
			}
			Db.Session s = r.session();
			s.storeId = e.getLong("storeId");
			s.employeeId = e.getLong("id");
			m.put("lastStoreId", s.storeId);
			o.put("result", 0);
			o.put("store", r.db.get("store", s.storeId));
			o.put("employee", Employee.row(r.db, e));
			o.put("functions", Employee.functions(r.db, e));
			return o;
		});
		StandInServer.on("/myShopManager/logoutStore.action", r -> {
			Db.Session s = r.session();
			s.storeId = null;
			s.employeeId = null;
			return null;
		});
		StandInServer.on("/myShopManager/getStoreListByParams.action", r -> {
			JSONObject q = r.json("jsonParams"), m = r.member();
			String text = q.getString("queryString");
			List<JSONObject> stores = r.db.where("store", s -> same(q, s, "provinceId") && same(q, s, "cityId") && same(q, s, "areaId")
					&& (text == null || String.valueOf(s.get("storeName")).contains(text) || s.getString("number").contains(text)));
			return r.page(stores).stream().map(s -> listRow(s, Employee.of(r.db, s.get("id"), m.get("id")))).collect(Collectors.toList());
		});
		StandInServer.on("/myShopManager/getStoreById.action", r -> r.db.get("store", r.p("storeId")));
		StandInServer.on("/myShopManager/canApplyForJob.action", r -> cannotApply(r, r.p("storeId")));
		StandInServer.on("/myShopManager/applyForJob.action", r -> {
			JSONObject a = r.json("jsonApplyForJob");
			String no = cannotApply(r, a.get("storeId"));
			if (!no.equals(Reply.OK)) {
				return no;
			}
			a.put("memberId", r.member().get("id"));
			a.put("status", 0);
			r.db.add("applyForJob", a);
			return Reply.OK;
		});
		StandInServer.on("/myShopManager/getApplyForJobList.action", r -> {
			JSONObject q = r.json("jsonParams"), m = r.member();
			List<JSONObject> list = r.db.where("applyForJob", a -> same(q, a, "id") && same(q, a, "storeId") && same(q, a, "memberId")
					&& same(q, a, "status") && (q.get("myId") == null || Employee.functions(r.db, Employee.of(r.db, a.get("storeId"), q.get("myId"))).contains("STORE_APPLY_FOR_JOB")));
			Collections.reverse(list);
			return r.page(list).stream().map(a -> {
				JSONObject o = Db.out(a, "name", "sex", "birthday"), s = r.db.get("store", a.get("storeId"));
				o.put("storeName", s.get("storeName"));
				o.put("storeNumber", s.get("number"));
				o.put("memberName", a.get("name"));
				o.put("memberSex", a.get("sex"));
				o.put("memberBirthday", a.get("birthday"));
				o.put("memberMobile", r.db.get("member", a.get("memberId")).get("mobile"));
				return o;
			}).collect(Collectors.toList());
		});
	}

	/** A store opened by the member: default roles, the member its owner employee with the owner role's permissions. */
	static JSONObject open(Db db, JSONObject member, JSONObject store, List<String> ownerFunctions) {
		store.putIfAbsent("contacts", member.get("name"));
		store.putIfAbsent("telephone", member.get("mobile"));
		store.putIfAbsent("firstDayInMonth", 1);
		db.add("store", store);
		Long owner = DeptRoleMember.addRole(db, store, "店长", 10, ownerFunctions);
		DeptRoleMember.addRole(db, store, "员工", 1, Employee.STAFF_FUNCTIONS);
		JSONObject e = new JSONObject();
		e.put("name", member.get("name"));
		e.put("sex", member.get("sex"));
		e.put("post", "店长");
		Employee.hire(db, store, member, e, List.of(owner));
		return store;
	}

	private static JSONObject listRow(JSONObject store, JSONObject employee) {
		JSONObject o = new JSONObject();
		o.put("id", store.get("id"));
		o.put("name", store.get("storeName"));
		o.put("number", store.get("number"));
		o.put("post", employee == null ? null : employee.get("post"));
		return o;
	}

	/** Whether the query's value for key (if any) equals the record's. */
	static boolean same(JSONObject q, JSONObject o, String key) {
		return q.get(key) == null || Db.eq(q.get(key), o.get(key));
	}

	private static String cannotApply(Req r, Object storeId) {
		JSONObject m = r.member();
		if (r.db.get("store", storeId) == null) {
			return "店铺不存在";
		}
		if (Employee.of(r.db, storeId, m.get("id")) != null) {
			return "您已经是该店员工";
		}
		if (r.db.first("applyForJob", a -> Db.eq(a.get("storeId"), storeId) && Db.eq(a.get("memberId"), m.get("id")) && a.getIntValue("status") == 0) != null) {
			return "您已提交过入职申请，请等待审核";
		}
		return Reply.OK;
	}
}
