// Stand-in for the app's backend: crmPersonalFile endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A member's care record in a store, written by an employee (createEmpId = employee id); its images are album personalFile/<id>. */
class PersonalFile {
	static void register() {
		StandInServer.on("/crmPersonalFile/getList.action", r -> {
			JSONObject s = r.store(), q = r.json("params");
			List<JSONObject> list = r.db.where("personalFile", f -> Db.eq(f.get("storeId"), s.get("id")) && Db.eq(f.get("memberId"), q.get("memberId")));
			Collections.reverse(list);
			return Reply.rows(r.page(list).stream().map(f -> {
				JSONObject o = Db.out(f, "storeId"), e = r.db.get("employee", f.get("createEmpId"));
				o.put("createEmpName", e == null ? null : e.get("name"));
				return o;
			}).collect(Collectors.toList()));
		});
		StandInServer.on("/crmPersonalFile/add.action", r -> {
			JSONObject s = r.store(), f = new JSONObject();
			if (r.db.get("member", r.p("memberId")) == null || r.p("description") == null) {
				return Reply.text(500, "请填写档案内容");
			}
			JSONObject t = r.p("storeServiceId") == null ? null : StoreService.picked(r.db, s.get("id"), "service", r.p("storeServiceId"), r.p("storeServiceTypeId"));
			f.put("storeId", s.get("id"));
			f.put("memberId", r.l("memberId"));
			f.put("createEmpId", r.employee().get("id"));
			f.put("storeServiceId", t == null ? null : t.get("id"));
			f.put("storeServiceTypeId", t == null ? null : t.get("serviceTypeId"));
			f.put("serviceName", t == null ? null : t.get("serviceName"));
			f.put("serviceType", t == null ? null : t.get("serviceType"));
			f.put("description", r.p("description"));
			return r.db.add("personalFile", f).getString("id");
		});
	}
}
