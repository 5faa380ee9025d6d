// Stand-in for the app's backend: crmStoreServiceManage endpoints and the goods records (services, commodities) of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class StoreService {
	/** The names of one kind of goods: services have types {parentId, serviceType, price}, commodities models {parentId, modelName, price} (CatalogueScreens adds and edits them). */
	static final class Goods {
		final String cat, cap, type, typeName;

		Goods(String cat, String cap, String type, String typeName) {
			this.cat = cat;
			this.cap = cap;
			this.type = type;
			this.typeName = typeName;
		}
	}

	static final Goods SERVICE = new Goods("service", "Service", "serviceType", "serviceType");
	static final Goods COMMODITY = new Goods("commodity", "Commodity", "commodityModel", "modelName");

	static void register() {
		register(SERVICE);
		StandInServer.on("/crmStoreServiceManage/getStoreEmployeeServiceRecord.action", r -> {
			JSONObject s = r.store();
			Object emp = r.p("employeeId") == null ? r.employee().get("id") : "0".equals(r.p("employeeId")) ? null : r.p("employeeId");
			String mark = r.p("mark"), from = r.p("startDate"), to = r.p("endDate");
			List<JSONObject> list = r.db.where("serviceRecord", x -> Db.eq(x.get("storeId"), s.get("id")) && (emp == null || Db.eq(x.get("employeeId"), emp))
					&& (mark == null || mark.equals(rating(r.db, x) == null ? "0" : "1")) && (from == null || !day(x).isBefore(LocalDate.parse(from))) && (to == null || !day(x).isAfter(LocalDate.parse(to))));
			Collections.reverse(list);
			return r.page(list).stream().map(x -> record(r.db, x)).collect(Collectors.toList());
		});
	}

	/** list and changeState of the goods, under /crmStore{Cap}Manage/. */
	static void register(Goods g) {
		String path = "/crmStore" + g.cap + "Manage/";
		StandInServer.on(path + "store" + g.cap + "List.action", r -> {
			JSONObject s = r.store(), q = r.json("jsonParams");
			JSONArray states = q.getJSONArray("states");
			String name = q.getString(g.cat + "Name");
			List<JSONObject> list = r.db.where(g.cat, x -> Db.eq(x.get("storeId"), s.get("id")) && (name == null || x.getString(g.cat + "Name").contains(name))
					&& (states != null ? states.stream().anyMatch(v -> Db.eq(v, x.get("state"))) : r.p("jsonParams") != null || x.getIntValue("state") == 1));
			return Reply.rows(r.page(Req.sort(list, r.p("sort"), r.p("order"))).stream().map(x -> Db.out(x, "storeId")).collect(Collectors.toList()));
		});
		StandInServer.on(path + "changeState.action", r -> {
			JSONObject x = mine(r, g, r.p(g.cat + "Number"));
			int state = r.i("state", 0);
			if (state != 1 && state != 2) {
				return Reply.text(500, "状态不正确");
			}
			x.put("state", state);
			if (state == 2) {
				r.db.where("package", p -> Db.eq(p.get("storeId"), x.get("storeId")) && p.getJSONArray("items").stream()
						.anyMatch(i -> Db.eq(((JSONObject) i).get("dataNumber"), x.get("number")) && g.cat.equalsIgnoreCase(((JSONObject) i).getString("itemtype"))))
						.forEach(p -> p.put("state", 2));
			}
			return null;
		});
	}

	static Goods goods(String category) {
		return SERVICE.cat.equalsIgnoreCase(category) ? SERVICE : COMMODITY.cat.equalsIgnoreCase(category) ? COMMODITY : null;
	}

	/** A service or commodity of the session's store by id or number (404 otherwise). */
	private static JSONObject mine(Req r, Goods g, Object idOrNumber) {
		return r.ofStore(r.db.find(g.cat, idOrNumber), "项目不存在");
	}

	/** The service or commodity (by id or number) of the store joined with its type or model (by id or number), as the app's pickers return it; null if either is unknown. */
	static JSONObject picked(Db db, Object storeId, String category, Object key, Object typeKey) {
		Goods g = goods(category);
		JSONObject x = g == null ? null : db.find(g.cat, key), t = g == null ? null : db.find(g.type, typeKey);
		if (x == null || t == null || !Db.eq(x.get("storeId"), storeId) || !Db.eq(t.get("parentId"), x.get("id"))) {
			return null;
		}
		JSONObject o = Db.out(x, "storeId");
		o.put("category", g.cat);
		o.put(g.type, t.get(g.typeName));
		o.put(g.cat + "Price", t.get("price"));
		o.put(g.type + "Id", t.get("id"));
		o.put(g.type + "Number", t.get("number"));
		return o;
	}

	/** A service done by the settling employee: one record per order line of a service. */
	static void served(Db db, JSONObject order, JSONObject item) {
		JSONObject x = new JSONObject();
		for (String k : List.of("storeId", "employeeId", "memberCardId", "customerNumber", "memberNumber")) {
			x.put(k, order.get(k));
		}
		x.put("orderId", order.get("id"));
		x.put("serviceId", item.get("dataId"));
		x.put("serviceTypeId", item.get("typeId"));
		x.put("serviceType", item.get("spec"));
		x.put("count", item.get("count"));
		db.add("serviceRecord", x);
	}

	private static LocalDate day(JSONObject x) {
		return LocalDate.ofInstant(Instant.ofEpochMilli(x.getLongValue("createTime")), ZoneId.systemDefault());
	}

	/** The members' rating that names the record (CustomerScreens takes them), or null. */
	private static JSONObject rating(Db db, JSONObject x) {
		return db.one("evaluate", "serviceRecordId", x.get("id"));
	}

	/** The record joined with its service, the customer's member and its rating (mark 1 = evaluated). */
	private static JSONObject record(Db db, JSONObject x) {
		JSONObject o = new JSONObject(), sv = db.get("service", x.get("serviceId")), m = db.one("member", "number", x.get("memberNumber"));
		JSONObject c = db.first("customer", y -> Db.eq(y.get("storeId"), x.get("storeId")) && Db.eq(y.get("number"), x.get("customerNumber")));
		o.put("id", x.get("id"));
		o.put("createTime", x.get("createTime"));
		o.put("serviceId", x.get("serviceId"));
		o.put("serviceNumber", sv == null ? null : sv.get("number"));
		o.put("serviceName", sv == null ? null : sv.get("serviceName"));
		o.put("serviceDescription", sv == null ? null : sv.get("description"));
		o.put("serviceType", x.get("serviceType"));
		o.put("memberId", m == null ? null : m.get("id"));
		o.put("memberNumber", x.get("memberNumber"));
		o.put("memberName", m == null ? null : m.get("name"));
		o.put("memberNickName", m == null ? null : m.get("nickName"));
		o.put("memberMobile", m == null ? null : m.get("mobile"));
		o.put("memberSex", m == null ? null : m.get("sex"));
		o.put("customerName", c == null ? null : c.get("name"));
		o.put("customerMobile", c == null ? null : c.get("mobile"));
		o.put("customerSex", c == null ? null : c.get("sex"));
		JSONObject e = rating(db, x);
		o.put("mark", e == null ? 0 : 1);
		o.put("score", e == null ? null : e.get("score"));
		return o;
	}
}
