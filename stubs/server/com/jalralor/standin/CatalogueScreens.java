// Stand-in for the app's backend: endpoints of the catalogue, card type and duang screens of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class CatalogueScreens {
	static void register() {
		items("crmStoreServiceManage", "StoreService", "service", "serviceType", "Types");
		items("crmStoreCommodityManage", "StoreCommodity", "commodity", "commodityModel", "Models");
		StandInServer.on("/crmMemberCardManage/getMemberCardTypeList.action", r -> {
			JSONObject s = r.store();
			return r.db.where("memberCardType", t -> Db.eq(t.get("storeId"), s.get("id"))).stream().map(t -> Db.out(t, "storeId"))
					.collect(Collectors.toList());
		});
		StandInServer.on("/crmMemberCardManage/addMemberCardType.action", r -> {
			JSONObject in = r.json("jsonMemberCardType"), t = new JSONObject();
			if (blank(in.getString("name"))) {
				return "请输入会员卡类型名称";
			}
			t.put("storeId", r.store().get("id"));
			t.put("name", in.get("name"));
			for (String k : List.of("serviceDiscount", "commodityDiscount")) {
				int d = in.get(k) == null ? 100 : in.getIntValue(k);
				if (d < 1 || d > 100) {
					return "折扣不正确";
				}
				t.put(k, d);
			}
			t.put("amount", in.getDoubleValue("amount"));
			t.put("givingAmount", in.getDoubleValue("givingAmount"));
			r.db.add("memberCardType", t);
			return Reply.OK;
		});
		StandInServer.on("/crmDuang/add.action", r -> {
			JSONObject in = r.json("json"), m = r.member(), d = new JSONObject();
			if (blank(in.getString("title"))) {
				return Reply.text(500, "请输入内容");
			}
			d.put("title", in.get("title"));
			d.put("createEmpType", in.getString("createEmpType") == null ? "employee" : in.get("createEmpType"));
			d.put("createEmpId", "employee".equals(d.get("createEmpType")) ? r.employee().get("id") : m.get("id"));
			d.put("storeId", r.session().storeId);
			d.put("nickName", blank(m.getString("nickName")) ? m.get("name") : m.get("nickName"));
			return r.db.add("duang", d).getString("id");
		});
		StandInServer.on("/crmDuang/getList.action", r -> {
			List<JSONObject> list = r.db.where("duang", d -> Db.eq(d.get("storeId"), r.session().storeId));
			Collections.reverse(list);
			return r.page(list).stream().map(d -> Db.out(d, "storeId", "number")).collect(Collectors.toList());
		});
	}

	/**
	 * add, get...Detail and modify of the store's services or commodities, each with its types or
	 * models (sub-records with a name and a price); a modify keeps the id and number of each kept one.
	 */
	private static void items(String module, String name, String kind, String sub, String subs) {
		String key = "s" + name.substring(1), subName = kind.equals("service") ? "serviceType" : "modelName";
		StandInServer.on("/" + module + "/add" + name + ".action", r -> {
			JSONObject in = r.json("json" + name), o = new JSONObject();
			o.put("storeId", r.store().get("id"));
			o.put("state", 1);
			String error = fill(r, o, in, kind, sub, subName, r.arr("json" + name + subs));
			return error != null ? Reply.error("type", error) : Reply.type(key, Db.out(o, "storeId"));
		});
		StandInServer.on("/" + module + "/get" + name + "Detail.action", r -> {
			JSONObject o = mine(r, kind, r.p(kind + "Number")), answer = new JSONObject();
			answer.put(key, Db.out(o, "storeId"));
			answer.put(sub + "s", subs(r.db, sub, o).stream().map(x -> Db.out(x, "parentId")).collect(Collectors.toList()));
			return answer;
		});
		StandInServer.on("/" + module + "/modify" + name + ".action", r -> {
			JSONObject in = r.json("json" + name), o = mine(r, kind, in.get("id") != null ? in.get("id") : in.get("number"));
			String error = fill(r, o, in, kind, sub, subName, r.arr("json" + name + subs));
			return error != null ? Reply.error("type", error) : Reply.type(key, Db.out(o, "storeId"));
		});
	}

	/** Copies name, description, first type and price, then replaces the sub-records; an error text when one is missing. */
	private static String fill(Req r, JSONObject o, JSONObject in, String kind, String sub, String subName, JSONArray given) {
		if (blank(in.getString(kind + "Name")) || given.isEmpty()) {
			return "请输入名称和至少一个规格";
		}
		for (int i = 0; i < given.size(); i++) {
			JSONObject g = given.getJSONObject(i);
			if (blank(g.getString(subName)) || g.getDouble("price") == null) {
				return "请输入规格和价格";
			}
		}
		o.put(kind + "Name", in.get(kind + "Name"));
		o.put("description", in.get("description"));
		o.put(sub, given.getJSONObject(0).get(subName));
		o.put(kind + "Price", given.getJSONObject(0).getDouble("price"));
		if (o.get("id") == null) {
			r.db.add(kind, o);
		}
		List<JSONObject> old = subs(r.db, sub, o);
		for (int i = 0; i < given.size(); i++) {
			JSONObject g = given.getJSONObject(i), x = old.stream().filter(y -> Db.eq(y.get("id"), g.get("id"))).findFirst().orElse(null);
			if (x == null) {
				x = new JSONObject();
				x.put("parentId", o.get("id"));
				r.db.add(sub, x);
			}
			old.remove(x);
			x.put(subName, g.get(subName));
			x.put("price", g.getDouble("price"));
		}
		old.forEach(x -> r.db.remove(sub, x.get("id")));
		return null;
	}

	private static List<JSONObject> subs(Db db, String sub, JSONObject o) {
		return db.where(sub, x -> Db.eq(x.get("parentId"), o.get("id")));
	}

	/** A record of the session's store by id or number (404 otherwise). */
	private static JSONObject mine(Req r, String kind, Object idOrNumber) {
		return r.ofStore(r.db.find(kind, idOrNumber), "记录不存在");
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}
}
