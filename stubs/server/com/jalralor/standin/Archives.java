// Stand-in for the app's backend: crmConsultation, crmCustomerLabel and beautyArchives endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

/** A beauty archive {storeId, memberNumber, customerNumber, number} per customer of a store; its number keys the questionnaires and diaries. */
class Archives {
	static void register() {
		StandInServer.on("/crmConsultation/createCustomer.action", r -> {
			JSONObject s = r.store(), in = r.json("customerJson");
			String error = Customer.check(in);
			if (error != null) {
				return Reply.fail(error);
			}
			if (!Account.checkCode(r.db, in.getString("mobile"), 3, r.p("code"))) {
				return Reply.fail("验证码错误");
			}
			JSONObject m = r.db.one("member", "mobile", in.get("mobile"));
			JSONObject c = m == null ? null : r.db.first("customer", x -> Db.eq(x.get("storeId"), s.get("id")) && Db.eq(x.get("memberNumber"), m.get("number")));
			if (c == null) {
				c = Customer.add(r.db, s, in);
			} else {
				in.remove("id");
				in.remove("number");
				c.putAll(in);
			}
			JSONObject o = Customer.row(c);
			o.put("beautyArchives", of(r.db, c));
			return Reply.ok(o);
		});
		StandInServer.on("/crmCustomerLabel/getCustomerLabel.action", r -> Reply.ok(customer(r).get("labels")));
		StandInServer.on("/crmCustomerLabel/saveCustomerLabel.action", r -> {
			JSONObject c = customer(r);
			c.put("labels", r.arr("jsonLabel"));
			return Reply.ok(null);
		});
		StandInServer.on("/beautyArchives/getBeautyArchivesByStoreAndMemberNumber.action", r -> {
			JSONObject s = r.store(), c = r.db.first("customer", x -> Db.eq(x.get("storeId"), s.get("id")) && Db.eq(x.get("memberNumber"), r.p("memberNumber")));
			return c == null ? "" : of(r.db, c);
		});
	}

	/** The customer's archive, made on first use. */
	private static JSONObject of(Db db, JSONObject c) {
		JSONObject a = db.first("beautyArchives", x -> Db.eq(x.get("storeId"), c.get("storeId")) && Db.eq(x.get("customerNumber"), c.get("number")));
		if (a == null) {
			a = new JSONObject();
			a.put("storeId", c.get("storeId"));
			a.put("memberNumber", c.get("memberNumber"));
			a.put("customerNumber", c.get("number"));
			db.add("beautyArchives", a);
		}
		return a;
	}

	/** The customer of the session's store by customerNumber (result 1, errorCode 1 otherwise). */
	private static JSONObject customer(Req r) {
		JSONObject c = Customer.of(r.db, r.store().get("id"), r.p("customerNumber"));
		if (c == null) {
			throw new Req.Fail(Reply.fail("客户不存在"));
		}
		return c;
	}
}
