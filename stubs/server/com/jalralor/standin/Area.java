// Stand-in for the app's backend: areaSelectedManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

class Area {
	/** Provinces > cities > districts the stand-in starts with: "province:city,district,district;city,..." */
	private static final String[] AREAS = {
			"北京市:北京市,东城区,西城区,朝阳区,海淀区",
			"广东省:广州市,天河区,越秀区;深圳市,南山区,福田区",
			"浙江省:杭州市,西湖区,上城区;宁波市,海曙区",
	};

	static void seed(Db db) {
		for (String p : AREAS) {
			String[] pc = p.split(":");
			Long province = add(db, pc[0], null);
			for (String c : pc[1].split(";")) {
				String[] names = c.split(",");
				Long city = add(db, names[0], province);
				for (int i = 1; i < names.length; i++) {
					add(db, names[i], city);
				}
			}
		}
	}

	private static Long add(Db db, String name, Long parentId) {
		JSONObject o = new JSONObject();
		o.put("name", name);
		o.put("parentId", parentId);
		return db.add("area", o).getLong("id");
	}

	static void register() {
		StandInServer.open("/areaSelectedManage/getProvinceList.action", r -> children(r.db, null));
		StandInServer.open("/areaSelectedManage/getCityListByProvinceId.action", r -> children(r.db, r.params.getOrDefault("provinceId", "")));
		StandInServer.open("/areaSelectedManage/getAreaListByCityId.action", r -> children(r.db, r.params.getOrDefault("cityId", "")));
	}

	private static Object children(Db db, String parentId) {
		return db.where("area", o -> parentId == null ? o.get("parentId") == null : Db.eq(o.get("parentId"), parentId))
				.stream().map(o -> Db.out(o, "parentId", "number", "createTime")).collect(Collectors.toList());
	}
}
