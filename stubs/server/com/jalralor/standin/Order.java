// Stand-in for the app's backend: crmOrder endpoints and the orders and payments of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** An order {storeId, orderType, memberCardId, customerNumber, memberNumber, employeeId, totalAmount, realAmount, cardAmount, paymentMode, orderItems, paymentRecords}. */
class Order {
	static final String CARD_PAY = "会员卡余额";

	static void register() {
		StandInServer.on("/crmOrder/orderList.action", r -> {
			JSONObject q = r.json("jsonParams");
			Object storeId = q.get("storeId") != null || q.get("memberCardId") != null ? q.get("storeId") : r.store().get("id");
			LocalDate[] range = range(q);
			List<JSONObject> list = r.db.where("order", o -> (storeId == null || Db.eq(o.get("storeId"), storeId)) && MyShop.same(q, o, "memberCardId")
					&& MyShop.same(q, o, "orderType") && (range == null || !day(o).isBefore(range[0]) && !day(o).isAfter(range[1])));
			Collections.reverse(list);
			return r.page(list).stream().map(o -> row(r.db, o)).collect(Collectors.toList());
		});
		StandInServer.on("/crmOrder/getOrderDetail.action", r -> {
			JSONObject o = r.db.get("order", r.p("orderId"));
			if (o == null) {
				return Reply.text(404, "订单不存在");
			}
			JSONObject d = new JSONObject(), s = r.db.get("store", o.get("storeId")), store = new JSONObject();
			store.put("id", s.get("id"));
			store.put("storeName", s.get("storeName"));
			d.put("order", Db.out(o, "orderItems", "paymentRecords", "discountChangeRecord"));
			d.put("store", store);
			d.put("discountChangeRecord", o.get("discountChangeRecord"));
			d.put("orderItems", o.get("orderItems"));
			d.put("paymentRecords", o.get("paymentRecords"));
			d.put("orderPromos", promos(o.getJSONArray("orderItems")));
			return d;
		});
	}

	/** The first and last day of the period (or of startDate..endDate), null for all time. */
	static LocalDate[] range(JSONObject q) {
		LocalDate t = LocalDate.now(), monday = t.with(DayOfWeek.MONDAY);
		String period = q.getString("period");
		if (period == null) {
			return q.get("startDate") == null && q.get("endDate") == null ? null : new LocalDate[] {
					q.get("startDate") == null ? LocalDate.MIN : day(q.getDate("startDate").getTime()), q.get("endDate") == null ? LocalDate.MAX : day(q.getDate("endDate").getTime()) };
		}
		switch (period) {
		case "today":
			return new LocalDate[] { t, t };
		case "yesterday":
			return new LocalDate[] { t.minusDays(1), t.minusDays(1) };
		case "this_week":
			return new LocalDate[] { monday, monday.plusDays(6) };
		case "last_week":
			return new LocalDate[] { monday.minusWeeks(1), monday.minusDays(1) };
		case "this_month":
			return new LocalDate[] { t.withDayOfMonth(1), t.withDayOfMonth(t.lengthOfMonth()) };
		case "last_month":
			return new LocalDate[] { t.minusMonths(1).withDayOfMonth(1), t.withDayOfMonth(1).minusDays(1) };
		default:
			throw new Req.Fail(Reply.text(500, "period不正确"));
		}
	}

	static LocalDate day(long ms) {
		return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
	}

	static LocalDate day(JSONObject o) {
		return day(o.getLongValue("createTime"));
	}

	/** The list row: the order with its first item, card, customer and employee. */
	private static JSONObject row(Db db, JSONObject o) {
		JSONObject x = new JSONObject(), s = db.get("store", o.get("storeId")), card = db.get("memberCard", o.get("memberCardId")), e = db.get("employee", o.get("employeeId"));
		JSONObject c = Customer.of(db, o.get("storeId"), o.get("customerNumber"));
		JSONArray items = o.getJSONArray("orderItems");
		JSONObject first = items.isEmpty() ? new JSONObject() : items.getJSONObject(0);
		x.put("id", o.get("id"));
		x.put("orderId", o.get("id"));
		x.put("orderNumber", o.get("number"));
		x.put("storeName", s.get("storeName"));
		x.put("orderType", o.get("orderType"));
		x.put("category", first.get("category"));
		x.put("dataNumber", first.get("dataNumber"));
		x.put("itemName", first.get("name"));
		x.put("createTime", o.get("createTime"));
		x.put("realAmount", o.get("realAmount"));
		x.put("memberCardId", o.get("memberCardId"));
		x.put("memberCardName", card == null ? null : card.get("name"));
		x.put("memberCardNumber", card == null ? null : card.get("number"));
		x.put("memberNumber", o.get("memberNumber"));
		x.put("memberName", c == null ? null : c.get("name"));
		x.put("employeeNumber", e == null ? null : e.get("number"));
		x.put("empName", e == null ? null : e.get("name"));
		return x;
	}

	/** Ends the handler with a RequestResult of result 1 and the given errorCode. */
	static Req.Fail fail(int errorCode, String msg) {
		JSONObject o = Reply.rr(1, msg, null);
		o.put("errorCode", errorCode);
		return new Req.Fail(o);
	}

	/** The settling employee empId of the session's store (errorCode 4 otherwise). */
	static JSONObject employee(Req r) {
		JSONObject e = r.db.get("employee", r.p("empId"));
		if (e == null || e.getBooleanValue("quit") || !Db.eq(e.get("storeId"), r.store().get("id"))) {
			throw fail(4, "员工信息错误");
		}
		return e;
	}

	/** needPayAmount as a number (errorCode 7 if missing). */
	static double needPay(Req r) {
		String v = r.p("needPayAmount");
		if (v == null || !v.matches("-?\\d+(\\.\\d+)?")) {
			throw fail(7, "应付款不正确");
		}
		return Double.parseDouble(v);
	}

	/** jsonPaymentRecords, checked: they add up to needPay (errorCode 7), card balance parts fit the card's balances (2, 5, 6). */
	static JSONArray payments(Req r, JSONObject card, double needPay) {
		JSONArray pays = r.arr("jsonPaymentRecords");
		double paid = 0, balance = 0, give = 0;
		for (int i = 0; i < pays.size(); i++) {
			JSONObject p = pays.getJSONObject(i);
			if (p.getDouble("amount") == null || p.getDoubleValue("amount") < 0) {
				throw fail(7, "付款金额不正确");
			}
			paid += p.getDoubleValue("amount");
			if (CARD_PAY.equals(p.getString("paymentMode"))) {
				if (card == null) {
					throw fail(2, "没有可用的会员卡");
				}
				if (p.get("balancePay") == null && p.get("giveBalancePay") == null) {
					p.put("balancePay", p.getDoubleValue("amount"));
				}
				balance += p.getDoubleValue("balancePay");
				give += p.getDoubleValue("giveBalancePay");
			}
		}
		if (card != null && balance > card.getDoubleValue("balance") + 0.005) {
			throw fail(5, "会员卡余额不足");
		}
		if (card != null && give > card.getDoubleValue("giveBalance") + 0.005) {
			throw fail(6, "会员卡赠送余额不足");
		}
		if (Math.abs(paid - needPay) > 0.005) {
			throw fail(7, "实际付款金额与应付款金额不相等");
		}
		return pays;
	}

	/**
	 * An order line for a request item {category, id, typeId?, count, discountPrice?, promoNumber?} of the given type (BUY, PRESTORE, GIVE):
	 * {name, category, dataNumber, spec, originalPrice, discountPrice, count, type, promoId, promoName, promoNumber, dataId, typeId}; errorCode 1 if unknown.
	 */
	static JSONObject item(Req r, String type, JSONObject in) {
		Object storeId = r.store().get("id");
		JSONObject o = new JSONObject(), x;
		int count = in.getIntValue("count");
		if ("package".equals(in.getString("category"))) {
			x = r.db.get("package", in.get("id"));
			if (x != null && Db.eq(x.get("storeId"), storeId)) {
				o.put("name", x.get("titleName"));
				o.put("originalPrice", x.get("regularPrice"));
				o.put("price", x.get("price"));
			} else {
				x = null;
			}
		} else {
			x = StoreService.picked(r.db, storeId, in.getString("category"), in.get("id"), in.get("typeId"));
			StoreService.Goods g = StoreService.goods(in.getString("category"));
			if (x != null) {
				o.put("name", x.get(g.cat + "Name"));
				o.put("spec", x.get(g.type));
				o.put("originalPrice", x.get(g.cat + "Price"));
				o.put("price", x.get(g.cat + "Price"));
				o.put("typeId", x.get(g.type + "Id"));
			}
		}
		if (x == null || count < 1) {
			throw fail(1, "消费项目不存在");
		}
		o.put("category", in.getString("category"));
		o.put("dataId", x.get("id"));
		o.put("dataNumber", x.get("number"));
		o.put("count", count);
		o.put("type", type);
		o.put("discountPrice", "GIVE".equals(type) ? 0d : in.getDouble("discountPrice") != null ? in.getDouble("discountPrice") : o.getDouble("price"));
		o.remove("price");
		JSONObject promo = in.get("promoNumber") == null ? null : r.db.first("promo", p -> Db.eq(p.get("number"), in.get("promoNumber")) && Db.eq(p.get("storeId"), storeId));
		if (promo != null) {
			o.put("promoId", promo.get("id"));
			o.put("promoName", promo.get("name"));
			o.put("promoNumber", promo.get("number"));
		}
		return o;
	}

	/** The promotions the order's lines were bought at, one each: {promoName, promoNumber, reduce (what their prices took off)}. */
	static Collection<JSONObject> promos(JSONArray items) {
		Map<Object, JSONObject> promos = new LinkedHashMap<>();
		for (int i = 0; i < items.size(); i++) {
			JSONObject line = items.getJSONObject(i);
			if (line.get("promoId") != null) {
				JSONObject p = promos.computeIfAbsent(line.get("promoId"), id -> new JSONObject());
				p.put("promoName", line.get("promoName"));
				p.put("promoNumber", line.get("promoNumber"));
				p.put("reduce", round(p.getDoubleValue("reduce") + (line.getDoubleValue("originalPrice") - line.getDoubleValue("discountPrice")) * line.getIntValue("count")));
			}
		}
		return promos.values();
	}

	/** The recharge line of an order. */
	static JSONObject recharge(double amount) {
		JSONObject o = new JSONObject();
		o.put("name", "会员卡充值");
		o.put("category", "recharge");
		o.put("originalPrice", amount);
		o.put("discountPrice", amount);
		o.put("count", 1);
		o.put("type", "BUY");
		return o;
	}

	/** A new order of the session's store; card balance payments are taken from the card. */
	static JSONObject add(Req r, String type, JSONObject card, JSONObject customer, JSONObject employee, double needPay, JSONArray pays, List<JSONObject> items) {
		JSONObject o = new JSONObject();
		double total = 0, cardAmount = 0;
		for (JSONObject i : items) {
			String t = i.getString("type");
			if (t.equals("BUY") || t.equals("PRESTORE")) {
				total += i.getDoubleValue("originalPrice") * i.getIntValue("count");
			} else if (t.equals("USE")) {
				cardAmount += i.getDoubleValue("discountPrice") * i.getIntValue("count");
			}
		}
		String mode = pays.isEmpty() ? null : pays.getJSONObject(0).getString("paymentMode");
		for (int i = 0; i < pays.size(); i++) {
			JSONObject p = pays.getJSONObject(i);
			if (CARD_PAY.equals(p.getString("paymentMode"))) {
				card.put("balance", round(card.getDoubleValue("balance") - p.getDoubleValue("balancePay")));
				card.put("giveBalance", round(card.getDoubleValue("giveBalance") - p.getDoubleValue("giveBalancePay")));
				cardAmount += p.getDoubleValue("amount");
				mode = "余额";
			}
		}
		o.put("storeId", r.store().get("id"));
		o.put("orderType", type);
		o.put("memberCardId", card == null ? null : card.get("id"));
		o.put("customerNumber", customer == null ? null : customer.get("number"));
		o.put("memberNumber", customer == null ? null : customer.get("memberNumber"));
		o.put("employeeId", employee.get("id"));
		o.put("totalAmount", round(total));
		o.put("realAmount", needPay);
		o.put("cardAmount", round(cardAmount));
		o.put("paymentMode", mode);
		o.put("orderItems", items);
		o.put("paymentRecords", pays);
		return r.db.add("order", o);
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}
}
