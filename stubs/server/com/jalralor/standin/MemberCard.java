// Stand-in for the app's backend: crmMemberCardManage endpoints and the member cards of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Card types {storeId, name, serviceDiscount, commodityDiscount, amount, givingAmount}; cards of customers with balance and giveBalance; recharge history. */
class MemberCard {
	static void register() {
		StandInServer.on("/crmMemberCardManage/getMemberCardTypeById.action", r -> Db.out(type(r, r.p("id")), "storeId"));
		StandInServer.on("/crmMemberCardManage/modifyMemberCardType.action", r -> {
			JSONObject in = r.json("jsonMemberCardType"), t = type(r, in.get("id"));
			String name = in.getString("name");
			if (name == null || name.isBlank()) {
				return "请输入会员卡类型名称";
			}
			if (r.db.first("memberCardType", x -> x != t && Db.eq(x.get("storeId"), t.get("storeId")) && Db.eq(x.get("name"), name)) != null) {
				return "会员卡类型已存在";
			}
			if (in.getDoubleValue("amount") < 0 || in.getDoubleValue("givingAmount") < 0) {
				return "金额不正确";
			}
			int serviceDiscount = discount(in.get("serviceDiscount")), commodityDiscount = discount(in.get("commodityDiscount"));
			if (serviceDiscount == 0 || commodityDiscount == 0) {
				return "折扣不正确";
			}
			t.put("name", name);
			t.put("serviceDiscount", serviceDiscount);
			t.put("commodityDiscount", commodityDiscount);
			t.put("amount", in.getDoubleValue("amount"));
			t.put("givingAmount", in.getDoubleValue("givingAmount"));
			return Reply.OK;
		});
		StandInServer.on("/crmMemberCardManage/removeMemberCardTypeById.action", r -> {
			r.db.remove("memberCardType", type(r, r.p("id")).get("id"));
			return null;
		});
		StandInServer.on("/crmMemberCardManage/addMemberCard.action", r -> {
			JSONObject s = r.store(), in = r.json("jsonMemberCard"), history = r.json("jsonRechargeHistory");
			JSONObject c = Customer.of(r.db, s.get("id"), in.get("customerNumber")), e = Order.employee(r);
			if (c == null) {
				throw Order.fail(3, "客户信息错误");
			}
			double amount = history.getDoubleValue("amount"), giving = history.getDoubleValue("givingAmount");
			int serviceDiscount = discount(in.get("serviceDiscount")), commodityDiscount = discount(in.get("commodityDiscount"));
			if (in.getString("name") == null || in.getString("name").isBlank() || amount < 0 || giving < 0 || serviceDiscount == 0 || commodityDiscount == 0) {
				throw Order.fail(2, "会员卡信息错误");
			}
			List<JSONObject> items = new ArrayList<>();
			if (amount > 0) {
				items.add(Order.recharge(amount));
			}
			items.addAll(items(r, "PRESTORE", r.arr("jsonPrestores")));
			items.addAll(items(r, "GIVE", r.arr("jsonGivings")));
			double need = Order.needPay(r);
			JSONArray pays = Order.payments(r, null, need);
			JSONObject card = new JSONObject();
			card.put("storeId", s.get("id"));
			card.put("storeNumber", s.get("number"));
			card.put("customerNumber", c.get("number"));
			card.put("memberNumber", c.get("memberNumber"));
			for (String k : List.of("name", "holderName", "holderMobile", "holderSex", "realCardNumber")) {
				card.put(k, in.get(k));
			}
			card.put("serviceDiscount", serviceDiscount);
			card.put("commodityDiscount", commodityDiscount);
			card.put("balance", amount);
			card.put("giveBalance", giving);
			r.db.add("memberCard", card);
			JSONObject o = Order.add(r, "OPEN_MEMBERCARD", card, c, e, need, pays, items);
			Prestore.add(r.db, card, items);
			history(r.db, card, o, amount, giving);
			return Reply.ok(row(r.db, card));
		});
		StandInServer.on("/crmMemberCardManage/getMemberCardById.action", r -> row(r.db, card(r, r.p("memberCardId"), false)));
		StandInServer.on("/crmMemberCardManage/getMemberCardListByCustomer.action", r -> {
			JSONObject s = r.store();
			return r.db.where("memberCard", c -> Db.eq(c.get("storeId"), s.get("id")) && Db.eq(c.get("customerNumber"), r.p("customerNumber")) && c.get("backTime") == null)
					.stream().map(c -> row(r.db, c)).collect(Collectors.toList());
		});
		StandInServer.on("/crmMemberCardManage/memberCardRecharge.action", r -> {
			JSONObject card = card(r, r.p("memberCardNumber"), true), history = r.json("jsonRechargeHistory"), e = Order.employee(r);
			double amount = history.getDoubleValue("amount"), giving = history.getDoubleValue("givingAmount");
			int oldDiscount = card.getIntValue("serviceDiscount"), newDiscount = r.p("serviceDiscount") == null ? oldDiscount : discount(r.p("serviceDiscount"));
			int commodityDiscount = r.p("commodityDiscount") == null ? card.getIntValue("commodityDiscount") : discount(r.p("commodityDiscount"));
			if (amount < 0 || giving < 0 || newDiscount == 0 || commodityDiscount == 0) {
				throw Order.fail(2, "充值信息不正确");
			}
			double need = Order.needPay(r);
			JSONArray pays = Order.payments(r, null, need);
			card.put("balance", Order.round(card.getDoubleValue("balance") + amount));
			card.put("giveBalance", Order.round(card.getDoubleValue("giveBalance") + giving));
			card.put("serviceDiscount", newDiscount);
			card.put("commodityDiscount", commodityDiscount);
			JSONObject o = Order.add(r, "MEMBERCARD_RECHARGE", card, Customer.of(r.db, card.get("storeId"), card.get("customerNumber")), e, need, pays,
					new ArrayList<>(List.of(Order.recharge(amount))));
			if (oldDiscount != newDiscount) {
				JSONObject d = new JSONObject();
				d.put("oldDiscount", oldDiscount);
				d.put("newDiscount", newDiscount);
				o.put("discountChangeRecord", d);
			}
			history(r.db, card, o, amount, giving);
			return Reply.ok(null);
		});
		StandInServer.on("/crmMemberCardManage/memberCardPrestore.action", r -> {
			JSONObject card = card(r, r.p("memberCardNumber"), true), e = Order.employee(r);
			List<JSONObject> items = items(r, "PRESTORE", r.arr("jsonPrestores"));
			items.addAll(items(r, "GIVE", r.arr("jsonGivings")));
			if (items.isEmpty()) {
				throw Order.fail(1, "至少有一个预存项目");
			}
			double need = Order.needPay(r);
			JSONArray pays = Order.payments(r, card, need);
			Order.add(r, "MEMBERCARD_PRESTORE", card, Customer.of(r.db, card.get("storeId"), card.get("customerNumber")), e, need, pays, items);
			Prestore.add(r.db, card, items);
			return Reply.ok(null);
		});
		StandInServer.on("/crmMemberCardManage/getRechargeHistory.action", r -> {
			Object id = card(r, r.p("memberCardId"), false).get("id");
			List<JSONObject> list = r.db.where("rechargeHistory", h -> Db.eq(h.get("memberCardId"), id));
			Collections.reverse(list);
			return Reply.rows(r.page(list).stream().map(h -> Db.out(h, "memberCardId", "orderId", "number")).collect(Collectors.toList()));
		});
		StandInServer.on("/crmMemberCardManage/back.action", r -> {
			JSONObject card = card(r, r.p("memberCardId"), false);
			String back = r.p("back");
			if (card.get("backTime") != null) {
				return Reply.text(500, "该会员卡已退卡");
			}
			if (back == null || !back.matches("\\d+(\\.\\d+)?") || Double.parseDouble(back) > card.getDoubleValue("balance") + 0.005) {
				return Reply.text(500, "退款金额不能大于会员卡余额");
			}
			card.put("backAmount", Double.parseDouble(back));
			card.put("backReason", r.p("reason"));
			card.put("backTime", System.currentTimeMillis());
			card.put("balance", 0d);
			card.put("giveBalance", 0d);
			return null;
		});
	}

	/** A discount percent 1-100 (100 when absent), 0 when it is not one. */
	private static int discount(Object v) {
		String d = v == null || v.toString().isBlank() ? "100" : v.toString().trim();
		return d.matches("\\d{1,3}") && Integer.parseInt(d) >= 1 && Integer.parseInt(d) <= 100 ? Integer.parseInt(d) : 0;
	}

	private static JSONObject type(Req r, Object id) {
		return r.ofStore(r.db.get("memberCardType", id), "会员卡类型不存在");
	}

	/** A card of the session's store by id or number; one to pay with must not have been given back (errorCode 2 otherwise, else 404). */
	static JSONObject card(Req r, Object idOrNumber, boolean toPay) {
		JSONObject c = r.db.find("memberCard", idOrNumber);
		if (c == null || !Db.eq(c.get("storeId"), r.store().get("id")) || toPay && c.get("backTime") != null) {
			throw toPay ? Order.fail(2, "会员卡信息错误") : new Req.Fail(Reply.text(404, "会员卡不存在"));
		}
		return c;
	}

	private static List<JSONObject> items(Req r, String type, JSONArray in) {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < in.size(); i++) {
			items.add(Order.item(r, type, in.getJSONObject(i)));
		}
		return items;
	}

	private static void history(Db db, JSONObject card, JSONObject order, double amount, double giving) {
		if (amount > 0 || giving > 0) {
			JSONObject h = new JSONObject();
			h.put("memberCardId", card.get("id"));
			h.put("orderId", order.get("id"));
			h.put("amount", amount);
			h.put("givingAmount", giving);
			db.add("rechargeHistory", h);
		}
	}

	/** The card as the app reads it: discount (the service discount), services done with it (serviceCount). */
	static JSONObject row(Db db, JSONObject c) {
		JSONObject o = Db.out(c);
		o.put("discount", c.get("serviceDiscount"));
		o.put("serviceCount", db.where("serviceRecord", x -> Db.eq(x.get("memberCardId"), c.get("id"))).stream().mapToInt(x -> x.getIntValue("count")).sum());
		return o;
	}
}
