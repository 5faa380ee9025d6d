// Stand-in for the app's backend: crmStoreInfoManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

class StoreInfo {
	private static final List<String> DAYS = List.of("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");
	private static final List<String> EDITABLE = List.of("storeName", "address", "contacts", "telephone", "description", "storePhone",
			"firstDayInMonth", "provinceId", "provinceName", "cityId", "cityName", "areaId", "areaName", "lat", "lng", "locationAddress");

	static void register() {
		StandInServer.on("/crmStoreInfoManage/getStoreInfo.action", Req::store);
		StandInServer.on("/crmStoreInfoManage/modifyStoreInfo.action", r -> {
			JSONObject s = editable(r, "MODIFY_STORE_INFO"), in = r.json("jsonStore");
			for (String k : EDITABLE) {
				if (in.containsKey(k)) {
					s.put(k, in.get(k));
				}
			}
			return null;
		});
		StandInServer.on("/crmStoreInfoManage/getStoreBusinessHourse.action", r -> {
			JSONObject s = r.db.get("store", r.p("storeId")), h = s == null ? null : s.getJSONObject("businessHours");
			return h == null ? new JSONObject() : h;
		});
		StandInServer.on("/crmStoreInfoManage/modifySotreBusinessHourse.action", r -> {
			JSONObject s = editable(r, "MODIFY_STORE_BUSINESSHOURS"), h = new JSONObject();
			for (String d : DAYS) {
				String v = r.p(d);
				if (v == null || !v.matches("(\\d\\d:\\d\\d|不营业)--(\\d\\d:\\d\\d|不营业)")) {
					return Reply.text(500, "营业时间格式不正确");
				}
				h.put(d, v);
			}
			s.put("businessHours", h);
			return null;
		});
	}

	/** The session's store, if the employee may change it with the permission. */
	private static JSONObject editable(Req r, String function) {
		JSONObject s = r.store();
		if (!Employee.functions(r.db, r.employee()).contains(function)) {
			throw new Req.Fail(Reply.text(500, "您没有修改店铺的权限"));
		}
		return s;
	}
}
