// Stand-in for the app's backend: the reportForm page of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

/** HTML pages for the app's WebView, computed from orders, expenses, service records, customers and cards; links open screens through window.jsstart. */
class ReportForm {
	private static final String[][] TYPES = { { "CHECKOUT", "消费" }, { "OPEN_MEMBERCARD", "会员卡开通" }, { "MEMBERCARD_RECHARGE", "会员卡充值" },
			{ "MEMBERCARD_PRESTORE", "会员卡预存" } };

	static void register() {
		StandInServer.on("/reportForm/main.action", r -> {
			JSONObject m = r.member();
			StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
					+ "<style>table{width:100%;border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}</style></head><body>");
			if ("compre".equals(r.p("what"))) {
				h.append("<h3>综合报表</h3><table><tr><th>店铺</th><th>今日营业额</th><th>本月营业额</th></tr>");
				for (JSONObject e : Employee.active(r.db, e -> Db.eq(e.get("memberId"), m.get("id")))) {
					JSONObject s = r.db.get("store", e.get("storeId"));
					h.append("<tr><td>").append(link(s.getString("storeName"), "DetailStore", "storeId", s.getString("id"))).append("</td>");
					for (String period : List.of("today", "this_month")) {
						h.append("<td>").append(orders(r.db, s, period, null)).append("</td>");
					}
					h.append("</tr>");
				}
				return page(h.append("</table>"));
			}
			JSONObject s = r.db.get("store", r.p("storeId"));
			if (s == null || !Employee.functions(r.db, Employee.of(r.db, s.get("id"), m.get("id"))).contains("STORE_REPORTFORM_MANAGE")) {
				return Reply.text(404, "没有查看该店铺报表的权限");
			}
			h.append("<h3>").append(esc(s.getString("storeName"))).append("</h3><table><tr><th>订单</th><th>今日</th><th>本月</th></tr>");
			for (String[] t : TYPES) {
				h.append("<tr><td>").append(t[1]).append("</td><td>").append(orders(r.db, s, "today", t[0])).append("</td><td>")
						.append(orders(r.db, s, "this_month", t[0])).append("</td></tr>");
			}
			h.append("<tr><td>合计</td><td>").append(orders(r.db, s, "today", null)).append("</td><td>").append(orders(r.db, s, "this_month", null)).append("</td></tr></table>");
			LocalDate now = LocalDate.now();
			Predicate<JSONObject> month = x -> Db.eq(x.get("storeId"), s.get("id")) && x.getIntValue("expenseYear") == now.getYear() && x.getIntValue("expenseMonth") == now.getMonthValue();
			h.append("<h4>").append(link("本月收支", "ExpenseManage")).append("</h4><table>");
			for (String status : List.of("收入", "支出")) {
				h.append("<tr><td>").append(status).append("</td><td>")
						.append(money(r.db.where("storeExpense", x -> month.test(x) && status.equals(x.get("expenseStatus"))).stream().mapToDouble(x -> x.getDoubleValue("amount")).sum()))
						.append("</td></tr>");
			}
			h.append("</table><h4>本月员工业绩</h4><table><tr><th>员工</th><th>服务次数</th><th>营业额</th></tr>");
			LocalDate[] range = Order.range(JSONObject.parseObject("{\"period\":\"this_month\"}"));
			for (JSONObject e : Employee.active(r.db, e -> Db.eq(e.get("storeId"), s.get("id")))) {
				Predicate<JSONObject> mine = x -> Db.eq(x.get("employeeId"), e.get("id")) && !Order.day(x).isBefore(range[0]);
				h.append("<tr><td>").append(link(e.getString("name"), "DetailEmployee", "employeeNumber", e.getString("number"))).append("</td><td>")
						.append(link(String.valueOf(r.db.where("serviceRecord", mine).stream().mapToInt(x -> x.getIntValue("count")).sum()), "EmployeeServiceList",
								"employeeId", e.getString("id"), "startDate", range[0].toString(), "endDate", range[1].toString())).append("</td><td>")
						.append(money(r.db.where("order", mine).stream().mapToDouble(x -> x.getDoubleValue("realAmount")).sum())).append("</td></tr>");
			}
			List<JSONObject> cards = r.db.where("memberCard", c -> Db.eq(c.get("storeId"), s.get("id")) && c.get("backTime") == null);
			h.append("</table><h4>客户与会员卡</h4><table><tr><td>客户数</td><td>").append(r.db.where("customer", c -> Db.eq(c.get("storeId"), s.get("id"))).size())
					.append("</td></tr><tr><td>会员卡数</td><td>").append(cards.size()).append("</td></tr><tr><td>会员卡余额</td><td>")
					.append(money(cards.stream().mapToDouble(c -> c.getDoubleValue("balance") + c.getDoubleValue("giveBalance")).sum())).append("</td></tr></table>");
			return page(h);
		});
	}

	/** "count 笔 / amount", linked to the store's OrderList for the period and type. */
	private static String orders(Db db, JSONObject s, String period, String type) {
		JSONObject q = new JSONObject(true);
		q.put("storeId", s.get("id"));
		q.put("period", period);
		if (type != null) {
			q.put("orderType", type);
		}
		LocalDate[] range = Order.range(q);
		q.remove("period");
		q.put("startDate", range[0].toString());
		q.put("endDate", range[1].toString());
		List<JSONObject> list = db.where("order", o -> Db.eq(o.get("storeId"), s.get("id")) && (type == null || type.equals(o.get("orderType")))
				&& !Order.day(o).isBefore(range[0]) && !Order.day(o).isAfter(range[1]));
		return link(list.size() + "笔 / " + money(list.stream().mapToDouble(o -> o.getDoubleValue("realAmount")).sum()), "OrderList", "jsonParams", q.toJSONString(),
				"title", s.getString("storeName"), "hideStoreInfo", "true");
	}

	/** A link starting the app's activity com.jalralor.crm.activity.{activity} with the string extras given as key, value pairs. */
	private static String link(String text, String activity, String... extras) {
		JSONObject bundle = new JSONObject(true);
		for (int i = 0; i < extras.length; i += 2) {
			bundle.put(extras[i], extras[i + 1]);
		}
		String js = "jsstart.startActivity(" + JSON.toJSONString("com.jalralor.crm.activity." + activity) + "," + JSON.toJSONString(bundle.toJSONString()) + ");return false";
		return "<a href=\"#\" onclick=\"" + esc(js) + "\">" + esc(text) + "</a>";
	}

	private static String money(double v) {
		return String.format("%.2f", v);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply page(StringBuilder h) {
		return new Reply(200, "text/html; charset=UTF-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}
}
