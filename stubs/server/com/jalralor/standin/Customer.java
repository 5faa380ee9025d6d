// Stand-in for the app's backend: crmStoreCustomerManage endpoints and the customer records of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** A customer is a member in one store: {storeId, storeNumber, number, memberNumber, name, mobile, sex, birthday, employeeNumbers (assigned)}. */
class Customer {
	static void register() {
		StandInServer.on("/crmStoreCustomerManage/customerList.action", r -> list(r, c -> true));
		StandInServer.on("/crmStoreCustomerManage/customerListByEmployeeNumber.action", r -> {
			Object emp = r.json("jsonParams").get("employeeNumber");
			return list(r, c -> c.getJSONArray("employeeNumbers").stream().anyMatch(n -> Db.eq(n, emp)));
		});
		StandInServer.on("/crmStoreCustomerManage/createCustomer.action", r -> {
			JSONObject in = r.json("jsonCustomer");
			String error = check(in);
			if (error != null) {
				return Reply.fail(error);
			}
			JSONObject s = r.store(), m = r.db.one("member", "mobile", in.get("mobile"));
			if (m != null && r.db.first("customer", c -> Db.eq(c.get("storeId"), s.get("id")) && Db.eq(c.get("memberNumber"), m.get("number"))) != null) {
				return Reply.fail("该手机号的客户已存在");
			}
			return Reply.ok(row(add(r.db, s, in)));
		});
		StandInServer.on("/crmStoreCustomerManage/getStoreCustomerListCheckBox.action", r -> {
			JSONObject s = r.store();
			String emp = r.p("employeeNumber");
			return r.db.where("customer", c -> Db.eq(c.get("storeId"), s.get("id"))).stream().map(c -> {
				JSONObject o = row(c);
				o.put("checked", c.getJSONArray("employeeNumbers").contains(emp) ? 1 : null);
				return o;
			}).collect(Collectors.toList());
		});
		StandInServer.on("/crmStoreCustomerManage/saveEmployeeCustomerRelation.action", r -> {
			JSONObject s = r.store();
			String emp = r.p("employeeNumber");
			if (r.db.first("employee", e -> Db.eq(e.get("number"), emp) && Db.eq(e.get("storeId"), s.get("id"))) == null) {
				return Reply.error("type", "员工不存在");
			}
			List<String> chosen = r.arr("jsonCustomerNumbers").toJavaList(String.class);
			for (JSONObject c : r.db.where("customer", c -> Db.eq(c.get("storeId"), s.get("id")))) {
				JSONArray emps = c.getJSONArray("employeeNumbers");
				emps.remove(emp);
				if (chosen.contains(c.getString("number"))) {
					emps.add(emp);
				}
			}
			return Reply.type(null, null);
		});
	}

	/** Customers of the session's store matching the filter and jsonParams.queryString (name or mobile), paged by jsonParams page/rows; answer in shape C. */
	private static Object list(Req r, Predicate<JSONObject> p) {
		JSONObject s = r.store(), q = r.json("jsonParams");
		String text = q.getString("queryString");
		List<JSONObject> list = r.db.where("customer", c -> Db.eq(c.get("storeId"), s.get("id")) && p.test(c)
				&& (text == null || c.getString("name").contains(text) || c.getString("mobile").contains(text)));
		return Reply.ok(Req.page(list, q.get("page"), q.get("rows")).stream().map(Customer::row).collect(Collectors.toList()));
	}

	/** An error text if name or mobile is missing. */
	static String check(JSONObject in) {
		if (in.getString("name") == null || in.getString("name").isBlank()) {
			return "请输入客户姓名";
		}
		return in.getString("mobile") == null || !in.getString("mobile").matches("1\\d{10}") ? "手机号码格式不正确" : null;
	}

	/** A new customer of the store from the form fields, with the member of that mobile (registered without a password if new). */
	static JSONObject add(Db db, JSONObject store, JSONObject in) {
		JSONObject m = db.one("member", "mobile", in.get("mobile"));
		if (m == null) {
			m = Account.addMember(db, in.getString("mobile"), null);
			for (String k : List.of("name", "sex", "birthday")) {
				m.put(k, in.get(k));
			}
		}
		JSONObject c = new JSONObject(in);
		c.remove("id");
		c.remove("number");
		c.put("storeId", store.get("id"));
		c.put("storeNumber", store.get("number"));
		c.put("memberNumber", m.get("number"));
		c.put("employeeNumbers", new JSONArray());
		return db.add("customer", c);
	}

	/** A customer of the store by number, or null. */
	static JSONObject of(Db db, Object storeId, Object number) {
		return db.first("customer", c -> Db.eq(c.get("storeId"), storeId) && Db.eq(c.get("number"), number));
	}

	static JSONObject row(JSONObject c) {
		return Db.out(c, "storeId", "employeeNumbers", "labels");
	}
}
