// Stand-in for the app's backend: crmPromo endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Promotions keep their items [{category, dataNumber, dataTypeNumber, maxBuyNumber, price, originalPrice}] inside the record. */
class Promo {
	static void register() {
		StandInServer.on("/crmPromo/getStorePromoList.action", r -> {
			List<JSONObject> list = r.db.where("promo", p -> Db.eq(p.get("storeId"), r.store().get("id")));
			Collections.reverse(list);
			return r.page(list).stream().map(Promo::row).collect(Collectors.toList());
		});
		StandInServer.on("/crmPromo/addPromo.action", r -> {
			JSONObject p = new JSONObject();
			p.put("storeId", r.store().get("id"));
			return save(r, p);
		});
		StandInServer.on("/crmPromo/modifyPromo.action", r -> save(r, mine(r, r.json("jsonPromo").get("id"))));
		StandInServer.on("/crmPromo/removePromo.action", r -> {
			r.db.remove("promo", mine(r, r.p("promoId")).get("id"));
			return null;
		});
		StandInServer.on("/crmPromo/getPromoDetail.action", r -> {
			JSONObject p = mine(r, r.p("promoId")), o = new JSONObject();
			List<JSONObject> items = new ArrayList<>();
			for (Object i : p.getJSONArray("items")) {
				JSONObject in = (JSONObject) i, item = StoreService.picked(r.db, p.get("storeId"), in.getString("category"), in.get("dataNumber"), in.get("dataTypeNumber"));
				if (item != null) {
					item.put("maxBuyNumber", in.get("maxBuyNumber"));
					item.put("promoPrice", in.get("price"));
					item.put("price", in.get("originalPrice"));
					items.add(item);
				}
			}
			o.put("promo", row(p));
			o.put("items", items);
			return o;
		});
		StandInServer.on("/crmPromo/getAvailablePromoItem.action", r -> {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject p : r.db.where("promo", p -> Db.eq(p.get("storeId"), r.store().get("id")) && valid(p))) {
				for (Object i : p.getJSONArray("items")) {
					JSONObject in = (JSONObject) i;
					if (Db.eq(in.get("category"), r.p("category")) && Db.eq(in.get("dataNumber"), r.p("dataNumber")) && Db.eq(in.get("dataTypeNumber"), r.p("dataTypeNumber"))) {
						JSONObject o = new JSONObject();
						o.put("promoNumber", p.get("number"));
						o.put("promoName", p.get("name"));
						o.put("price", in.get("price"));
						o.put("maxBuyNumber", in.get("maxBuyNumber"));
						list.add(o);
					}
				}
			}
			return list;
		});
	}

	/** Name, discount, reduce, limit, times and the full item list; the body is the promo (its row). */
	private static Object save(Req r, JSONObject p) {
		JSONObject in = r.json("jsonPromo");
		JSONArray items = r.arr("jsonPromoItems");
		if (in.getString("name") == null || in.getString("name").isBlank()) {
			return Reply.text(500, "请输入促销名称");
		}
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getDouble("price") == null
					|| StoreService.picked(r.db, p.get("storeId"), item.getString("category"), item.get("dataNumber"), item.get("dataTypeNumber")) == null) {
				return Reply.text(500, "促销项目不存在");
			}
		}
		p.put("name", in.get("name"));
		p.put("discount", in.getInteger("discount"));
		p.put("reduce", in.getDoubleValue("reduce"));
		p.put("maxBuyNumber", in.getIntValue("maxBuyNumber"));
		p.put("startTime", in.getDate("startTime") == null ? null : in.getDate("startTime").getTime());
		p.put("endTime", in.getDate("endTime") == null ? null : in.getDate("endTime").getTime());
		p.put("items", items);
		if (p.get("id") == null) {
			r.db.add("promo", p);
		}
		return row(p);
	}

	/** Whether the promo runs now (an unset time is open). */
	private static boolean valid(JSONObject p) {
		long now = System.currentTimeMillis();
		return (p.get("startTime") == null || p.getLongValue("startTime") <= now) && (p.get("endTime") == null || now <= p.getLongValue("endTime"));
	}

	/** A promo of the session's store by id or number (404 otherwise). */
	private static JSONObject mine(Req r, Object idOrNumber) {
		return r.ofStore(r.db.find("promo", idOrNumber), "促销不存在");
	}

	private static JSONObject row(JSONObject p) {
		return Db.out(p, "storeId", "items");
	}
}
