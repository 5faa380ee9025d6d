// Stand-in for the app's backend: crmPrestoreServiceManage endpoints and the prestored items of member cards of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

/** Items paid in advance on a card: {memberCardId, category, serviceId, serviceNumber, name, description, serviceType, serviceTypeId, remainCount, price, originalPrice, packageName?}. */
class Prestore {
	static void register() {
		StandInServer.on("/crmPrestoreServiceManage/getPrestoreServiceList.action", r -> {
			JSONObject q = r.json("jsonParams");
			Object id = MemberCard.card(r, q.get("memberCardId"), false).get("id");
			int min = q.getIntValue("remainCount");
			List<JSONObject> list = r.db.where("prestore", p -> Db.eq(p.get("memberCardId"), id) && p.getIntValue("remainCount") >= min);
			return Reply.rows(Req.sort(list, r.p("sort"), r.p("order")).stream().map(p -> Db.out(p, "memberCardId", "number")).collect(Collectors.toList()));
		});
	}

	/** Records for the PRESTORE and GIVE lines of an order (packages by their items; gifts at price 0). */
	static void add(Db db, JSONObject card, List<JSONObject> items) {
		for (JSONObject i : items) {
			if (i.getString("type").equals("PRESTORE") || i.getString("type").equals("GIVE")) {
				if (!"package".equals(i.getString("category"))) {
					add(db, card, StoreService.picked(db, card.get("storeId"), i.getString("category"), i.get("dataId"), i.get("typeId")), i.getIntValue("count"),
							i.getDoubleValue("discountPrice"), null);
					continue;
				}
				JSONObject p = db.get("package", i.get("dataId"));
				for (Object o : p.getJSONArray("items")) {
					JSONObject pi = (JSONObject) o;
					add(db, card, StoreService.picked(db, card.get("storeId"), pi.getString("itemtype"), pi.get("dataNumber"), pi.get("dataTypeNumber")),
							pi.getIntValue("itemNumber") * i.getIntValue("count"), i.getString("type").equals("GIVE") ? 0 : pi.getDoubleValue("itemPrice"), p.getString("titleName"));
				}
			}
		}
	}

	private static void add(Db db, JSONObject card, JSONObject item, int count, double price, String packageName) {
		if (item == null) {
			return;
		}
		StoreService.Goods g = StoreService.goods(item.getString("category"));
		JSONObject p = new JSONObject();
		p.put("memberCardId", card.get("id"));
		p.put("category", g.cat);
		p.put("serviceId", item.get("id"));
		p.put("serviceNumber", item.get("number"));
		p.put("name", item.get(g.cat + "Name"));
		p.put("description", item.get("description"));
		p.put("serviceType", item.get(g.type));
		p.put("serviceTypeId", item.get(g.type + "Id"));
		p.put("remainCount", count);
		p.put("price", price);
		p.put("originalPrice", item.get(g.cat + "Price"));
		p.put("packageName", packageName);
		db.add("prestore", p);
	}

	/** The USE line of an order for count of a prestore record of the card (errorCode 2 if it is not the card's or too few remain). */
	static JSONObject use(Req r, JSONObject card, JSONObject in) {
		JSONObject p = r.db.get("prestore", in.get("id")), o = new JSONObject();
		int count = in.getIntValue("count");
		if (p == null || card == null || !Db.eq(p.get("memberCardId"), card.get("id")) || count < 1 || count > p.getIntValue("remainCount")) {
			throw Order.fail(2, "会员卡预存项目不足");
		}
		o.put("prestoreId", p.get("id"));
		o.put("name", p.get("name"));
		o.put("category", p.get("category"));
		o.put("dataId", p.get("serviceId"));
		o.put("dataNumber", p.get("serviceNumber"));
		o.put("typeId", p.get("serviceTypeId"));
		o.put("spec", p.get("serviceType"));
		o.put("originalPrice", p.get("originalPrice"));
		o.put("discountPrice", p.get("price"));
		o.put("count", count);
		o.put("type", "USE");
		return o;
	}
}
