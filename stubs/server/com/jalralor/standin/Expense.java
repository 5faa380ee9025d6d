// Stand-in for the app's backend: crmExpenseManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class Expense {
	private static final List<String> FIELDS = List.of("expenseType", "expenseYear", "expenseMonth", "amount", "expenseRemark", "expenseStatus");

	static void register() {
		StandInServer.on("/crmExpenseManage/storeExpenseList.action", r -> {
			JSONObject q = r.json("jsonParams"), s = r.store();
			String months = q.getString("expenseMonth");
			List<JSONObject> list = r.db.where("storeExpense", x -> Db.eq(x.get("storeId"), s.get("id")) && MyShop.same(q, x, "expenseYear")
					&& (months == null || Arrays.asList(months.split(",")).contains(x.getString("expenseMonth"))));
			return Reply.rows(Req.sort(list, q.getString("sort"), q.getString("order")).stream().map(x -> {
				JSONObject o = Db.out(x, "storeId");
				o.put("expenseId", x.get("id"));
				o.put("expenseTypeName", x.get("expenseType"));
				return o;
			}).collect(Collectors.toList()));
		});
		StandInServer.on("/crmExpenseManage/getStoreExpenseByExpenseId.action", r -> mine(r, "storeExpense", r.p("storeExpenseId")));
		StandInServer.on("/crmExpenseManage/addStoreExpense.action", r -> {
			JSONObject x = new JSONObject();
			x.put("storeId", r.store().get("id"));
			String error = fill(x, r.json("jsonStoreExpense"));
			return error != null ? Reply.error("type", error) : Reply.type("storeExpense", r.db.add("storeExpense", x));
		});
		StandInServer.on("/crmExpenseManage/modifyStoreExpense.action", r -> {
			JSONObject in = r.json("jsonStoreExpense"), x = mine(r, "storeExpense", in.get("id")), c = new JSONObject();
			String error = fill(c, in);
			if (error != null) {
				return Reply.error("type", error);
			}
			x.putAll(c);
			return Reply.type("storeExpense", x);
		});
		StandInServer.on("/crmExpenseManage/removeStoreExpense.action", r -> {
			r.db.remove("storeExpense", mine(r, "storeExpense", r.p("storeExpenseId")).get("id"));
			return null;
		});
		StandInServer.on("/crmExpenseManage/getStoreExpenseTypeByParams.action", r -> {
			Object storeId = r.json("jsonParams").get("storeId") != null ? r.json("jsonParams").get("storeId") : r.store().get("id");
			return r.db.where("expenseType", t -> Db.eq(t.get("storeId"), storeId)).stream().map(t -> Db.out(t, "storeId", "number", "createTime")).collect(Collectors.toList());
		});
		StandInServer.on("/crmExpenseManage/addExpenseType.action", r -> {
			JSONObject s = r.store(), t = new JSONObject();
			String name = r.p("expenseType");
			if (name == null || r.db.first("expenseType", x -> Db.eq(x.get("storeId"), s.get("id")) && Db.eq(x.get("expenseType"), name)) != null) {
				return Reply.text(500, name == null ? "请输入费用类别" : "费用类别已存在");
			}
			t.put("storeId", s.get("id"));
			t.put("expenseType", name);
			return Db.out(r.db.add("expenseType", t), "storeId", "number", "createTime");
		});
		StandInServer.on("/crmExpenseManage/modifyExpenseType.action", r -> {
			JSONObject in = r.json("expenseJson"), t = mine(r, "expenseType", in.get("id"));
			if (in.getString("expenseType") == null || in.getString("expenseType").isBlank()) {
				return "请输入费用类别";
			}
			t.put("expenseType", in.get("expenseType"));
			return Reply.OK;
		});
	}

	/** Copies the expense fields, year and month as numbers; an error text if one is missing or wrong. */
	private static String fill(JSONObject x, JSONObject in) {
		for (String k : FIELDS) {
			if (in.get(k) == null && !k.equals("expenseRemark")) {
				return "请填写完整的收支信息";
			}
			x.put(k, in.get(k));
		}
		int month = in.getIntValue("expenseMonth");
		if (month < 1 || month > 12) {
			return "月份不正确";
		}
		x.put("expenseYear", in.getIntValue("expenseYear"));
		x.put("expenseMonth", month);
		return null;
	}

	/** A record of the session's store by id (404 otherwise). */
	private static JSONObject mine(Req r, String kind, Object id) {
		return r.ofStore(r.db.get(kind, id), "记录不存在");
	}
}
