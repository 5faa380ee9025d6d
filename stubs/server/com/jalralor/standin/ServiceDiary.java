// Stand-in for the app's backend: crmServiceDiary endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;

/** Diaries are records of kind "diary" (their before/after albums are image category "diary", dataId = diary id). */
class ServiceDiary {
	static void register() {
		StandInServer.on("/crmServiceDiary/getServiceDiaryByArchivesNumber.action", r -> {
			JSONObject q = r.json("queryParamJson");
			Long from = q.getLong("startTime"), to = q.getLong("endTime");
			String name = q.getString("serviceName");
			List<JSONObject> list = r.db.where("diary", d -> Db.eq(d.get("archivesNumber"), q.get("archivesNumber"))
					&& (from == null || d.getLongValue("serviceTime") >= from) && (to == null || d.getLongValue("serviceTime") < to)
					&& (name == null || String.valueOf(d.get("serviceName")).contains(name)));
			list.sort(Comparator.comparing((JSONObject d) -> d.getLongValue("serviceTime")).reversed());
			return Reply.info("serviceDiaryList", Req.page(list, q.get("page"), q.get("rows")));
		});
		StandInServer.on("/crmServiceDiary/saveServiceDiary.action", r -> {
			JSONObject in = r.json("serviceDiaryJson");
			if (in.get("archivesNumber") == null || in.get("serviceNumber") == null || in.get("serviceTime") == null) {
				return Reply.error("info", "请选择服务和服务时间");
			}
			in.put("serviceTime", in.getDate("serviceTime").getTime());
			JSONObject d = in.get("id") == null ? null : r.db.get("diary", in.get("id"));
			if (in.get("id") != null && d == null) {
				return Reply.error("info", "护理日记不存在");
			}
			if (d == null) {
				d = r.db.add("diary", in);
			} else {
				d.putAll(in);
			}
			return Reply.info("serviceDiary", d);
		});
	}
}
