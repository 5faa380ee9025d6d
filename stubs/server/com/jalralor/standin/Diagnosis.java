// Stand-in for the app's backend: lifeStatus, dietStatus, beautyHome and CosmeticsBrands endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** First-diagnosis answers per beauty archive, kept with their question names as given. */
class Diagnosis {
	static void register() {
		status("lifeStatus", "LifeStatus");
		status("dietStatus", "DietStatus");
		StandInServer.on("/beautyHome/getBeautyHomes.action", r -> Reply.info("beautyHomes", r.db.where("beautyHome", b -> Db.eq(b.get("archivesNumber"), r.p("archivesNumber")))));
		StandInServer.on("/beautyHome/saveBeautyHomes.action", r -> {
			JSONArray in = r.arr("beautyHomesJson");
			for (int i = 0; i < in.size(); i++) {
				JSONObject b = in.getJSONObject(i);
				if (b.get("archivesNumber") == null || !Db.eq(b.get("archivesNumber"), in.getJSONObject(0).get("archivesNumber"))) {
					return Reply.error("info", "缺少档案编号");
				}
			}
			if (!in.isEmpty()) {
				r.db.all("beautyHome").removeIf(b -> Db.eq(b.get("archivesNumber"), in.getJSONObject(0).get("archivesNumber")));
				in.forEach(b -> r.db.add("beautyHome", (JSONObject) b));
			}
			return Reply.info(null, null);
		});
		StandInServer.on("/CosmeticsBrands/getBrandListWithBrandNameAndPagination.action", r -> {
			String name = r.p("brandName");
			List<JSONObject> list = r.db.where("cosmeticsBrand", b -> name == null || b.getString("brandName").contains(name));
			return Reply.info("list", r.page(list));
		});
		StandInServer.on("/CosmeticsBrands/addBrand.action", r -> {
			String name = r.p("brandName");
			if (name == null || r.db.one("cosmeticsBrand", "brandName", name) != null) {
				return Reply.error("info", name == null ? "请输入品牌名称" : "该品牌已存在");
			}
			JSONObject b = new JSONObject();
			b.put("brandName", name);
			r.db.add("cosmeticsBrand", b);
			return Reply.info(null, null);
		});
	}

	/** {kind}/get{Name}ByArchivesNumber and {kind}/save{Name} (param {kind}Json): one record per archive, answered in shape D. */
	private static void status(String kind, String name) {
		StandInServer.on("/" + kind + "/get" + name + "ByArchivesNumber.action", r -> Reply.info(kind, r.db.one(kind, "archivesNumber", r.p("archivesNumber"))));
		StandInServer.on("/" + kind + "/save" + name + ".action", r -> {
			JSONObject in = r.json(kind + "Json");
			if (in.get("archivesNumber") == null) {
				return Reply.error("info", "缺少档案编号");
			}
			r.db.all(kind).removeIf(o -> Db.eq(o.get("archivesNumber"), in.get("archivesNumber")));
			r.db.add(kind, in);
			return Reply.info(null, null);
		});
	}
}
