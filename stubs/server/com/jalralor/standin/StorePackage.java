// Stand-in for the app's backend: crmStorePackageManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

/** Packages keep their items [{itemtype, dataNumber, dataTypeNumber, itemNumber, itemOriginalPrice, itemPrice}] inside the record. */
class StorePackage {
	static void register() {
		StandInServer.on("/crmStorePackageManage/storePackageList.action", r -> {
			JSONObject s = r.store();
			JSONArray states = r.json("jsonParams").getJSONArray("states");
			List<JSONObject> list = r.db.where("package", p -> Db.eq(p.get("storeId"), s.get("id"))
					&& (states == null ? p.getIntValue("state") == 1 : states.stream().anyMatch(v -> Db.eq(v, p.get("state")))));
			return Reply.rows(r.page(list).stream().map(StorePackage::row).collect(Collectors.toList()));
		});
		StandInServer.on("/crmStorePackageManage/getStorePackageDetail.action", r -> {
			JSONObject p = mine(r, r.p("packageNumber")), o = new JSONObject();
			o.put("storePackage", row(p));
			o.put("storePackageItems", p.getJSONArray("items").stream().map(i -> {
				JSONObject item = (JSONObject) ((JSONObject) i).clone();
				item.put("item", StoreService.picked(r.db, p.get("storeId"), item.getString("itemtype"), item.get("dataNumber"), item.get("dataTypeNumber")));
				return item;
			}).collect(Collectors.toList()));
			return o;
		});
		StandInServer.on("/crmStorePackageManage/addStorePackage.action", r -> {
			JSONObject p = new JSONObject();
			p.put("storeId", r.store().get("id"));
			p.put("state", 1);
			return save(r, p);
		});
		StandInServer.on("/crmStorePackageManage/modifyPackage.action", r -> {
			JSONObject in = r.json("packageJson");
			return save(r, mine(r, in.get("id") != null ? in.get("id") : in.get("number")));
		});
		StandInServer.on("/crmStorePackageManage/changePackageState.action", r -> {
			JSONObject p = mine(r, r.p("packageNumber"));
			int state = r.i("state", 0);
			if (state != 1 && state != 2) {
				return Reply.text(500, "状态不正确");
			}
			p.put("state", state);
			return null;
		});
		StandInServer.on("/crmStorePackageManage/removePackage.action", r -> {
			r.db.remove("package", mine(r, r.p("packageNumber")).get("id"));
			return null;
		});
	}

	/** Title, prices, description and the full item list, each item a service or commodity type of the store; answer in shape E. */
	private static Object save(Req r, JSONObject p) {
		JSONObject in = r.json("packageJson");
		JSONArray items = r.arr("packageItemJson");
		if (in.getString("titleName") == null || in.getString("titleName").isBlank() || in.getDouble("price") == null || items.isEmpty()) {
			return Reply.error("type", "请填写套餐名称、价格和项目");
		}
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getIntValue("itemNumber") < 1
					|| StoreService.picked(r.db, p.get("storeId"), item.getString("itemtype"), item.get("dataNumber"), item.get("dataTypeNumber")) == null) {
				return Reply.error("type", "套餐项目不存在");
			}
		}
		p.put("titleName", in.get("titleName"));
		p.put("description", in.get("description"));
		p.put("price", in.getDoubleValue("price"));
		p.put("regularPrice", in.getDoubleValue("regularPrice"));
		p.put("items", items);
		if (p.get("id") == null) {
			r.db.add("package", p);
		}
		return Reply.type("storePackage", row(p));
	}

	/** A package of the session's store by id or number (404 otherwise). */
	private static JSONObject mine(Req r, Object idOrNumber) {
		return r.ofStore(r.db.find("package", idOrNumber), "套餐不存在");
	}

	private static JSONObject row(JSONObject p) {
		return Db.out(p, "storeId", "items");
	}
}
